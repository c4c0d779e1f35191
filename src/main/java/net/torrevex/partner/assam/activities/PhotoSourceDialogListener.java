/*
 * Acts on the photo-source dialog choice by comparing the picked label with localized strings.
 * Taking a photo first checks runtime permissions, then creates a file for the picture, keeps its
 * path and starts the camera for requestCapture. Choosing the gallery opens an image picker
 * chooser for requestGallery. Both results come back to the report activity's onActivityResult.
 */
package net.torrevex.partner.assam.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.util.BitmapUtil;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.PermissionHelper;

final class PhotoSourceDialogListener implements DialogInterface.OnClickListener {

    final ReportActivity reportActivity;
    final CharSequence[] options;

    PhotoSourceDialogListener(ReportActivity a,CharSequence[] o) {
        reportActivity = a;
        options = o;
    }

    @Override
    public final void onClick(DialogInterface dialog,int item) {
        // Labels are matched by text, so the options must be exactly these localized strings; a
        // label matching none of them does nothing.
        if (options[item].equals(reportActivity.getString(R.string.attach_take_photo))) {
            boolean hasRequiredPermissions = true;
            // on API 23+ the permission is checked and requested at runtime
            if (Build.VERSION.SDK_INT>22) {
                // If permissions are missing they are requested, and this click ends without
                // opening the camera.
                PermissionHelper pc = new PermissionHelper(reportActivity,reportActivity.getApplicationContext());
                if (!pc.hasPermissions()) {
                    pc.requestPermissions();
                    hasRequiredPermissions = false;
                }
            }
            if (hasRequiredPermissions) {
                try {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File photo = BitmapUtil.createImageFile(reportActivity.userId);
                    if (photo!=null) {
                        if (Build.VERSION.SDK_INT>23) {
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,FileProvider.getUriForFile(
                                    reportActivity,"net.torrevex.partner.assam.provider",photo));
                        } else {
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(photo));
                        }
                        // The absolute path is kept on the activity, where code handling the
                        // capture result can locate the file.
                        reportActivity.imagePath = photo.getAbsolutePath();
                    } else {
                        // With no file created, the output target is the shared external images
                        // collection.
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    }
                    reportActivity.startActivityForResult(cameraIntent,reportActivity.requestCapture);
                } catch (Exception ex) {
                    DebugLog.log(ReportActivity.TAG+ex.getMessage());
                }
            }
        } else if(options[item].equals(reportActivity.getString(R.string.choose_from_Gallery))) {
            Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            reportActivity.startActivityForResult(Intent.createChooser(intent,"Select File"),reportActivity.requestGallery);
        } else if (options[item].equals(reportActivity.getString(R.string.dlg_cancel))) {
            dialog.dismiss();
        }
    }

}
