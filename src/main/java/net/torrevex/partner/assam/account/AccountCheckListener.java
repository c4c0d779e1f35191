/*
 * Copies a row checkbox's checked state onto the selected flag of the matching Contact, which it
 * finds through the adapter by the integer position stored as the checkbox's tag.
 */
package net.torrevex.partner.assam.account;

import android.widget.CompoundButton;

import net.torrevex.partner.assam.model.Contact;

/**
 * Stores the checked state of a contact row
 */
final class AccountCheckListener implements CompoundButton.OnCheckedChangeListener {
    final ContactsFragment.ContactsAdapter adapter;

    AccountCheckListener(ContactsFragment.ContactsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checkbox must carry an Integer tag: a missing tag makes the unboxing throw.
        int pos = (Integer) buttonView.getTag();
        Contact checkContact = adapter.getContact(pos);
        checkContact.selected = isChecked;
    }
}
