/*
 * Handles the get-started button by checking three runtime permissions and then either opening
 * sign-in at once or asking for them. When any is missing, it requests them directly, or first
 * shows an indefinite snackbar whose GRANT action makes the request. In both cases it leaves the
 * screen change to the fragment's permission callback.
 */
package net.torrevex.partner.assam.account;

import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

final class GetStartedClickListener implements View.OnClickListener {
    final GetStartedFragment owner;

    GetStartedClickListener(GetStartedFragment getStartedFragment) {
                    owner = getStartedFragment;
    }
    @Override
    public final void onClick(View view) {
   				boolean mPermissionDenied = false;
                GetStartedFragment container = owner;
                String[] permissions = {"android.permission.READ_CONTACTS", "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_PHONE_STATE"};
                int requestCode = 20;
                int hasDenied = 0;
                int numGranted = 0;
                // Registers the refusal message under request code 20 first, so
                // GetStartedFragment.onRequestPermissionsResult can look it up for this code.
                runtimePermissionMsgsPut(requestCode);
                for(String permission : permissions) {
                    // checkSelfPermission gives 0 for granted and -1 for denied, so the sum stays
                    // 0 only if all three are granted; two refusals give -2.
                    numGranted += ContextCompat.checkSelfPermission(container.getActivity(), permission);
                    // Becomes 1 once any permission needs a rationale and keeps that value for the
                    // rest of the loop.
                    hasDenied = hasDenied!=0 ?hasDenied:ActivityCompat.shouldShowRequestPermissionRationale(container.getActivity(), permission)?1:0;
                    }

                if ( numGranted != 0) {
                    if(hasDenied!=0) {
                            Snackbar instance = Snackbar.make(container.getActivity().findViewById(android.R.id.content), R.string.runtime_permissions_txt, Snackbar.LENGTH_INDEFINITE);
                            instance.setAction("GRANT", new PermissionSnackbarListener(container, permissions, requestCode)).show();
                     } else {
                            container.requestPermissions(permissions, requestCode);
                 }
                 // Set on both branches so navigation waits for the permission result instead of
                 // happening here.
                 mPermissionDenied = true;
                }
                if(!mPermissionDenied) {
                    container.openNextScreen();
                }
        

    }

    // message shown when the permissions for this request code are refused
    private static void runtimePermissionMsgsPut(int requestCode) {
                CashewnutApplication.runtimePermissionMsgs.put(requestCode, R.string.runtime_permissions_txt);
    }
}
