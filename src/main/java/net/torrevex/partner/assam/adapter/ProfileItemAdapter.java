/*
 * Lists contacts with a name, id and a fixed user icon. getView reuses a recycled row when given
 * one, looks up its views on each bind, and fills them from the contact at that position. The icon
 * is always the same ic_user drawable, loaded through Picasso rather than from the contact.
 */
package net.torrevex.partner.assam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.model.Contact;

public final class ProfileItemAdapter extends BaseAdapter {

	Context context;
	ArrayList<Contact> items;
	LayoutInflater inflater;

	public ProfileItemAdapter(Context context, ArrayList<Contact> src) {
		this.context = context;
		this.items = src;

		inflater = (LayoutInflater) this.context
				.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);
	}

	// Return a data item associated with the indexed position in the adapter.
	public final Contact entryAt(final int position) {
		return items.get(position);
	}

	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(final int position) {
		return entryAt(position);
	}

	@Override
	public final long getItemId(final int position) {
		return position;
	}

	@Override
	public final View getView(final int position, final View convertView,
			final ViewGroup parent) {
		View view;

		// No holder is kept, so the view lookups below run on every bind.
		if (convertView == null) {
			view = inflater.inflate(R.layout.profile_item, parent, false);
		} else {
			view = convertView;
		}

		ImageView iconView = (ImageView) view.findViewById(R.id.icon);
		final Contact contact = entryAt(position);

		// A null contact leaves the row unfilled, so a recycled row keeps the previous contact's
		// values.
		if (contact != null) {
			// Picasso loads the same drawable for every contact, resized to 70 by 70 pixels, with
			// no callback.
			Picasso.with(CashewnutApplication.application).load(R.drawable.ic_user).resize(70, 70).into(iconView, null);

			((TextView) view.findViewById(R.id.name)).setText(contact.firstName);
			((TextView) view.findViewById(R.id.cashewnutId)).setText(contact.cashewnutId);
		}
		return view;
	}
}
