package net.torrevex.partner.assam.account;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

/**
 * ENABLE action on the snackbar shown after the permissions were refused. It opens this app's
 * settings page, where the refused permissions can be granted.
 */
final class EnableActionListener implements View.OnClickListener {
    final GetStartedFragment fragment;

    EnableActionListener(GetStartedFragment getStartedFragment) {
        this.fragment = getStartedFragment;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", fragment.getActivity().getPackageName(), null));
        fragment.startActivity(intent);
    }
}
