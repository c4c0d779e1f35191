package net.torrevex.partner.assam.account;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.LauncherActivity;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.MainTabsActivity;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.model.Record;
import net.torrevex.partner.assam.model.Settings2;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.store.SettingsStore;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

import static net.torrevex.partner.assam.testing.TestEnv.PASSWORD;
import static net.torrevex.partner.assam.testing.TestEnv.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screens, each job run from the launcher against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    @Before
    public void setUp() throws Exception {
        TestEnv.resetStores();
    }

    @Test
    public void getStartedAsksForPermissionsAndOpensSignIn() throws Exception {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        a.findViewById(R.id.btn_get_started).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1, -1});
        TestEnv.waitFor(() -> find(a.getWindow().getDecorView(), "ENABLE") != null, 5000);
        find(a.getWindow().getDecorView(), "ENABLE").performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        shadowOf(a.getApplication()).grantPermissions(PERMISSIONS);
        a.findViewById(R.id.btn_get_started).performClick();
        TestEnv.waitFor(() -> screen(a) instanceof SigninFragment, 5000);
    }

    @Test
    public void signInShowsWrongPasswordThenOpensMainScreen() throws Exception {
        String[] user = TestEnv.register("Ann Lee");
        String email = user[0], id = user[1];
        LauncherActivity a = signInScreen();
        type(a, R.id.et_username, email);
        type(a, R.id.et_password, "wrong99");
        a.findViewById(R.id.btn_login).performClick();
        TestEnv.waitFor(() -> a.getString(R.string.sign_in_login_fail).equals(dialogMessage()), 15000);

        type(a, R.id.et_password, PASSWORD);
        a.findViewById(R.id.btn_login).performClick();
        awaitStarted(a, MainTabsActivity.class);
        assertTrue(CashewnutActivity.passwordValid); // the Groups tab's availability menu is on
        assertEquals(id, AccountMapper.getInstance().getAccount().cashewnutId);
        assertEquals(email, UserAccount.loadUser().record);
    }

    @Test
    public void signUpRejectsRegisteredEmailThenRegisters() throws Exception {
        String taken = TestEnv.register("Bo")[0], email = TestEnv.newEmail(), id = TestEnv.newId();
        LauncherActivity a = signUpScreen();
        type(a, R.id.et_username_register, "Ann Lee");
        type(a, R.id.et_email_register, taken);
        type(a, R.id.et_password_register, PASSWORD);
        type(a, R.id.reg_mobile, "9876543210");
        type(a, R.id.et_messengerid_register, id);
        shadowOf(a).clickMenuItem(R.id.done);
        TestEnv.waitFor(() -> a.getString(R.string.email_registered).equals(dialogMessage()), 15000);

        type(a, R.id.et_email_register, email);
        shadowOf(a).clickMenuItem(R.id.done);
        awaitStarted(a, MainTabsActivity.class);
        assertTrue(CashewnutActivity.passwordValid);
        assertEquals(id, AccountMapper.getInstance().getAccount().cashewnutId);
        assertEquals(email, UserAccount.loadUser().email);
    }

    @Test
    public void unlockWithoutAccountCreatesACashewId() throws Exception {
        String[] user = TestEnv.register("Ann Lee");
        String newId = TestEnv.newId();
        UserAccount.saveUser(new UserProfile("Ann Lee", PASSWORD, user[0], user[0], user[2], "91", "IN", user[0]));
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestEnv.waitFor(() -> screen(a) instanceof LoginFragment, 5000);
        type(a, R.id.et_password, PASSWORD);
        a.findViewById(R.id.btn_login).performClick();
        TestEnv.waitFor(() -> screen(a) instanceof AddAccountFragment, 15000);
        assertEquals(1, ((ListView) a.findViewById(R.id.listview)).getAdapter().getCount());
        a.findViewById(R.id.create_new_id).performClick();
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.newid)).setText(newId);
        create.findViewById(R.id.dialogButtonOK).performClick();
        awaitStarted(a, MainTabsActivity.class);
        assertEquals(newId, AccountMapper.getInstance().getAccount().cashewnutId);
    }

    @Test
    public void signInWithoutCashewIdAsksForOne() throws Exception {
        TestEnv.waitForServer();
        String email = TestEnv.newEmail(), id = TestEnv.newId();
        assertEquals(0, AccountHandler.registerUser("Ann Lee", PASSWORD, "IN", "9812345678", email, "", ""));
        LauncherActivity a = signInScreen();
        type(a, R.id.et_username, email);
        type(a, R.id.et_password, PASSWORD);
        a.findViewById(R.id.btn_login).performClick();
        TestEnv.waitFor(() -> screen(a) instanceof SignUpCashewIdFragment, 15000);
        type(a, R.id.et_messengerid_register, id);
        shadowOf(a).clickMenuItem(R.id.done);
        awaitStarted(a, MainTabsActivity.class);
        assertTrue(CashewnutActivity.passwordValid);
        assertEquals(id, AccountMapper.getInstance().getAccount().cashewnutId);
    }

    @Test
    public void remoteWipeSignsThePhoneOutAndItsNextSignInSaysSo() throws Exception {
        String[] user = TestEnv.signUp("Ann Lee");
        // the user's other phone wipes this one from its device list
        assertEquals(0, AccountHandler.wipeOutDevice(user[0], AccountHandler.getDeviceId()).getInt("status"));
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        awaitStarted(main, LauncherActivity.class);
        assertNull(AccountMapper.getInstance().getAccount().cashewnutId);
        assertEquals("", UserAccount.loadUser().record);

        LauncherActivity a = signInScreen();
        type(a, R.id.et_username, user[0]);
        type(a, R.id.et_password, PASSWORD);
        a.findViewById(R.id.btn_login).performClick();
        TestEnv.waitFor(() -> a.getString(R.string.remote_wipe_applied).equals(dialogMessage()), 15000);
    }

    @Test
    public void countryPickerFillsSignUpForm() throws Exception {
        LauncherActivity a = signUpScreen();
        a.findViewById(R.id.country_code).performClick();
        TestEnv.waitFor(() -> screen(a) instanceof CountrySearchFragment, 5000);
        type(a, R.id.search, "fran");
        ListView list = (ListView) a.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        TestEnv.waitFor(() -> screen(a) instanceof SignUpFragment && a.findViewById(R.id.country_text) != null, 5000);
        assertEquals("33", TestEnv.text(a, R.id.country_text));
        assertEquals("FR + 33", TestEnv.text(a, R.id.country_code));
    }

    @Test
    public void forgotPasswordSetsANewPassword() throws Exception {
        File mailDir = Files.createTempDirectory("mail").toFile();
        System.setProperty("stubserver.mailDir", mailDir.getPath());
        StubServer server = startServer();
        try {
            String email = TestEnv.register("Ann Lee")[0];
            LauncherActivity a = signInScreen();
            a.findViewById(R.id.forgot_password).performClick();
            TestEnv.waitFor(() -> screen(a) instanceof EnterUsernameFragment, 5000);
            type(a, R.id.passwordUsername, email);
            shadowOf(a).clickMenuItem(R.id.done);
            TestEnv.waitFor(() -> screen(a) instanceof EnterKeyFragment, 15000);
            type(a, R.id.key_value, mailedKey(mailDir, email));
            shadowOf(a).clickMenuItem(R.id.done);
            TestEnv.waitFor(() -> screen(a) instanceof EnterPasswordFragment, 15000);
            type(a, R.id.enter_new_password, "newpass99");
            type(a, R.id.et_password_register, "newpass99");
            shadowOf(a).clickMenuItem(R.id.done);
            TestEnv.waitFor(() -> screen(a) instanceof SigninFragment, 15000);
            assertEquals(0, AccountHandler.authenticate(email, "newpass99"));
        } finally {
            stopServer(server);
        }
    }

    @Test
    public void recoveryLinkWithExpiredKeyIsRefused() throws Exception {
        File mailDir = Files.createTempDirectory("mail").toFile();
        System.setProperty("stubserver.mailDir", mailDir.getPath());
        System.setProperty("stubserver.recoveryKeySeconds", "1");
        StubServer server = startServer();
        System.clearProperty("stubserver.recoveryKeySeconds");
        try {
            String email = TestEnv.register("Ann Lee")[0];
            new net.torrevex.partner.assam.network.HttpRequestSender().get(AppConstants.userBaseUrl + "/user/" + email + "/account/recovery");
            String key = mailedKey(mailDir, email);
            Thread.sleep(1500);
            Intent bare = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.userBaseUrl + "/user/recover"));
            LauncherActivity noQuery = Robolectric.buildActivity(LauncherActivity.class, bare).setup().get();
            assertEquals(noQuery.getString(R.string.please_click_on_correct_link), ShadowToast.getTextOfLatestToast());
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.userBaseUrl + "/user/recover?username=" + email + "&key=" + key));
            LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class, link).setup().get();
            TestEnv.waitFor(() -> screen(a) instanceof EnterKeyFragment, 5000);
            assertEquals(key, TestEnv.text(a, R.id.key_value));
            shadowOf(a).clickMenuItem(R.id.done);
            TestEnv.waitFor(() -> a.getString(R.string.key_expired).equals(ShadowToast.getTextOfLatestToast()), 15000);
        } finally {
            stopServer(server);
        }
    }

    @Test
    public void unlockRefusesWrongPasswordThenRemembersAndOpensMainScreen() throws Exception {
        String email = storedUser(PASSWORD);
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestEnv.waitFor(() -> screen(a) instanceof LoginFragment, 5000);
        type(a, R.id.et_password, "wrong99");
        a.findViewById(R.id.btn_login).performClick();
        TestEnv.waitFor(() -> a.getString(R.string.login_incorrect_password).equals(ShadowToast.getTextOfLatestToast()), 15000);

        a.findViewById(R.id.remember_password).performClick();
        type(a, R.id.et_password, PASSWORD);
        a.findViewById(R.id.btn_login).performClick();
        awaitStarted(a, MainTabsActivity.class);
        assertEquals(1, SettingsStore.loadSettings().rememberMe);
        assertTrue(CashewnutActivity.passwordValid);

        // The lock screen shown over a locked screen just returns to it.
        Intent relock = new Intent(a, LauncherActivity.class).putExtra(Intent.EXTRA_INTENT, new Intent());
        LauncherActivity b = Robolectric.buildActivity(LauncherActivity.class, relock).setup().get();
        TestEnv.waitFor(() -> screen(b) instanceof LoginFragment, 5000);
        type(b, R.id.et_password, PASSWORD);
        b.findViewById(R.id.btn_login).performClick();
        assertTrue(b.isFinishing());
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void passwordDialogsVerifyAndActivate() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        String email = storedUser("oldpass1");
        RuntimeEnvironment.getApplication().getSharedPreferences("ActivatePreferences", 0).edit().putBoolean("ISACTIVATE", true).commit();
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        Dialog activate = ShadowDialog.getLatestDialog();
        ((EditText) activate.findViewById(R.id.et_password)).setText("oldpass1");
        activate.findViewById(R.id.dialogButtonActivate).performClick();
        SharedPreferences prefs = main.getSharedPreferences("ActivatePreferences", 0);
        TestEnv.waitFor(() -> !prefs.getBoolean("ISACTIVATE", true) && !activate.isShowing(), 15000);

        main.showPasswordDialog();
        Dialog verify = ShadowDialog.getLatestDialog();
        ((EditText) verify.findViewById(R.id.password)).setText(PASSWORD);
        verify.findViewById(R.id.dialogButtonOK).performClick();
        TestEnv.waitFor(() -> CashewnutActivity.passwordValid, 15000);
        assertEquals(PASSWORD, UserAccount.loadUser().password);
        assertEquals(email, UserAccount.loadUser().record);
    }

    @Test
    public void inactivityLocksTheApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        storedUser(PASSWORD);
        Settings2 settings = new Settings2();
        settings.hibernationTime = 1;
        settings.rememberMe = -1;
        settings.language = "English";
        SettingsStore.saveSettings(settings);
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        CashewnutActivity.lastUserInteractionTime = System.currentTimeMillis() - 120000;
        Intent lock = awaitStarted(main, LauncherActivity.class);
        assertTrue(lock.hasExtra(Intent.EXTRA_INTENT));
    }

    // ---------------------------------------------------------------- helpers

    /** A user known to the server (password PASSWORD) and stored on the device with the given password and an account. */
    static String storedUser(String storedPassword) throws Exception {
        String[] user = TestEnv.register("Ann Lee");
        UserAccount.saveUser(new UserProfile("Ann Lee", storedPassword, user[0], user[0], user[2], "91", "IN", user[0]));
        assertTrue(AccountHandler.registerDevice(user[0]));
        Record account = new Record();
        account.cashewnutId = user[1];
        AccountMapper.getInstance().insertAccount(account);
        return user[0];
    }

    static LauncherActivity signInScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        a.findViewById(R.id.btn_get_started).performClick();
        TestEnv.waitFor(() -> screen(a) instanceof SigninFragment, 5000);
        return a;
    }

    static LauncherActivity signUpScreen() throws Exception {
        LauncherActivity a = signInScreen();
        a.findViewById(R.id.get_torrevex_id).performClick();
        TestEnv.waitFor(() -> screen(a) instanceof SignUpFragment, 5000);
        return a;
    }

    static Fragment screen(LauncherActivity a) {
        return a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static Intent awaitStarted(android.app.Activity a, Class<?> type) throws Exception {
        final Intent[] started = new Intent[1];
        TestEnv.waitFor(() -> {
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null && type.getName().equals(next.getComponent().getClassName())) started[0] = next;
            return started[0] != null;
        }, 20000);
        return started[0];
    }

    static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The message of the dialog shown last, unless that is a progress dialog. */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || d instanceof ProgressDialog || !d.isShowing()) return null;
        TextView message = (TextView) d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    static String mailedKey(File mailDir, String email) throws Exception {
        File mail = new File(mailDir, email.toLowerCase() + ".txt");
        TestEnv.waitFor(mail::exists, 10000);
        Matcher m = Pattern.compile("key=([^&\\s]+)").matcher(new String(Files.readAllBytes(mail.toPath()), "UTF-8"));
        assertTrue(m.find());
        return m.group(1);
    }

    static String savedBaseUrl;

    /** A second, HTTP-only stub server in this process, so the test controls its mail folder and key lifetime. */
    static StubServer startServer() throws Exception {
        StubServer server = new StubServer(0, false);
        server.start();
        savedBaseUrl = AppConstants.userBaseUrl;
        AppConstants.userBaseUrl = "http://127.0.0.1:" + server.getPort();
        return server;
    }

    static void stopServer(StubServer server) {
        AppConstants.userBaseUrl = savedBaseUrl;
        server.stop();
    }
}
