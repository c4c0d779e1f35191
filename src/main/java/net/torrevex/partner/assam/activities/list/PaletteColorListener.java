/*
 * Palette callback that tints the profile's collapsing toolbar scrims, and on newer devices the
 * status bar, with colors taken from the generated palette.
 */
package net.torrevex.partner.assam.activities.list;

import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;

import net.torrevex.partner.assam.R;

final class PaletteColorListener implements Palette.PaletteAsyncListener {
    final ProfileActivity activity;

    PaletteColorListener(ProfileActivity ctx) {
        this.activity = ctx;
    }

    @Override
    public final void onGenerated(Palette palette) {
        // The muted and dark muted swatches are used, falling back to the app's primary and
        // primary dark colors when the palette lacks them.
        int colorPrimary = palette.getMutedColor(ContextCompat.getColor(this.activity.getApplicationContext(), R.color.colorPrimary));
        int colorPrimaryDark = palette.getDarkMutedColor(ContextCompat.getColor(this.activity.getApplicationContext(), R.color.colorPrimaryDark));
        this.activity.collapsingToolbar.setContentScrimColor(colorPrimary);
        this.activity.collapsingToolbar.setStatusBarScrimColor(colorPrimaryDark);
        // setStatusBarColor exists only from API 21, so older devices get just the toolbar scrim
        // colors.
        if (Build.VERSION.SDK_INT >= 21) {
            this.activity.getWindow().setStatusBarColor(colorPrimary);
        }
    }
}
