/*
 * Maps a seek bar's progress onto four priority bands. Each change updates the activity's thumb
 * label text and colour and writes the band's number into the shared Settings2 object.
 */
package net.torrevex.partner.assam.activities;

import android.graphics.Color;
import android.widget.SeekBar;

import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.model.Settings2;

final class SettingsSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Settings2 settings;
    final MainSettingsActivity activity;
    SettingsSeekBarListener(MainSettingsActivity activity, Settings2 settings) {
        this.activity = activity;
        this.settings = settings;
    }
    @Override
    public final void onProgressChanged(SeekBar seekBarPriority, int progress, boolean fromTouch) {
        // Bands are inclusive at the top: 0 to 25 gives low and priority 3, 26 to 50 medium and 2,
        // 51 to 75 high and 1, above 75 highest and 0, so a larger number means a lower priority.
        // For example, progress 60 fails the first two tests and lands on high with priority 1.
        if (progress <= 25) {
            activity.seekThumbLabel.setText(activity.getString(R.string.settings_low));
            activity.seekThumbLabel.setTextColor(Color.GRAY);
            settings.priority = 3;
        } else if (progress <= 50 ) {
            activity.seekThumbLabel.setText(activity.getString(R.string.settings_medium));
            activity.seekThumbLabel.setTextColor(Color.GREEN);
            settings.priority = 2;
        } else if (progress <= 75 ) {
            activity.seekThumbLabel.setText(activity.getString(R.string.settings_high));
            activity.seekThumbLabel.setTextColor(activity.getResources().getColor(R.color.yellow));
            settings.priority = 1;
        } else {
            activity.seekThumbLabel.setText(activity.getString(R.string.settings_highest));
            activity.seekThumbLabel.setTextColor(Color.RED);
            settings.priority = 0;
        }
    }
    @Override
    public final void onStartTrackingTouch(SeekBar seekBarPriority) {
    }
    @Override
    public final void onStopTrackingTouch(SeekBar seekBarPriority) {
    }
}
