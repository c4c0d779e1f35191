package net.torrevex.partner.assam.activities.list;

import android.support.v4.view.ViewPager;

/**
 * Page callbacks of the pager. Only page selection is handled.
 */
final class GalleryPageListener implements ViewPager.e {
    final ImageGalleryActivity activity;

    GalleryPageListener(ImageGalleryActivity ctx) {
        this.activity = ctx;
    }

    @Override
    public final void a(int state) {
    }

    @Override
    public final void a(int position, float positionOffset) {
    }

    @Override
    public final void b(int position) {
        // The item at the selected position becomes the forward target. The title counts pages
        // from 1, for example "3 of 7".
        activity.forwardPath = activity.adapter.items.get(position);
        this.activity.getSupportActionBar().setTitle((position + 1) + " of " + activity.paths.size());
    }
}
