/*
 * Pager listener that reacts only to page selection. It records the selected path as the one to
 * forward and sets the action bar title to the page's position.
 */
package net.torrevex.partner.assam.activities.list;

import android.support.v4.view.ViewPager;

final class GalleryPageListener implements ViewPager.OnPageChangeListener {
    final ImageGalleryActivity activity;

    GalleryPageListener(ImageGalleryActivity ctx) {
        this.activity = ctx;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        activity.forwardPath = activity.adapter.paths.get(position);
        // Position is zero-based, so selecting the second of five pages shows "2 of 5".
        this.activity.getSupportActionBar().setTitle((position + 1) + " of " + activity.paths.size());
    }
}
