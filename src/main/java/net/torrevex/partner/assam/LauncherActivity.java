package net.torrevex.partner.assam;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import net.torrevex.partner.assam.account.BackPressHandler;
import net.torrevex.partner.assam.account.GetStartedFragment;
import net.torrevex.partner.assam.account.LoginFragment;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.util.BitmapUtil;

/**
 * The first screen. Without a stored user it shows Get Started; with one it shows the password
 * lock (LoginFragment), which also serves as the re-lock screen when started with
 * Intent.EXTRA_INTENT. A recovery link (ACTION_VIEW) goes on to handleDeepLink, and shared
 * content (ACTION_SEND) is handed to LoginFragment. The fragments live in android.R.id.content.
 */
public class LauncherActivity extends CashewnutActivity {
	private BackPressHandler backPressHandler;

	public void setBackPressHandler(BackPressHandler handler) {
		backPressHandler = handler;
	}

	@Override
	public void onBackPressed() {
		if (backPressHandler != null) {
			backPressHandler.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Only a re-lock (started by relaunchLauncher) carries the locked screen's intent.
		launchingLauncher = intent.hasExtra(Intent.EXTRA_INTENT);
		if (savedInstanceState != null) {
			return;
		}
		UserAccount.getInstance();
		UserProfile user = UserAccount.loadUser();
		Fragment first;
		if (user == null || user.email == null || user.email.trim().equals("")) {
			first = new GetStartedFragment();
		} else {
			first = new LoginFragment();
			if (Intent.ACTION_SEND.equals(intent.getAction())) {
				first.setArguments(shareArguments(intent));
			}
		}
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, first).commit();
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			getSupportFragmentManager().executePendingTransactions();
			handleDeepLink(intent);
		}
	}

	private Bundle shareArguments(Intent intent) {
		Bundle bundle = new Bundle();
		Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (stream != null) {
			String path = "file".equals(stream.getScheme()) ? stream.getPath() : BitmapUtil.getPath(stream);
			bundle.putString(getString(R.string.share_file_path), path);
			bundle.putString(getString(R.string.share_mime_type), intent.getType());
		}
		bundle.putString(getString(R.string.share_text), intent.getStringExtra(Intent.EXTRA_TEXT));
		return bundle;
	}
}
