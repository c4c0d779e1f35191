/*
 * Colours the report screen from a generated palette. The muted swatch tints the collapsing
 * toolbar's content scrim and, from Lollipop on, the window status bar. The dark muted swatch
 * tints the toolbar's status-bar scrim.
 */
package net.torrevex.partner.assam.activities;

import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;

import net.torrevex.partner.assam.R;

final class ReportPaletteListener implements Palette.PaletteAsyncListener {

    final ReportActivity reportActivity;

    ReportPaletteListener(ReportActivity a) {
        reportActivity = a;
    }

    @Override
    public final void onGenerated(Palette palette) {
        //Extract different colors from palette
        int mutedColor = palette.getMutedColor(ContextCompat.getColor(reportActivity.getApplicationContext(),R.color.colorPrimary));
        // Each getter falls back to the app's primary or primary-dark colour when the palette
        // lacks that swatch.
        int darkMutedColor = palette.getDarkMutedColor(ContextCompat.getColor(reportActivity.getApplicationContext(),R.color.colorPrimaryDark));
        //Set extracted colors to respective views to change their colors
        reportActivity.collapsingToolbar.setContentScrimColor(mutedColor);
        reportActivity.collapsingToolbar.setStatusBarScrimColor(darkMutedColor);
        // setStatusBarColor exists only from API 21, hence the check.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            reportActivity.getWindow().setStatusBarColor(mutedColor);
        }
    }

}
