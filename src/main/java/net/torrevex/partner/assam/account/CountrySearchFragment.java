/*
 * Builds a searchable country list from the countries.csv asset. CsvReader reads the rows, their
 * first three columns go into three parallel arrays, and these are zipped into Triple items in
 * countries and shown through CountryListAdapter. CountryClickListener handles taps using
 * requestCode from the "SignUpFragment" argument, and CountryFilterWatcher filters the list as the
 * search field changes. The toolbar's home button pops the back stack.
 */
package net.torrevex.partner.assam.account;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.adapter.CountryListAdapter;
import net.torrevex.partner.assam.csv.CsvReader;
import net.torrevex.partner.assam.csv.Triple;
import net.torrevex.partner.assam.util.DebugLog;

/**
 * Country search fragment
 */
public final class CountrySearchFragment extends Fragment {
    private static String LOG_TAG = "CountrySearchFragment";
    String[] abbreviations;
    String[] codes;
    String[] countryNames;
    ListView countryList;
    EditText searchField;
    ArrayList<Triple> countries = new ArrayList<>();
    CountryListAdapter countryAdapter;
    View rootView = null;
    /**
     * Stays 0 when no arguments are given, and CountryClickListener acts only on 100.
     */
    int requestCode = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.country_listview_main, container, false);
        setHasOptionsMenu(true);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).setTitle(getString(R.string.country));
        Bundle arguments = getArguments();
        if (arguments != null) {
            // getInt gives 0 when the key is missing.
            requestCode = arguments.getInt("SignUpFragment");
        }
        // If reading the asset fails, the rows read so far are kept, so the list may be partial or
        // empty.
        List<String[]> csvData = new ArrayList<String[]>();

        try {
            // Read the bundled country list.
            AssetManager assetManager = getActivity().getAssets();
            CsvReader reader = new CsvReader(new InputStreamReader(assetManager.open("countries.csv")));
            String[] row = null;
            while ((row = reader.readNext()) != null) {
                csvData.add(row);
            }
        } catch (IOException err) {
            DebugLog.log(LOG_TAG + err.getMessage());
        }
        try {
            List<String> countryCodes = new ArrayList<String>();
            List<String> counties = new ArrayList<String>();
            List<String> countryAbbreviations = new ArrayList<String>();

            // Each CSV row must hold at least three columns in the order name, abbreviation, code.
            // A shorter row is skipped.
            for (int i = 0; i < csvData.size(); i++) {
                if (csvData.get(i).length < 3) continue;
                countryCodes.add(csvData.get(i)[0]);
                counties.add(csvData.get(i)[1]);
                countryAbbreviations.add(csvData.get(i)[2]);
            }

            // toArray fills the presized array and returns it, so each field ends up holding the
            // list's values in row order.
            abbreviations = new String[countryAbbreviations.size()];
            abbreviations = countryAbbreviations.toArray(abbreviations);
            codes = new String[countryCodes.size()];
            codes = countryCodes.toArray(codes);
            countryNames = new String[counties.size()];
            countryNames = counties.toArray(countryNames);
        } catch (Exception err) {
            DebugLog.log(LOG_TAG + err.getMessage());
        }

        countryList = (ListView) rootView.findViewById(R.id.listview);

        //copy all countries to ArrayList
        for (int i = 0; i < abbreviations.length; i++) {
            // All three arrays have the same length, because every kept row adds one value to each
            // list, so index i is valid in each.
            Triple item = new Triple(abbreviations[i], codes[i], countryNames[i]);
            countries.add(item);
        }

        /* Listen for click events on the List View. */
        countryList.setOnItemClickListener(new CountryClickListener(this));
        // The adapter is created before the text watcher is attached, because CountryFilterWatcher
        // reads countryAdapter on its first change.
        countryAdapter = new CountryListAdapter(getContext(), countries);
        countryList.setAdapter(countryAdapter);

        searchField = (EditText) rootView.findViewById(R.id.search);
        searchField.addTextChangedListener(new CountryFilterWatcher(this));

        //display back button on the navigation menu
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //go back to the previous screen
            case android.R.id.home:
                // Returns to the previous screen only when the back stack has an entry; the result
                // still comes from the superclass.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
