/*
 * Watches the message input. Each change notifies the activity and stamps
 * CashewnutActivity.lastUserInteractionTime, and after each change every ImageSpan is stripped so
 * the text keeps no inline images.
 */
package net.torrevex.partner.assam.activities.list;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;

import net.torrevex.partner.assam.CashewnutActivity;

final class MessageTextWatcher implements TextWatcher {
    final ConversationViewActivity activity;

    MessageTextWatcher(ConversationViewActivity conversationViewActivity) {
        this.activity = conversationViewActivity;
    }

    public final void afterTextChanged(Editable editable) {
        // Spans are gathered over the whole text, not just the changed range, so images anywhere
        // are removed. Removing spans leaves the characters unchanged.
        ImageSpan[] spans = editable.getSpans(0, editable.length(), ImageSpan.class);
        ImageSpan[] spanArr = spans;
        int length = spans.length;

        for (int i = 0; i < length; i++) {
            editable.removeSpan(spanArr[i]);
        }
    }

    public final void beforeTextChanged(CharSequence charSequence, int i, int j, int k) {
    }

    public final void onTextChanged(CharSequence charSequence, int i, int j, int k) {
        activity.onMessageTextChanged();
        CashewnutActivity.lastUserInteractionTime = System.currentTimeMillis();
    }
}
