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
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.account.ChatsFragment;
import net.torrevex.partner.assam.account.ContactsFragment;
import net.torrevex.partner.assam.account.GroupFragment;
import net.torrevex.partner.assam.model.Record;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.ProfileApi;
import net.torrevex.partner.assam.util.BitmapUtil;
import net.torrevex.partner.assam.util.ContactPhotos;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.NotificationCenter;
import net.torrevex.partner.assam.util.PermissionDialogListener;
import net.torrevex.partner.assam.util.PermissionHelper;
import net.torrevex.partner.assam.util.StorageUtils;

public class MainTabsActivity extends CashewnutActivity implements NavigationView.OnNavigationItemSelectedListener, NotificationCenter.Observer {
    private static String TAG = MainTabsActivity.class.getSimpleName();
    TextView nameText;
    TextView subtitleText;
    ImageView avatarImage;
    LinearLayout headerLayout;
    boolean activated = false;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private UserProfile currentUser;
    private Record account;

    private Point screenSize = new Point();
    TelephonyManager telephonyManager;
    String deviceId;

    /**
     * Builds the round drawer avatar from the saved profile picture, or from the user's initial
     * when no picture is found. Any failure is logged and returns whatever bitmap was built so
     * far, possibly null.
     */
    private Bitmap createAvatarBitmap(String avatarName){
        Bitmap bitmap = null;
        String filePath = StorageUtils.ensureDirectory(AppConstants.profilePicsFolder) + avatarName + ".jpg";
        try{
            File fileobj = new File(filePath);
            if(filePath != null && !filePath.equals("") && fileobj.exists()) {
                // A cached bitmap for this name wins over decoding the file again; the file only
                // has to exist for the cache to be consulted.
                bitmap = CashewnutApplication.getCachedBitmap(avatarName);
                if (bitmap == null) {
                    Bitmap photo = BitmapFactory.decodeFile(filePath);
                    // The decoded photo is cut to a 100 by 100 thumbnail before rounding, matching
                    // the size of the generated fallback.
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
                // Takes the first character of the name, so an empty name throws here and is
                // caught below, leaving the avatar null.
                String initials = currentUser.name.substring(0, 1).toUpperCase();
                bitmap = BitmapUtil.drawableToBitmap(com.a.a.a_2.a().b(initials, Color.GRAY), 100, 100);
            }
        }
        catch (Exception e){
            DebugLog.log(TAG + e.getMessage());
        }
        return bitmap;
    }

    /**
     * Looks for the heartbeat service by its class name string, so renaming that class would make
     * this always report not running and start another service.
     */
    private boolean isHeartBeatServiceRunning() {
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("net.torrevex.partner.assam.connection.amqp.CashewHeartBeat".equals(service.service.getClassName())){
                isRunning = true;
            }
        }
        return isRunning;
    }

    @Override
    public void onEvent(int notificationId, Object... args) {
        if (notificationId == NotificationCenter.uiUpdate) {
            runOnUiThread(new UiUpdateRunnable(this));
        } else if (notificationId == NotificationCenter.networkStateChanged) {
            // Snackbars are shown only while this activity is the one in front; other screens
            // ignore the network change here.
            if (getCurrentActivity().getClass().equals(MainTabsActivity.class)) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                // The payload is checked with instanceof so a missing or differently typed first
                // argument does nothing rather than throwing a cast error.
                if (args[0] instanceof Boolean) {
                    if ((Boolean) args[0])
                        CashewnutActivity.showSnackbar(getString(R.string.network_snack_connected), drawer);
                    else
                        CashewnutActivity.showSnackbar(getString(R.string.network_snack_disconnected), drawer);
                }
            }
        }
        else if (notificationId == NotificationCenter.profileNameChanged) {
            // Both the new name and an already loaded user are required; the avatar is rebuilt
            // because the fallback picture is drawn from the first letter of the name.
            if (args[0] instanceof String && currentUser != null) {
                nameText.setText((String) args[0]);
                avatarImage.setImageBitmap(createAvatarBitmap(account.label));
            }
        }
        else if (notificationId == NotificationCenter.activityUpdate){
            postToUiThread();
        }
        else if (notificationId == NotificationCenter.backgroundTask){
            if (CashewnutApplication.isOnline())
                new Thread(new BackgroundTaskRunnable(this)).start();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.searchcontact) {
            startActivityForResult(new Intent(this, SingleContactSearch.class), 107);
        } else if (item.getItemId() == R.id.settings) {
            startActivityForResult(new Intent(this, MainSettingsActivity.class), 105);
        } else if (item.getItemId() == R.id.aboutus) {
            startActivityForResult(new Intent(this, AboutUs.class), 106);
        } else if (item.getItemId() == R.id.logout) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.signout_popup_msg);
            builder.setCancelable(true).setPositiveButton(R.string.signout_confirm, new SignOutConfirmListener(this));
            builder.setNegativeButton(R.string.signout_cancel, null);
            builder.show();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.c();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to every attached fragment, because the tab fragments start
        // activities through this activity and would otherwise never see the result.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    boolean backPressedOnce = false;

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the back press first: it is closed and the exit counter is not
        // touched.
        if (drawer.d()) {
            drawer.c();
        } else if (backPressedOnce) {
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            CashewnutActivity.showSnackbar(getString(R.string.tap_back_to_exit), drawer);

            // The flag is cleared by BackPressTimeout after 4000 ms, so a second back press must
            // come within 4 seconds of the first to leave the activity; later presses start the
            // cycle again.
            new Handler().postDelayed(new BackPressTimeout(this), 4000);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Display display = getWindowManager().getDefaultDisplay();
        // Before API 13 Display.getSize does not exist, so the older width and height getters are
        // used.
        if (android.os.Build.VERSION.SDK_INT < 13) {
            screenSize.set(display.getWidth(), display.getHeight());
        } else {
            display.getSize(screenSize);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        CashewnutApplication.locked = true;

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new ChatsFragment());
        adapter.addFragment(new GroupFragment());
        adapter.addFragment(new ContactsFragment());
        viewPager.setAdapter(adapter);
        // A limit of 3 keeps all three tabs alive, so switching tabs never rebuilds a fragment.
        viewPager.setOffscreenPageLimit(3);
        viewPager.a(new TabPageChangeListener(this));

        // Called first so the account singleton exists before the current user is read from it.
        UserAccount.getInstance();
        currentUser = UserAccount.getCurrentUser();
        account = AccountMapper.getInstance().getAccount();

        tabLayout = (TabLayout) findViewById(R.id.tabs);

        boolean permissionOK = true;
        // Runtime permissions apply only above Lollipop MR1, that is Android 6.0 and later; older
        // versions grant them at install.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            PermissionHelper permission = new PermissionHelper(MainTabsActivity.this, MainTabsActivity.this);

            boolean hasPhonePermission = true;

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                hasPhonePermission = permission.hasPermission(Manifest.permission.READ_PHONE_STATE);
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
                // Without phone state permission the device id is not read on this launch, even if
                // the dialog later grants it.
                permissionOK = false;
            } // not has permission
        }

        if(permissionOK) {
            telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        }

        // Tab icons are set by position after the pager is attached, so their order must match the
        // order the fragments were added: chats, groups, contacts.
        tabLayout.setupWithViewPager(viewPager);
        int[] tabIcons = {
                R.drawable.ic_action_message,
                R.drawable.ic_people_white_24dp,
                R.drawable.ic_contacts_black_24dp
        };
        tabLayout.a(0).a(tabIcons[0]);
        tabLayout.a(1).a(tabIcons[1]);
        tabLayout.a(2).a(tabIcons[2]);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The drawer header is reached as the first child of the navigation view's internal list;
        // the header views below are all looked up inside it.
        View hView =  navigationView.c.b.getChildAt(0);
        headerLayout = (LinearLayout) hView.findViewById(R.id.mainLayout);
        nameText = (TextView) hView.findViewById(R.id.nameTextView);
        subtitleText = (TextView) hView.findViewById(R.id.textView);
        avatarImage = (ImageView) hView.findViewById(R.id.imageView);

        // The avatar is looked up by the account label, while the fallback initial comes from the
        // current user's name.
        avatarImage.setImageBitmap(createAvatarBitmap(account.label));
        headerLayout.setOnClickListener(new HeaderClickListener(this));
        nameText.setText(currentUser.name);
        subtitleText.setText(account.label);

        // Loading list data is allowed to fail without stopping startup; the error is only logged.
        try{
            ListDataManager.getInstance();
            ListDataManager.initialize();
            ListDataManager.getInstance().loadData();
            ListDataManager.getInstance().refreshData();
        }
        catch (Exception e){
            DebugLog.log(TAG + e.getMessage());
        }

        // The profile sync and the pending activation dialog are both skipped when offline; the
        // activation flag stays in preferences for a later launch.
        boolean isNetOnline = CashewnutApplication.isOnline();
        if (isNetOnline) {
            ProfileApi api = ProfileApi.getInstance();
            api.syncProfile();
            try {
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

        // The service is started only when the heartbeat is not already running, so repeated
        // launches do not start it twice.
        try {
            if (!isHeartBeatServiceRunning()) {
                Intent service = new Intent(CashewnutApplication.appContext, CashewService.class);
                CashewnutApplication.appContext.startService(service);
            }
        }
        catch (Exception e){
            DebugLog.log(TAG + e.getMessage());
        }


        // Observers are registered last, after the header views exist, since the profile name
        // handler writes to nameText and avatarImage.
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.profileNameChanged);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.networkStateChanged);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.uiUpdate);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.activityUpdate);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.backgroundTask);
        CashewnutApplication.applySavedLanguage();

        try {
            long availableSpace = BitmapUtil.getAvailableSpace();
            // The threshold is compared directly with whatever unit getAvailableSpace returns; a
            // failure here only logs and never blocks startup.
            long minSpace = 20L;
            if (availableSpace < minSpace) {
                CashewnutApplication.showLongToast(appContext, "Storage space running out. Some functions may not work.");
            }
        }
        catch (Exception e){
            DebugLog.log(TAG + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this activity as the current instance each time it comes to the front.
        CashewnutActivity.instance = this;
    }
}
