/*
 * Main screen after sign-in. It has a toolbar with a navigation drawer and a three-page swiping
 * pager for chats, groups and contacts, whose tabs follow the pager. onCreate builds the pages and
 * loads the stored user and account. It then fills the drawer header with the name, ID and a round
 * avatar, asks for phone-state and related permissions on newer Android, loads list data, syncs
 * the profile when online, starts the background service if it is not found running, and last
 * registers for five event-bus events. onEvent reacts to those events by updating the header,
 * showing network snackbars, or handing work to runnables, and drawer items open other screens
 * whose results are passed to every attached fragment.
 */
package net.torrevex.partner.assam.activities;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.list.ListDataManager;
import net.torrevex.partner.assam.connection.amqp.CashewService;
import net.torrevex.partner.assam.contacts.ui.SingleContactSearch;
import net.torrevex.partner.assam.store.SettingsStore;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.account.ChatsFragment;
import net.torrevex.partner.assam.account.ContactsFragment;
import net.torrevex.partner.assam.account.GroupFragment;
import net.torrevex.partner.assam.model.Record;
import net.torrevex.partner.assam.model.Settings2;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.ProfileApi;
import net.torrevex.partner.assam.util.BitmapUtil;
import net.torrevex.partner.assam.util.ContactPhotos;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.EventBus;
import net.torrevex.partner.assam.util.PermissionDialogListener;
import net.torrevex.partner.assam.util.PermissionHelper;
import net.torrevex.partner.assam.util.StorageUtils;

public class MainTabsActivity extends CashewnutActivity implements NavigationView.OnNavigationItemSelectedListener, EventBus.EventListener {
    /**
     * Prefix for log lines; each catch block logs TAG followed directly by the exception message,
     * with no separator.
     */
    private static String TAG = MainTabsActivity.class.getSimpleName();
    TextView nameText;
    TextView subtitleText;
    ImageView avatarImage;
    LinearLayout headerLayout;
    /**
     * Set from the ISACTIVATE preference in onCreate, and only when the network is up; otherwise
     * it stays false.
     */
    boolean activated = false;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private UserProfile currentUser;
    private Record account;

    /**
     * Filled in onCreate with the display size in pixels, using the older width and height getters
     * below API 13.
     */
    private Point screenSize = new Point();
    TelephonyManager telephonyManager;
    /**
     * Read only when the phone-state permission is already held during onCreate; otherwise it
     * stays null for this instance.
     */
    String deviceId;

    /**
     * Builds the drawer avatar from the profile pictures folder plus avatarName plus ".jpg". A
     * cached bitmap under that name wins; otherwise the file is decoded, cropped to a 100x100
     * centre thumbnail and made round, and this decoded picture is not put into the cache here.
     * With no file, a round grey picture with the first letter of the user name is drawn instead.
     * Any exception is logged and the bitmap set by then is returned, possibly null.
     */
    private Bitmap createAvatarBitmap(String avatarName){
        Bitmap bitmap = null;
        String filePath = StorageUtils.ensureDirectory(AppConstants.profilePicsFolder) + avatarName + ".jpg";
        try{
            File fileobj = new File(filePath);
            // The cache is consulted only when the file exists, so a cached avatar whose file has
            // gone is not used.
            if(filePath != null && !filePath.equals("") && fileobj.exists()) {
                bitmap = CashewnutApplication.getCachedBitmap(avatarName);
                if (bitmap == null) {
                    Bitmap photo = BitmapFactory.decodeFile(filePath);
                    photo = ThumbnailUtils.extractThumbnail(photo, 100, 100);
                    photo = new ContactPhotos().toCircle(photo);
                    bitmap = photo;
                }
            }
            else{
                bitmap = null;
            }
            // Fall back to a generated picture with the user's initial
            if(bitmap == null) {
                // Example: a username starting with "k" gives "K". An empty username makes
                // substring throw, as does a null currentUser; both end in the catch, and the
                // method returns null.
                String initials = currentUser.username.substring(0, 1).toUpperCase();
                bitmap = BitmapUtil.drawableToBitmap(com.amulyakhare.textdrawable.TextDrawable.builder().buildRound(initials, Color.GRAY), 100, 100);
            }
        }
        catch (Exception e){
            DebugLog.log(TAG + e.getMessage());
        }
        return bitmap;
    }

    /**
     * Looks for the background service by its class name string, so renaming that class would make
     * this always report not running and start another service.
     */
    private boolean isHeartBeatServiceRunning() {
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list; the loop does not stop at a match, and the
        // result is true if any entry has that class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("net.torrevex.partner.assam.connection.amqp.CashewService".equals(service.service.getClassName())){
                isRunning = true;
            }
        }
        return isRunning;
    }

    @Override
    public void onEvent(int notificationId, Object... args) {
        // Dispatches on the event id; ids other than the five registered in onCreate fall through
        // with no effect.
        if (notificationId == EventBus.UI_UPDATE) {
            runOnUiThread(new FinishActivityRunnable(this));
        } else if (notificationId == EventBus.IS_NETWORK_ACTIVE) {
            // The snackbar shows only while this activity is the current one. A first argument
            // that is not a Boolean shows nothing, but the event must carry at least one argument.
            if (getCurrentActivity().getClass().equals(MainTabsActivity.class)) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (args[0] instanceof Boolean) {
                    if ((Boolean) args[0])
                        CashewnutActivity.showSnackbar(getString(R.string.network_snack_connected), drawer);
                    else
                        CashewnutActivity.showSnackbar(getString(R.string.network_snack_disconnected), drawer);
                }
            }
        }
        else if (notificationId == EventBus.PROFILE_UPDATED) {
            // The first argument is taken as the new display name; the avatar is rebuilt from the
            // account ID, not from that name. Nothing changes before a user has been loaded.
            if (args[0] instanceof String && currentUser != null) {
                nameText.setText((String) args[0]);
                avatarImage.setImageBitmap(createAvatarBitmap(account.cashewnutId));
            }
        }
        else if (notificationId == EventBus.ACTIVITY_UPDATE){
            logoutOnUiThread();
        }
        else if (notificationId == EventBus.BACKGROUND_TASK){
            // Runs only when connected; the disconnect work goes on a fresh thread rather than the
            // one delivering the event.
            if (CashewnutApplication.isNetworkConnected())
                new Thread(new DisconnectRunnable(this)).start();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Request codes 107, 105 and 106 come back through onActivityResult, which hands them on
        // to the fragments.
        if (item.getItemId() == R.id.searchcontact) {
            startActivityForResult(new Intent(this, SingleContactSearch.class), 107);
        } else if (item.getItemId() == R.id.settings) {
            startActivityForResult(new Intent(this, MainSettingsActivity.class), 105);
        } else if (item.getItemId() == R.id.aboutus) {
            startActivityForResult(new Intent(this, AboutUs.class), 106);
        } else if (item.getItemId() == R.id.logout) {
            // Sign-out happens only through the positive button. Cancel has no listener and just
            // dismisses, as does tapping outside, since the dialog is cancelable.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.signout_popup_msg);
            builder.setCancelable(true).setPositiveButton(R.string.signout_confirm, new LogoutClickListener(this));
            builder.setNegativeButton(R.string.signout_cancel, null);
            builder.show();
        }
        // The drawer closes for every item, sign-out included, and returning true marks the item
        // as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawers();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for requests the activity itself started, such as the drawer's 105 to 107, reach
        // each attached fragment this way; each fragment must check requestCode itself.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * True between a first back press and its timeout; while true, the next back press leaves the
     * activity.
     */
    boolean backPressedOnce = false;

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the press, and that press does not count toward the two-press exit.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
        } else if (backPressedOnce) {
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            CashewnutActivity.showSnackbar(getString(R.string.tap_back_to_exit), drawer);

            // The flag is cleared by ResetFlagRunnable after 4000 ms, so a second back press must
            // come within 4 seconds of the first to leave the activity; later presses start the
            // cycle again.
            new Handler().postDelayed(new ResetFlagRunnable(this), 4000);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Display display = getWindowManager().getDefaultDisplay();
        if (android.os.Build.VERSION.SDK_INT < 13) {
            screenSize.set(display.getWidth(), display.getHeight());
        } else {
            display.getSize(screenSize);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        CashewnutApplication.locked = true;

        // Page order here fixes the tab positions: 0 chats, 1 groups, 2 contacts. The icon array
        // below must match that order.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new ChatsFragment());
        adapter.addFragment(new GroupFragment());
        adapter.addFragment(new ContactsFragment());
        viewPager.setAdapter(adapter);
        // A limit of 3 keeps all three pages alive while swiping, since each page has at most two
        // others.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new TabTitleChangeListener(this));

        // currentUser and account must be loaded before the header below reads username and
        // cashewnutId. A null from either would throw there, outside any try.
        UserAccount.getInstance();
        currentUser = UserAccount.loadUser();
        account = AccountMapper.getInstance().getAccount();

        tabLayout = (TabLayout) findViewById(R.id.tabs);

        boolean permissionOK = true;
        // Runtime permissions exist only from API 23, above LOLLIPOP_MR1. On older versions
        // permissionOK stays true and the device ID is read directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            PermissionHelper permission = new PermissionHelper(MainTabsActivity.this, MainTabsActivity.this);

            boolean hasPhonePermission = true;

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                hasPhonePermission = permission.hasPermission(Manifest.permission.READ_PHONE_STATE);
            // Only a missing phone-state permission starts the request; storage and contacts join
            // the same request but are not checked on their own. permissionOK becomes false, so
            // the device ID is not read during this creation even if the user grants access later.
            if (!hasPhonePermission) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    new ArrayList<String>();
                    List<String> listPermission = new ArrayList<>();
                    boolean noGrantedPermission = false;
                    if (!permission.addPermission(listPermission, Manifest.permission.READ_PHONE_STATE, true)) {
                        noGrantedPermission = true;
                    }
                    if (!permission.addPermission(listPermission, Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                        noGrantedPermission = true;
                    }
                    if (!permission.addPermission(listPermission, Manifest.permission.READ_CONTACTS, false)) {
                        noGrantedPermission = true;
                    }

                    if (noGrantedPermission) {
                        String customText = CashewnutApplication.application.getResources().getString(R.string.permissions_str);

                        if (listPermission.size() > 0) {
                            // Show permission rationale
                            if (noGrantedPermission) {
                                // Touching outside cannot dismiss this dialog. OK hands the
                                // collected permission list to PermissionDialogListener, and
                                // Cancel just closes it.
                                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(permission.activity).setMessage(customText)
                                        .setPositiveButton("OK", new PermissionDialogListener(permission, listPermission)).setNegativeButton("Cancel", null).create();
                                alertDialog.setCanceledOnTouchOutside(false);
                                alertDialog.show();
                            }
                            // Ask for permission
                            else {
                                ActivityCompat.requestPermissions(permission.activity, listPermission.toArray(new String[listPermission.size()]), permission.requestCode);
                            }
                        }
                    }
                }
                permissionOK = false;
            } // not has permission
        }

        if(permissionOK) {
            telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        }

        // setupWithViewPager creates one tab per adapter page, so getTabAt(0) to getTabAt(2)
        // return tabs only because three fragments were added. Icons must be set after this call.
        tabLayout.setupWithViewPager(viewPager);
        int[] tabIcons = {
                R.drawable.ic_action_message,
                R.drawable.ic_people_white_24dp,
                R.drawable.ic_contacts_black_24dp
        };
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
        tabLayout.getTabAt(2).setIcon(tabIcons[2]);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Makes the toolbar's drawer icon match the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The drawer header is the navigation view's first header view; the header views below
        // are all looked up inside it.
        View hView =  navigationView.getHeaderView(0);
        headerLayout = (LinearLayout) hView.findViewById(R.id.mainLayout);
        nameText = (TextView) hView.findViewById(R.id.nameTextView);
        subtitleText = (TextView) hView.findViewById(R.id.textView);
        avatarImage = (ImageView) hView.findViewById(R.id.imageView);

        // The avatar is looked up by the account Cashew ID, while the fallback initial comes from the
        // current user's name.
        avatarImage.setImageBitmap(createAvatarBitmap(account.cashewnutId));
        headerLayout.setOnClickListener(new OpenReportClickListener(this));
        nameText.setText(currentUser.username);
        subtitleText.setText(account.cashewnutId);

        // Failures while setting up list data are logged and do not stop the rest of onCreate.
        try{
            ListDataManager.getInstance();
            ListDataManager.initialize();
            ListDataManager.getInstance().loadData();
            ListDataManager.getInstance().refreshData();
        }
        catch (Exception e){
            DebugLog.log(TAG + e.getMessage());
        }

        boolean isNetOnline = CashewnutApplication.isNetworkConnected();
        if (isNetOnline) {
            ProfileApi api = ProfileApi.getInstance();
            api.syncProfile();
            try {
                // When these preferences were never written, the flag defaults to false and the
                // comment to an empty string. They are read only when online.
                SharedPreferences prefs = appContext.getSharedPreferences("ActivatePreferences", Context.MODE_PRIVATE);
                activated = prefs.getBoolean("ISACTIVATE", false);
                String comment = prefs.getString("ACTIVATE_COMMENT", "");
                if (activated) {
                    showActivateDialog(appContext, comment);
                }
            } catch (Exception e) {
                DebugLog.log(TAG + e.getMessage());
            }
        }

        try {
            // The service is started only when it is not found running. If the check throws, the
            // error is logged and no service is started.
            if (!isHeartBeatServiceRunning()) {
                Intent service = new Intent(CashewnutApplication.appContext, CashewService.class);
                CashewnutApplication.appContext.startService(service);
            }
        }
        catch (Exception e){
            DebugLog.log(TAG + e.getMessage());
        }


        // Registration comes last, after the header views are assigned, because PROFILE_UPDATED
        // handling writes to nameText and avatarImage.
        EventBus.getInstance().register(this, EventBus.PROFILE_UPDATED);
        EventBus.getInstance().register(this, EventBus.IS_NETWORK_ACTIVE);
        EventBus.getInstance().register(this, EventBus.UI_UPDATE);
        EventBus.getInstance().register(this, EventBus.ACTIVITY_UPDATE);
        EventBus.getInstance().register(this, EventBus.BACKGROUND_TASK);
        CashewnutApplication.applySavedLanguage();

        try {
            long availableSpace = BitmapUtil.getAvailableSpace();
            long minSpace = 20L;
            // A value below 20 from getAvailableSpace shows a long toast and blocks nothing; any
            // error while checking is only logged.
            if (availableSpace < minSpace) {
                CashewnutApplication.showLongToast(appContext, "Storage space running out. Some functions may not work.");
            }
        }
        catch (Exception e){
            DebugLog.log(TAG + e.getMessage());
        }
    }

    /**
     * Ends the signed-in session on sign-out: "remember password" is switched off and the password
     * counts as unchecked again, so the launcher shows the password lock.
     */
    public static void clearUserSession() {
        Settings2 settings = SettingsStore.loadSettings();
        // When no settings are stored, only the password flag is cleared.
        if (settings != null) {
            settings.rememberMe = -1;
            SettingsStore.saveSettings(settings);
        }
        passwordValid = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reassigned on every resume, so the shared static field points at this instance while it
        // is in front.
        CashewnutActivity.instance = this;
        // Opens the AMQP session (cmd-1 login, response queue consumer) when the main screen shows.
        startBackgroundSync();
    }
}
