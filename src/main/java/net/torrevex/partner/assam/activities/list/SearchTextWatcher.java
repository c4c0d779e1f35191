/*
 * Filters the new-message contact list as the recipient field changes. While text is present,
 * recipients holds the contact list saved from filteredContacts when the search began, and each
 * change filters that saved list by the trimmed text. When the text is cleared, filteredContacts
 * is restored from the saved copy and recipients is emptied.
 */
package net.torrevex.partner.assam.activities.list;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import net.torrevex.partner.assam.util.DebugLog;

final class SearchTextWatcher implements TextWatcher {
    final NewMessageActivity activity;

    SearchTextWatcher(NewMessageActivity ctx) {
        this.activity = ctx;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable e) {
        String needle = this.activity.recipientEdit.getText().toString().trim();
        try {
            if (needle.length() > 0) {
                // Saving on the first non-empty text means later keystrokes always filter the full
                // list, not an already narrowed one.
                if (this.activity.recipients.size() == 0) {
                    this.activity.recipients.addAll(this.activity.filteredContacts);
                }
                // Matches show the start-new layout; no match shows the request layout instead.
                if (this.activity.adapter.filterContacts(this.activity.recipients, needle).size() > 0) {
                    this.activity.requestLayout.setVisibility(View.GONE);
                    this.activity.startNewLayout.setVisibility(View.VISIBLE);
                } else {
                    this.activity.requestLayout.setVisibility(View.VISIBLE);
                    this.activity.startNewLayout.setVisibility(View.GONE);
                }
                this.activity.adapter.notifyDataSetChanged();
            } else if (this.activity.recipients.size() > 0) {
                this.activity.requestLayout.setVisibility(View.GONE);
                this.activity.startNewLayout.setVisibility(View.VISIBLE);
                this.activity.filteredContacts.clear();
                this.activity.filteredContacts.addAll(this.activity.recipients);
                this.activity.adapter.notifyDataSetChanged();
                // recipients is emptied after the restore, so the next search saves the list
                // afresh.
                this.activity.recipients.clear();
            }
        } catch (Exception ex) {
            DebugLog.log(NewMessageActivity.TAG + ex.getMessage());
        }
    }
}
