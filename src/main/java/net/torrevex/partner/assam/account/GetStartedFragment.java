/*
 * Shows the get-started screen and moves on to sign-in once the required runtime permissions are
 * granted. Its button listener either navigates directly or starts a permission request. This
 * fragment receives that result and either navigates or shows a snackbar with an ENABLE action.
 */
package net.torrevex.partner.assam.account;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

public final class GetStartedFragment
  extends Fragment
{
  

  /**
   * Swaps the sign-in fragment into the activity content view with slide animations.
   * commitAllowingStateLoss lets this run after the activity state is saved, such as from the
   * permission callback, at the risk of the change being lost on restore.
   */
  public final void openNextScreen() {
            SigninFragment instance = new SigninFragment();

            FragmentTransaction fragmentransaction = getFragmentManager().beginTransaction();
            fragmentransaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_left_away, R.anim.slide_right_away, R.anim.slide_right);
            fragmentransaction.replace(android.R.id.content, instance);
            fragmentransaction.commitAllowingStateLoss();
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View layout = inflater.inflate(R.layout.new_getstarted, container, false);
            setHasOptionsMenu(true);

            Button btn = (Button)layout.findViewById(R.id.btn_get_started);
            GetStartedClickListener instance = new GetStartedClickListener(this);
            btn.setOnClickListener(instance);
        return layout;

  }
  @Override
   public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        int hasAllGranted = 0;
            int i = 0;
            // Each result is 0 for granted and -1 for denied, so the sum is 0 only when all are
            // granted; {0, -1, 0} sums to -1.
            for(int length=grantResults.length; i != length; i++) {
                hasAllGranted = grantResults[i] + hasAllGranted;
            }
            // An empty result array counts as not granted, so an interrupted request also shows
            // the snackbar.
            if(grantResults.length > 0 && hasAllGranted == 0) {
                openNextScreen();

            } else {
                Snackbar instance = Snackbar.make(getActivity().findViewById(android.R.id.content), CashewnutApplication.runtimePermissionMsgs.get(requestCode), Snackbar.LENGTH_INDEFINITE);
                instance.setAction("ENABLE", new EnableActionListener(this)).show();
                return;
            }
        
  }
}
