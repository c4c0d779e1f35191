package net.torrevex.partner.assam.adapter;

import android.widget.CompoundButton;

/**
 * Copies a row checkbox's state into the contact at the position stored in its tag.
 */
final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
	final ContactListAdapter adapter;

	CheckedChangeListener(ContactListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag is the Integer position set in getView; a box without one throws here.
		int position = (Integer) buttonView.getTag();
		adapter.getContact(position).checked = isChecked;
	}
}
