/*
 * Shows a single SuggestionsFragment in a ViewPager, under a toolbar with home and up enabled.
 * onCreate adds the fragment and its title to the adapter's lists, sets the adapter, chooses a
 * page from the "selectedTab" extra, and then links a hidden TabLayout to the pager.
 */
package net.torrevex.partner.assam.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.contacts.ui.SuggestionsFragment;

public class SuggestionsActivity extends CashewnutActivity
{

    private TabLayout tabLayout;
    private Toolbar toolbar;
    private ViewPager viewPager;

    /**
     * getCount comes from the fragment list and getPageTitle indexes the title list, so the two
     * lists must grow together, one title for each fragment.
     */
    final class SuggestionsPagerAdapter extends FragmentPagerAdapter
    {
        final List<Fragment> fragments = new ArrayList();
        final List<String> titles = new ArrayList();

        public SuggestionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        public final int getCount()
        {
            return this.fragments.size();
        }

        public final Fragment getItem(int pos)
        {
            return this.fragments.get(pos);
        }

        public final CharSequence getPageTitle(int pos)
        {
            return this.titles.get(pos);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_friend_tab);
        this.toolbar = ((Toolbar) findViewById(R.id.toolbar));
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Resets the shared locked flag on CashewnutApplication whenever this activity is created.
        CashewnutApplication.locked = false;

        this.viewPager = ((ViewPager) findViewById(R.id.viewpager));
        ViewPager pager = this.viewPager;
        SuggestionsPagerAdapter pagerAdapter = new SuggestionsPagerAdapter(
                getSupportFragmentManager());


        SuggestionsFragment suggestionsFragment = new SuggestionsFragment();

        String str = getString(R.string.suggestions);
        // Filled before setAdapter runs, because the pager asks for the count and the first item
        // when the adapter is set.
        pagerAdapter.fragments.add(suggestionsFragment);
        pagerAdapter.titles.add(str);

        pager.setAdapter(pagerAdapter);
        Intent intent = getIntent();
        // Different defaults make the reads differ only when the extra is missing, giving position
        // 2 and i 0; when the extra is present, both get the same value.
        int position = intent.getIntExtra("selectedTab", 2);
        int i = intent.getIntExtra("selectedTab", 0);
        if (position == 2)
            this.viewPager.setCurrentItem(position, true);
        else
            this.viewPager.setCurrentItem(i, true);

        // Whichever branch ran, the page ends up at position; with a single page, ViewPager clamps
        // larger indexes such as the default 2 to 0.
        this.viewPager.setCurrentItem(position, true);

        this.tabLayout = ((TabLayout) findViewById(R.id.tabs));
        // The tab strip is hidden for this one-page pager, though setupWithViewPager still links
        // it to the adapter's titles.
        this.tabLayout.setVisibility(View.GONE);

        this.tabLayout.setupWithViewPager(this.viewPager);

    }

}
