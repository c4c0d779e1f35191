/*
 * Feeds a spinner whose rows each show a label with a matching priority icon. The closed view and
 * the drop-down both go through buildView, which inflates a fresh row and picks the label and icon
 * by the same position.
 */
package net.torrevex.partner.assam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.torrevex.partner.assam.R;

public final class PrioritySpinnerAdapter extends ArrayAdapter {
	
	String[] labels;
	
	Context context;

	/**
	 * Indexed by position alongside labels: 0 red, 1 yellow, 2 green, 3 gray; a label at position
	 * 4 or more has no icon and throws.
	 */
	Integer[] priorityIcons = { R.drawable.priority_red,
			R.drawable.priority_yellow, R.drawable.priority_green,
			R.drawable.priority_gray };

	public PrioritySpinnerAdapter(final Context context, final String[] labels) {
		super(context, R.layout.spinner, labels);
		this.labels = labels;
		this.context = context;
	}

	@Override
	public final View getDropDownView(final int position,
			final View convertView, final ViewGroup parent) {
		return buildView(position, parent);
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		return buildView(position, parent);
	}

	/**
	 * convertView is not reused, so each call inflates a new row.
	 */
	public final View buildView(final int position, final ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View row = inflater.inflate(R.layout.spinner, parent, false);
		
		final TextView textView = (TextView) row.findViewById(R.id.tvflag);
		textView.setText(labels[position]);

		final ImageView imageView = (ImageView) row.findViewById(R.id.imgflag);
		imageView.setImageResource(priorityIcons[position]);

		return row;
	}

}
