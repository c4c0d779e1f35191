/*
 * Acts on the picture-source dialog by matching the tapped label, not its index, against the three
 * string resources. Take photo checks permissions, prepares a target file named from the group id,
 * stores its path in the activity and starts the camera with the camera request code. Choose from
 * gallery starts an image picker with the gallery request code. Cancel dismisses the dialog.
 */
package net.torrevex.partner.assam.activities.list;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.BitmapUtil;
import net.torrevex.partner.assam.util.PermissionHelper;

final class PhotoSourceChoiceListener implements DialogInterface.OnClickListener {
    final GroupProfileActivity activity;
    final CharSequence[] options;

    PhotoSourceChoiceListener(GroupProfileActivity groupProfileActivity, CharSequence[] charSequenceArr) {
        this.activity = groupProfileActivity;
        this.options = charSequenceArr;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Intent intent;
        File file;
        // Comparing labels keeps this working if the option order changes, as long as the three
        // labels stay distinct.
        if (this.options[i].equals(this.activity.getString(R.string.attach_take_photo))) {
            GroupProfileActivity groupProfileActivity = this.activity;
            boolean permitted = true;
            PermissionHelper permissionHelper;
            // Above API 22, permissions are granted at run time. If any is missing, the request is
            // made and the camera is not started, so the user must pick the option again after
            // granting.
            if (Build.VERSION.SDK_INT > 22) {
                permissionHelper = new PermissionHelper(groupProfileActivity, groupProfileActivity.getApplicationContext());
                if (!permissionHelper.hasPermissions()) {
                    permissionHelper.requestPermissions();
                    permitted = false;
                }
            }
            if (permitted) {
                try {
                    intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    file = BitmapUtil.createImageFile(this.activity.groupId);
                    if (file != null) {
                        // Up to API 23 a plain file URI is passed. Newer systems get a content URI
                        // from the FileProvider with this authority, because handing a file URI to
                        // another app fails there.
                        if (Build.VERSION.SDK_INT <= 23) {
                            intent.putExtra("output", Uri.fromFile(file));
                        } else {
                            intent.putExtra("output", FileProvider.getUriForFile(this.activity, "net.torrevex.partner.assam.provider", file));
                        }
                        // photoPath is set only when a file was made, so the camera result can be
                        // read from this path.
                        this.activity.photoPath = file.getAbsolutePath();
                    } else {
                        // Without a file, the camera is pointed at the shared image collection and
                        // photoPath keeps its earlier value.
                        intent.putExtra("output", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    }
                    this.activity.startActivityForResult(intent, this.activity.cameraRequestCode);
                } catch (Exception e) {
                    DebugLog.log(GroupProfileActivity.LOG_TAG + e.getMessage());
                }
            }
            return;
        }
        Intent intent2;
        if (this.options[i].equals(this.activity.getString(R.string.choose_from_Gallery))) {
            intent2 = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent2.setType("image/*");
            // The gallery result comes back under galleryRequestCode, separate from the camera's
            // code, so the activity can tell the two apart.
            this.activity.startActivityForResult(Intent.createChooser(intent2, "Select File"), this.activity.galleryRequestCode);
            return;
        }
        if (this.options[i].equals(this.activity.getString(R.string.dlg_cancel))) {
            dialogInterface.dismiss();
        }
    }
}
