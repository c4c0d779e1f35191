/*
 * Refilters the country list each time the search text changes. It clears the adapter's displayed
 * countries and refills them from the adapter's filteredCountries. An empty query brings back all
 * of them, and any other query keeps only those whose second field contains the lower-cased text.
 * Only afterTextChanged does any work.
 */
package net.torrevex.partner.assam.account;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Locale;

import net.torrevex.partner.assam.adapter.CountryListAdapter;
import net.torrevex.partner.assam.csv.Triple;

/**
 * Filter countries by name, ignoring case
 */
final class CountryFilterWatcher implements TextWatcher {
    final CountrySearchFragment parent;

    CountryFilterWatcher(CountrySearchFragment parent) {
        this.parent = parent;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the text from searchField rather than from the Editable it is given, and
        // lower-cases it with the default locale.
        String text = parent.searchField.getText().toString().toLowerCase(Locale.getDefault());
        CountryListAdapter adapter = parent.countryAdapter;
        String query = text.toLowerCase(Locale.getDefault());
        adapter.countries.clear();
        // The query is not trimmed, so a query of only spaces keeps only entries whose second
        // field contains those spaces.
        if (query.length() == 0) {
            adapter.countries.addAll(adapter.filteredCountries);
        } else {
            for (Triple country : adapter.filteredCountries) {
                // Matches on the Triple's second field, which holds the country name given the
                // order it was built in.
                if (country.second.toLowerCase(Locale.getDefault()).contains(query)) {
                    adapter.countries.add(country);
                }
            }
        }
        // The displayed list is emptied and refilled on every change, so the redraw always shows
        // the current matches.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
    }
}
