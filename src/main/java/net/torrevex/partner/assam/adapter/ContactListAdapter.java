package net.torrevex.partner.assam.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.util.ContactPhotos;

/**
 * List adapter for contacts with a checkbox per row and a separate highlight set for selected
 * rows.
 */
public final class ContactListAdapter extends BaseAdapter {
	LayoutInflater inflater;
	public ArrayList<Contact> contacts;
	Context context;
	ContactPhotos contactPhotos = new ContactPhotos();
	/**
	 * Highlight state keyed by row position, separate from each contact's checked flag.
	 */
	public SparseBooleanArray selectedItems;
	/**
	 * One shared listener serves every row, reading the row position from the checkbox tag.
	 */
	CompoundButton.OnCheckedChangeListener checkListener = new CheckedChangeListener(this);

	public ContactListAdapter(Context context, ArrayList<Contact> contacts) {
		this.context = context;
		this.contacts = contacts;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		selectedItems = new SparseBooleanArray();
	}
	
	public final Contact getContact(int position) {
		return contacts.get(position);
	}


	@Override
	public final int getCount() {
		return contacts.size();
	}

	@Override
	public final Object getItem(int position) {
		return getContact(position);
	}

	@Override
	public final long getItemId(int position) {
		// Row ids are positions, so they change when the list changes.
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary calls
		// to findViewById() on each row.
		ViewHolder holder = null;

		// When convertView is not null, we can reuse it directly, there is no need
		// to reinflate it. We only inflate a new View when the convertView supplied
		// by ListView is null.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contact_list_item, parent, false);

			// Creates a ViewHolder and store references to the children views
			// we want to bind data to.
			holder = new ViewHolder();

			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.cashewnutId = (TextView) convertView.findViewById(R.id.cashewnutid);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbBox);
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the child views.
			holder = (ViewHolder) convertView.getTag();
		}

		// Bind the data efficiently with the holder.
		Contact contact = getContact(position);
		// A new ContactPhotos is made per row, shadowing the field, and the bitmap is reloaded on
		// each bind.
		ContactPhotos contactPhotos = new ContactPhotos();
		contact.avatar = contactPhotos.loadContactBitmap(this.context, contact.phone, contact.firstName);
		holder.icon.setImageBitmap(contact.avatar);
		holder.name.setTypeface(CashewnutApplication.getRegularTypeface(), Typeface.BOLD);
		// Appending "" shows a null name as "null" instead of throwing.
		holder.name.setText(contact.firstName + "");
		holder.cashewnutId.setTypeface(CashewnutApplication.getRegularTypeface());
		holder.cashewnutId.setText(contact.cashewnutId + "");
		// The listener is set before setChecked so the recycled box reports the new tag's
		// position.
		holder.checkBox.setOnCheckedChangeListener(checkListener);
		// The tag must be updated before setChecked, or the old position's contact would be
		// changed.
		holder.checkBox.setTag(position);
		holder.checkBox.setChecked(contact.selected);

		// If the item is selected, we show the color
		convertView.setBackgroundColor(selectedItems.get(position) ? AppConstants.primaryColor : Color.TRANSPARENT);
		return convertView;
	}

	/**
	 * <p>ViewHolder allows us to avoid re-looking up view references</p>
	 */
	 private final class ViewHolder {
		 ImageView icon;
		 TextView name;
		 TextView cashewnutId;
		 CheckBox checkBox;
	 }
}
