/*
 * Decodes a small thumbnail for one media path, puts it in the given image view and caches it by
 * path. Images are decoded at reduced size and rotated by their EXIF orientation; videos get a
 * frame thumbnail from ThumbnailUtils. The media label is shown and the bitmap set only while
 * mediaPaths is not empty.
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

final class ProfileThumbnailLoader implements Runnable {
    final ProfileActivity activity;
    final String path;
    final ImageView imageView;

    ProfileThumbnailLoader(ProfileActivity ctx, String imagePath, ImageView imageView) {
        this.activity = ctx;
        this.path = imagePath;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        Bitmap thumbnail = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 4 keeps one pixel in four per side, so a 4000x3000 photo decodes to
        // 1000x750.
        options.inSampleSize = 4;
        try {
            // Each path is decoded by its own mime type.
            String type = AttachmentTypes.getMimeType(this.path);
            if (AttachmentTypes.isImage(type)) {
                // Orientation is 0 when the tag is missing, and that value goes to
                // BitmapUtil.rotate.
                int orientation = new ExifInterface(this.path).getAttributeInt("Orientation", 0);
                Bitmap b = BitmapUtil.rotate(BitmapFactory.decodeFile(this.path, options), orientation);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The bitmap is round-tripped through PNG bytes before display; PNG is lossless,
                // so the quality of 90 here and 70 below has no effect.
                b.compress(Bitmap.CompressFormat.PNG, 90, baos);
                thumbnail = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()));
            } else if (AttachmentTypes.isVideo(type)) {
                // Kind 1 is MINI_KIND; a video that yields no frame gives a null bitmap, and the
                // compress call then throws into the catch below.
                Bitmap b2 = ThumbnailUtils.createVideoThumbnail(this.path, 1);
                ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                b2.compress(Bitmap.CompressFormat.PNG, 70, baos2);
                thumbnail = BitmapFactory.decodeStream(new ByteArrayInputStream(baos2.toByteArray()));
            }
            if (this.activity.mediaPaths.size() > 0) {
                this.activity.mediaLabel.setVisibility(View.VISIBLE);
                this.imageView.setImageBitmap(thumbnail);
            } else {
                this.activity.mediaLabel.setVisibility(View.GONE);
            }
            // The thumbnail is cached even when the label is hidden, and when the type is neither
            // image nor video the cached value is null.
            CashewnutApplication.cacheBitmap(this.path, thumbnail);
        } catch (Exception e) {
            DebugLog.log(ProfileActivity.TAG + e.getMessage());
        }
    }
}
