/*
 * Sets the activity title to match the selected tab: the app name for page 0, the groups title for
 * page 1 and contacts for page 2. Scroll and scroll-state events are ignored.
 */
package net.torrevex.partner.assam.activities;

import android.support.v4.view.ViewPager;

import net.torrevex.partner.assam.R;

final class TabTitleChangeListener implements ViewPager.OnPageChangeListener {

    final MainTabsActivity tabsActivity;

    TabTitleChangeListener(MainTabsActivity a) {
        tabsActivity = a;
    }

    @Override
    public final void onPageScrollStateChanged(int value) {}

    @Override
    public final void onPageScrolled(int position,float offset,int offsetPixels) {}

    @Override
    public final void onPageSelected(int position) {
        // Any other position leaves the previous title unchanged, so an added tab would need its
        // own case here.
        switch (position) {
            case 0:
                tabsActivity.setTitle(tabsActivity.getString(R.string.app_name));
                break;
            case 1:
                tabsActivity.setTitle(tabsActivity.getString(R.string.diagnosis_Groups));
                break;
            case 2:
                tabsActivity.setTitle(tabsActivity.getString(R.string.contacts));
                break;
        }
    }
}
