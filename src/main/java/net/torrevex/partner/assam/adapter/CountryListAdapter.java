/*
 * Shows a list of country triples, each row with the triple's first part as the code and its
 * second as the country name. getCount, getItem and getView all read the list passed in, and
 * getView reuses recycled rows through a holder kept in the view tag. No click handling is
 * attached here.
 */
package net.torrevex.partner.assam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.csv.Triple;

public final class CountryListAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	public List<Triple> countries = null;
	/**
	 * Starts as a copy of the source list made in the constructor; the list methods below read
	 * countries, not this copy.
	 */
	public ArrayList<Triple> filteredCountries;

	public CountryListAdapter(final Context context,
			final List<Triple> src) {
		this.context = context;
		this.countries = src;

		inflater = LayoutInflater.from(this.context);

		filteredCountries = new ArrayList<Triple>();
		filteredCountries.addAll(src);
	}

	public final int getCount() {
		return countries.size();
	}

	@Override
	public final Object getItem(final int position) {
		return countries.get(position);
	}

	@Override
	public final long getItemId(final int position) {
		// The id is just the position, so ids are not stable if the list changes.
		return position;
	}

	public final class ViewHolder {
		TextView codeView;
		TextView countryView;
	}

	@Override
	public final View getView(final int position, final View measurableView,
			final ViewGroup parent) {
		ViewHolder holder;
		View view;

		// A new row is inflated only when none is recycled; its holder stores the looked-up text
		// views in the tag, so a recycled row skips the lookups.
		if (measurableView == null) {
			holder = new ViewHolder();
			view = inflater
					.inflate(R.layout.country_listview_item, null);
			
			holder.codeView = (TextView) view
					.findViewById(R.id.code);
			holder.countryView = (TextView) view
					.findViewById(R.id.country);
			view.setTag(holder);
		} else {
			view = measurableView;
			holder = (ViewHolder) view.getTag();
		}

		// Both texts are set on every bind, so a recycled row never keeps another country's
		// values.
		holder.codeView.setText(countries.get(position).first);
		holder.countryView.setText(countries.get(position).second);

		return view;
	}
}
