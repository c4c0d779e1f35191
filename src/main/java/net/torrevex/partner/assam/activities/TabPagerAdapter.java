/*
 * Supplies the tab pager's fragments from a list filled by addFragment. Pages therefore appear in
 * the order added, and getCount follows the list's size.
 */
package net.torrevex.partner.assam.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

final class TabPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    @Override
    public final Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public final int getCount() {
        return fragments.size();
    }

    /**
     * A page added after the adapter is attached is not shown until notifyDataSetChanged is
     * called.
     */
    public final void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

}
