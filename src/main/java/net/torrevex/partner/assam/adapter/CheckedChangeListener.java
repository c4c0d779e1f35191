package net.torrevex.partner.assam.adapter;

import android.widget.CompoundButton;

/**
 * One instance is shared by all rows; it reads the row position from the check box tag.
 * It serves either GroupCreateAdapter or ContactListAdapter, whichever made it.
 */
final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
	final GroupCreateAdapter adapter;
	final ContactListAdapter contactListAdapter;
	
	CheckedChangeListener(final GroupCreateAdapter adapter){
		this.adapter = adapter;		
		this.contactListAdapter = null;
	}

	CheckedChangeListener(ContactListAdapter adapter) {
		this.adapter = null;
		this.contactListAdapter = adapter;
	}

	@Override
	public final void onCheckedChanged(final CompoundButton buttonView,
			final boolean isChecked) {
		if (contactListAdapter != null) {
			// Copies the state into the contact at the tag's position.
			contactListAdapter.getContact((Integer) buttonView.getTag()).selected = isChecked;
			return;
		}
		
		// Requires the tag to be an Integer position set in getView.
		adapter.entryAt((Integer) buttonView.getTag()).selected = isChecked;
		adapter.checkedStates.put(adapter.entryAt((Integer) buttonView
				.getTag()).cashewnutId, isChecked);

		adapter.entryAt((Integer) buttonView.getTag()).selected = isChecked;

		// Redraws the list so every row shows the new selected state.
		adapter.notifyDataSetChanged();
	}
	
}
