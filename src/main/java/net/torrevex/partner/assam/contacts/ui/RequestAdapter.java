/*
 * Binds pending contact requests to request_item rows, showing each request's name and comments
 * and wiring its allow and ignore buttons. Each button carries the row position as its tag and a
 * fresh listener holding this adapter; the listeners read the request through getItem and remove
 * it from requests, which is the same list the base adapter shows, before calling
 * notifyDataSetChanged.
 */
package net.torrevex.partner.assam.contacts.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.contacts.model.ContactRequest;

public final class RequestAdapter extends ArrayAdapter<ContactRequest> {

	ArrayList<ContactRequest> requests = null; //Lists contacts
	private LayoutInflater inflater;
	/**
	 * Shared across getView calls; it holds only the row bound last.
	 */
	RequestViewHolder currentHolder = null;
	Context context;

	public RequestAdapter(Context context, ArrayList<ContactRequest> requests) {
		super(context, R.layout.request_item, requests);
		this.context = context;
		this.requests = requests;
		inflater = LayoutInflater.from(context);
	}

	public static final class RequestViewHolder {
		public TextView namesView;
		public TextView commentsView;
		public ImageButton allowButton;
		public ImageButton ignoreButton;
		ImageView avatarView;
	};

	@Override
	public final View getView(final int position, View convertView,
			ViewGroup parent) {
		final ContactRequest request = getItem(position);
		// A recycled row brings its holder in its tag; a new row gets a holder made and tagged
		// here.
		if (convertView == null) {
			currentHolder = new RequestViewHolder();
			convertView = inflater.inflate(R.layout.request_item, null);
			currentHolder.namesView = (TextView) convertView
					.findViewById(R.id.contact_names);
			currentHolder.commentsView = (TextView) convertView
					.findViewById(R.id.contact_comments);
			currentHolder.avatarView = (ImageView) convertView
					.findViewById(R.id.contact_image);
			convertView.setTag(currentHolder);
		} else {
			currentHolder = (RequestViewHolder) convertView.getTag();
		}

		// A null request leaves a recycled row's old texts in place.
		if (request != null) {
			
			currentHolder.namesView.setText(request.displayName);
			currentHolder.commentsView.setText(request.comments);
		}

		currentHolder.allowButton = (ImageButton) convertView
				.findViewById(R.id.allow);
		currentHolder.ignoreButton = (ImageButton) convertView
				.findViewById(R.id.ignore);

		// Set on every bind, so after a removal each row carries its current position.
		currentHolder.allowButton.setTag(position);
		currentHolder.allowButton.setClickable(true);

		currentHolder.ignoreButton.setTag(position);
		currentHolder.ignoreButton.setClickable(true);

		currentHolder.ignoreButton.setOnClickListener(new IgnoreClickListener(this));

		currentHolder.allowButton.setOnClickListener(new AllowClickListener(this));

		return convertView;
	}

}
