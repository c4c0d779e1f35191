package net.torrevex.partner.assam.activities.list;

import android.content.Intent;
import android.view.View;

/**
 * Opens the gallery of the profile's thread on the tapped image or video of the media strip.
 */
final class ImageOpenClickListener implements View.OnClickListener {
    final ProfileActivity.ParticipantAdapter adapter;
    final int position;

    ImageOpenClickListener(ProfileActivity.ParticipantAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        ProfileActivity activity = (ProfileActivity) this.adapter.context;
        Intent gallery = new Intent(activity, ImageGalleryActivity.class);
        gallery.putExtra("thread", activity.threadId);
        gallery.putExtra("path", this.adapter.items.get(this.position));
        activity.startActivity(gallery);
    }
}
