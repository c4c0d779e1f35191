/*
 * Turns byte counts reported during an upload into a percentage on a shared UploadProgress and
 * passes each change to the current activity.
 */
package net.torrevex.partner.assam.connection.amqp;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.util.DebugLog;

final class UploadProgressListener implements ProgressCallback {

    final UploadProgress progress;
    final FileUploader owner;

    UploadProgressListener(FileUploader o, UploadProgress p) {

        this.owner = o;
        this.progress = p;
    }

    @Override
    public final void onProgress(long bytes) {

        try {
            // Example: 512 of 2048 bytes gives 0.25 × 100 = 25.
            int percent = (int) (((float) bytes / (float) progress.totalBytes) * 100);

            // A percent equal to the stored one or to the last raw value is skipped, so the
            // activity is not notified again.
            if (progress.percent == percent || progress.lastPercent == percent)
                return;

            // Once percent reaches 100, later counts add the change since lastPercent on top, kept
            // below 196. For example, percent 100, lastPercent 0 and a new 30 give 130, with
            // lastPercent set to 30.
            if (progress.percent >= 100) {
                int diff = progress.percent + percent - progress.lastPercent;
                progress.lastPercent = percent;

                if (diff < 196) {
                    progress.percent = diff;
                }
            } else {
                progress.percent = percent;
            }

            if (CashewnutActivity.instance != null) {
                // Progress goes only to the activity instance alive at that moment; if there is
                // none, the update is not sent.
                CashewnutActivity.instance.onEvent(progress, Mailbox.RESULT_CANCELLED);
            }

        } catch (Exception e) {
            DebugLog.log(FileUploader.TAG + e.getMessage());
        }
    }
}
