/*
 * Builds a searchable country list from the countries.csv asset. Each CSV row is read whole, split
 * by column into three parallel arrays, and then recombined into Triple items for the list
 * adapter. A text watcher on the search field is attached last. The up button finishes the screen
 * with RESULT_OK.
 */
package net.torrevex.partner.assam.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.adapter.CountryPickerAdapter;
import net.torrevex.partner.assam.csv.CsvReader;
import net.torrevex.partner.assam.csv.Triple;
import net.torrevex.partner.assam.util.DebugLog;

public class CountrySearchActivity extends CashewnutActivity{

    private static String TAG = CountrySearchActivity.class.getSimpleName();
    ListView listView;
    CountryPickerAdapter adapter;
    EditText searchInput;
    ArrayList<Triple> countries = new ArrayList<Triple>();
    String[] names;
    String[] dialCodes;
    String[] codes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.country_listview_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // If opening or reading the asset throws, the error is only logged, and whatever rows were
        // read before the failure are still used.
        List<String[]> allCountriesList = new ArrayList<>();
        try {
            CsvReader allCountriesReader = new CsvReader(new InputStreamReader(getAssets()
                    .open("countries.csv")));
            String countryDetails[];
            while((countryDetails = allCountriesReader.readNext()) != null) {
                allCountriesList.add(countryDetails);
            }
        }
        catch (IOException e) {
            DebugLog.log(TAG + e.getMessage());
        }

        try {
            ArrayList<String> nameList = new ArrayList<>();
            ArrayList<String> dialCodeList = new ArrayList<>();
            ArrayList<String> codeList = new ArrayList<>();
            for (int i = 0; i < allCountriesList.size(); i++) {
                // Column order is fixed: 0 is the name, 1 the dial code and 2 the code, so every
                // row needs at least three fields.
                nameList.add(allCountriesList.get(i)[0]);
                dialCodeList.add(allCountriesList.get(i)[1]);
                codeList.add(allCountriesList.get(i)[2]);
            }
            codes = codeList.toArray(new String[codeList.size()]);
            names = nameList.toArray(new String[nameList.size()]);
            dialCodes = dialCodeList.toArray(new String[dialCodeList.size()]);
        }
        catch (Exception e) {
            DebugLog.log(TAG + e.getMessage());
        }
        listView = (ListView)findViewById(R.id.listview);
        for (int i = 0; i < codes.length; i++) {
            // The Triple takes the code first, then the name, then the dial code, so a row {name,
            // dial, code} becomes Triple(code, name, dial). The three arrays share indices, so
            // item i matches CSV row i.
            Triple item = new Triple(codes[i], names[i], dialCodes[i]);
            countries.add(item);
        }
        adapter = new CountryPickerAdapter(this, countries);
        listView.setAdapter(adapter);
        searchInput = (EditText)findViewById(R.id.search);
        // The watcher is attached after the adapter is in place, so text changes never arrive
        // before the list exists.
        searchInput.addTextChangedListener(new CountrySearchWatcher(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        super.onOptionsItemSelected(menuItem);

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Only the up button is handled, and the result is RESULT_OK with no data.
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
        return true;
    }
}
