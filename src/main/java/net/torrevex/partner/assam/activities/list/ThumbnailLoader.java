/*
 * Builds a thumbnail for one gallery path, sets it on the image view and caches it by path,
 * showing the video icon only for videos. It picks image or video handling from the activity's
 * shared mimeType field rather than from the path, so the result depends on what that field holds
 * when this runs.
 */
package net.torrevex.partner.assam.activities.list;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.attachments.AttachmentTypes;
import net.torrevex.partner.assam.util.BitmapUtil;
import net.torrevex.partner.assam.util.DebugLog;

final class ThumbnailLoader implements Runnable {
    final ImageGalleryActivity activity;
    final String path;
    final ImageView videoIcon;
    final ImageView imageView;

    ThumbnailLoader(ImageGalleryActivity ctx, String imagePath, ImageView image, ImageView imageView) {
        this.activity = ctx;
        this.path = imagePath;
        this.videoIcon = image;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        Bitmap thumbnail = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 4 keeps a quarter of each side, so a 2000x1600 image decodes to 500x400.
        options.inSampleSize = 4;
        try {
            // mimeType is written by GalleryAttachmentLoader for each existing attachment, so once
            // loading ends it holds the last one's type.
            if (AttachmentTypes.isImage(this.activity.mimeType)) {
                int orientation = new ExifInterface(this.path).getAttributeInt("Orientation", 0);
                Bitmap b = BitmapUtil.rotate(BitmapFactory.decodeFile(this.path, options), orientation);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.PNG, 90, baos);
                thumbnail = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()));
                this.videoIcon.setVisibility(View.GONE);
            } else if (AttachmentTypes.isVideo(this.activity.mimeType)) {
                this.videoIcon.setVisibility(View.VISIBLE);
                // Kind 1 is MINI_KIND; if no frame is found the null bitmap makes compress throw
                // into the catch below.
                Bitmap b2 = ThumbnailUtils.createVideoThumbnail(this.path, 1);
                ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                b2.compress(Bitmap.CompressFormat.PNG, 70, baos2);
                thumbnail = BitmapFactory.decodeStream(new ByteArrayInputStream(baos2.toByteArray()));
            }
            // If mimeType is neither image nor video, the view gets a null bitmap, null is cached
            // and the video icon keeps its previous visibility.
            this.imageView.setImageBitmap(thumbnail);
            CashewnutApplication.cacheBitmap(this.path, thumbnail);
        } catch (Exception e2) {
            DebugLog.log(ImageGalleryActivity.TAG + e2.getMessage());
        }
    }
}
