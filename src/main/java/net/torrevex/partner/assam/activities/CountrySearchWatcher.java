/*
 * Filters the country picker as the user types. After each edit, the search text is lowercased,
 * the adapter's visible list is rebuilt from its full list, and the adapter is told to redraw.
 */
package net.torrevex.partner.assam.activities;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Locale;

import net.torrevex.partner.assam.adapter.CountryPickerAdapter;
import net.torrevex.partner.assam.csv.Triple;

final class CountrySearchWatcher implements TextWatcher {

    final CountrySearchActivity activity;

    CountrySearchWatcher(CountrySearchActivity a) { activity = a; }

    @Override
    public final void afterTextChanged(Editable s) {
        String text = activity.searchInput.getText().toString().toLowerCase(Locale.getDefault());
        CountryPickerAdapter adapter = activity.adapter;
        String filter = text.toLowerCase(Locale.getDefault());
        // The visible list is cleared and refilled from filteredCountries on every change, so an
        // earlier search never narrows a later one.
        adapter.countries.clear();
        if (filter.length()==0) {
            adapter.countries.addAll(adapter.filteredCountries);
        } else {
            for (Triple country:adapter.filteredCountries) {
                // This is a case-insensitive substring match on each entry's second field; for
                // example, the filter "an" keeps an entry whose second field is "Japan".
                if (country.second.toLowerCase(Locale.getDefault()).contains(filter)) {
                    adapter.countries.add(country);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void	beforeTextChanged(CharSequence s,int start,int count,int after) {}

    @Override
    public final void onTextChanged(CharSequence s,int start,int before, int count) {}

}
