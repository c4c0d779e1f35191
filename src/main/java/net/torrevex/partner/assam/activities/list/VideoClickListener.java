/*
 * Click handler that opens ViewVideo for one gallery item, passing its file path as the
 * videoFilePath extra and starting it from the pager adapter's activity.
 */
package net.torrevex.partner.assam.activities.list;

import android.content.Intent;
import android.view.View;

import net.torrevex.partner.assam.attachments.ViewVideo;

final class VideoClickListener implements View.OnClickListener {
    final ImageGalleryActivity.GalleryPagerAdapter owner;
    final String path;

    VideoClickListener(ImageGalleryActivity.GalleryPagerAdapter p, String imagePath) {
        this.owner = p;
        this.path = imagePath;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(this.owner.activity, ViewVideo.class);
        intent.putExtra("videoFilePath", this.path);
        this.owner.activity.startActivity(intent);
    }
}
