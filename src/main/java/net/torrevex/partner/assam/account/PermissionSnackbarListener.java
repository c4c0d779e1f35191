/*
 * Snackbar action that repeats the runtime permission request on the get-started fragment for the
 * permissions it was given.
 */
package net.torrevex.partner.assam.account;

import android.view.View;

final class PermissionSnackbarListener implements View.OnClickListener {
    final GetStartedFragment fragment;
    final String[] permissions;
    final int requestCode;

    PermissionSnackbarListener(GetStartedFragment getStartedFragment, String[] permissions, int requestCode) {
                    this.fragment = getStartedFragment;
                    this.permissions = permissions;
                    // always the get-started request code, whatever is passed in
                    this.requestCode = 20;
    }
    @Override
    public final void onClick(View view) {

                // The answer comes back through GetStartedFragment.onRequestPermissionsResult,
                // which uses code 20 to find the message registered for this request.
                this.fragment.requestPermissions(permissions, requestCode);

    }
}
