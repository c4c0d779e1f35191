/*
 * Handles a tap in the country list. When the search fragment was opened with request code 100, it
 * packs the tapped country's three fields into an Intent and posts it on the EventBus as
 * COUNTRY_PICKED. It then passes that Intent to every non-null fragment of the activity as a
 * RESULT_OK activity result and pops the back stack to close the search.
 */
package net.torrevex.partner.assam.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import net.torrevex.partner.assam.util.EventBus;

/**
 * Listen to country clicks
 */
final class CountryClickListener implements AdapterView.OnItemClickListener {
    final CountrySearchFragment parent;

    CountryClickListener(CountrySearchFragment parent) {
        this.parent = parent;
    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View clickedView,
                            int position, long id) {
        // With any other request code, including the default 0 when no argument was given, a tap
        // does nothing.
        if (parent.requestCode == 100) {
            Bundle bundle = new Bundle();
            // The position indexes parent.countries, the list the fragment built when its view was
            // created.
            bundle.putString("Code", parent.countries.get(position).first);
            bundle.putString("Country", parent.countries.get(position).second);
            bundle.putString("Abbr", parent.countries.get(position).third);
            Intent intent = new Intent();
            intent.putExtras(bundle);

            EventBus eventBus = EventBus.getInstance();
            eventBus.post(EventBus.COUNTRY_PICKED, new Object[]{intent});

            FragmentManager fm = parent.getActivity().getSupportFragmentManager();
            List<Fragment> fragments = fm.getFragments();
            // getFragments() may hold null entries on some support library versions, and a null
            // entry is skipped.
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onActivityResult(parent.requestCode, Activity.RESULT_OK, intent);
                }
            }

            // The search screen is closed only when the back stack has an entry; otherwise it
            // stays shown.
            if (parent.getFragmentManager().getBackStackEntryCount() > 0) {
                parent.getFragmentManager().popBackStackImmediate();
            }
        }
    }
}
