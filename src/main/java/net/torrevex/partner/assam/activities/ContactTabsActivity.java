/*
 * Hosts two swipeable tabs, a contacts list and a groups list, in a ViewPager whose tab strip is
 * linked to a TabLayout. The inner adapter keeps fragments and titles in two parallel lists, so
 * every addFragment call must happen before the adapter is given to the pager. Position i then
 * yields the i-th fragment and the i-th title.
 */
package net.torrevex.partner.assam.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

public class ContactTabsActivity extends CashewnutActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.contact_tabs);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Sets the application-wide locked flag to true whenever this screen is created.
        CashewnutApplication.locked = true;
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        ViewPager viewPager = this.viewPager;
        FragmentTabAdapter fragmentTabAdapter = new FragmentTabAdapter(getSupportFragmentManager());
        fragmentTabAdapter.addFragment(new ContactsFragment(), getString(R.string.contacts));
        fragmentTabAdapter.addFragment(new GroupListFragment(), "Groups");
        viewPager.setAdapter(fragmentTabAdapter);
        tabLayout = findViewById(R.id.tabs);
        // Linking after setAdapter lets the tab layout take its tab labels from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    final class FragmentTabAdapter extends FragmentPagerAdapter {

        /**
         * Kept in step with titles: index i in both lists describes the same tab, and getCount
         * reads the tab count from this list.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public FragmentTabAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        public final void addFragment(Fragment fragment, String s) {
            fragments.add(fragment);
            titles.add(s);
        }

        public final int getCount() {
            return fragments.size();
        }

        public final Fragment getItem(int i) {
            return fragments.get(i);
        }

        public final CharSequence getPageTitle(int i) {
            return titles.get(i);
        }
    }
}
