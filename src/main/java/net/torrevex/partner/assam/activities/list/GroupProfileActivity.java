/*
 * Shows one group's profile: its icon, name and member list, plus the admin actions on members and
 * the icon picker. onCreate reads the group id from the intent, loads the stored Listing, may run
 * a refresh request, fills in missing admins and features arrays, renders through
 * GroupProfileUpdater and registers for GROUP_UPDATED events. Member actions chosen from the
 * context menu run as tasks on the UI thread and show a loading indicator. onEvent hides it when
 * the updated group for this id arrives and is redrawn. Which actions appear depends on the role
 * flags, the group's status label and shared statics such as currentUserId. A picked gallery image
 * or camera photo is rotated upright, re-encoded and reloaded as the circular icon.
 */
package net.torrevex.partner.assam.activities.list;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.GroupCreateActivity;
import net.torrevex.partner.assam.adapter.GroupProfileAdapter;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.util.BitmapUtil;
import net.torrevex.partner.assam.util.ContactPhotos;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.EventBus;
import net.torrevex.partner.assam.util.LoadingIndicator;
import net.torrevex.partner.assam.util.StorageUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupProfileActivity extends CashewnutActivity implements EventBus.EventListener {
    // Returns the position of the member with the given id, or -1 if it is not in the array.
    static int indexOfMember(org.json.JSONArray array, String cashewId) {
        for (int index = 0; index < array.length(); index++) {
            try {
                // Member entries come in two shapes: a bare id string, compared directly, or an
                // object whose "cashew_id" field is compared. An object without that field yields
                // null and never matches; cashewId itself must be non-null, since equals is called
                // on it.
                if (array.get(index) instanceof String) {
                    if (cashewId.equals(array.get(index))) {
                        return index;
                    }
                } else {
                    JSONObject contact = array.getJSONObject(index);
                    String id = contact.has("cashew_id") ? contact.getString("cashew_id") : null;
                    if (cashewId.equals(id)) {
                        return index;
                    }
                }
            } catch (JSONException e) {
                // A malformed entry is logged and skipped, so the scan goes on with the next index
                // instead of failing the whole lookup.
                DebugLog.log(LOG_TAG + e.getMessage());
            }
        }
        return -1;
    }

    // Clears a notch pattern along the left edge of the bitmap.
    private static Bitmap cutCorners(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Notch unit in pixels: the cleared strip is 20 wide and the kept pointer spans y 20 to
        // 60.
        int bitmapSize = 20;
        // Draws onto a fresh ARGB_8888 bitmap of the same size, so the input is left untouched and
        // cleared pixels become fully transparent in the returned copy.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        PorterDuffXfermode xfer = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        paint.setXfermode(xfer);
        Canvas c = new Canvas(output);
        c.drawBitmap(bitmap, 0, 0, null);
        // CLEAR mode zeroes every pixel a shape covers instead of painting it; first the 20 by 20
        // square in the top-left corner.
        c.drawRect(0, 0, bitmapSize, bitmapSize, paint);

        Point p1 = new Point(0, bitmapSize);
        Point p2 = new Point(bitmapSize, bitmapSize);
        Point p3 = new Point(0, 2 * bitmapSize);
        // Neither path calls moveTo, so each contour starts at the origin: path1 runs (0,0) to
        // (20,20) to (0,40) to (0,20) and back, clearing the triangle whose right corner is
        // (20,20).
        Path path1 = new Path();
        path1.setFillType(Path.FillType.EVEN_ODD);
        path1.lineTo(p2.x, p2.y);
        path1.lineTo(p3.x, p3.y);
        path1.lineTo(p1.x, p1.y);
        path1.close();
        c.drawPath(path1, paint);

        p1 = new Point(0, 2 * bitmapSize);
        p2 = new Point(0, 3 * bitmapSize);
        p3 = new Point(bitmapSize, 3 * bitmapSize);
        // path2 runs (0,0) to (0,60) to (20,60) to (0,40) and back; its edges along x=0 enclose
        // nothing, so it clears only the triangle (0,40), (0,60), (20,60).
        Path path2 = new Path();
        path2.setFillType(Path.FillType.EVEN_ODD);
        path2.lineTo(p2.x, p2.y);
        path2.lineTo(p3.x, p3.y);
        path2.lineTo(p1.x, p1.y);
        path2.close();
        c.drawPath(path2, paint);
        // Clearing the rest of the strip below y=60 leaves, inside the left 20 pixels, only a
        // left-pointing triangle with its tip at (0,40) and its base from (20,20) to (20,60). At
        // y=30, for example, x 0 to 10 is cleared and x 10 to 20 kept.
        c.drawRect(0, 3 * bitmapSize, bitmapSize, bitmap.getHeight(), paint);

        return output;
    }

    /**
     * Maps status codes to labels: 1 available, 2 busy, 3 unavailable. Every other code, including
     * 0 and negatives, falls to the available label, so an unknown code gives the same text as 1.
     */
    static String statusLabel(GroupProfileActivity activity, int status) {
        String string;
        switch (status) {
            case 1:
                string = activity.getString(R.string.group_available);
                break;
            case 2:
                string = activity.getString(R.string.group_busy);
                break;
            case 3:
                string = activity.getString(R.string.group_unavailable);
                break;
            default:
                string = activity.getString(R.string.group_available);
                break;
        }
        return string;
    }

    // Shows the group name; only admins of an available group can tap it.
    static void showGroupName(GroupProfileActivity activity, Listing group) {
        // Status holds label text, compared case-insensitively with the string resource; null or
        // empty counts as available. A group that is not available disables taps for everyone,
        // admin or not. Status and roles come from activity.group, while the title comes from the
        // group argument.
        if (activity.group.status != null && !activity.group.status.equalsIgnoreCase("")
                && !activity.group.status.equalsIgnoreCase(activity.getString(R.string.group_available))) {
            activity.nameView.setOnClickListener(null);
        } else if (!activity.isMainAdmin && !activity.isCoAdmin) {
            activity.nameView.setOnClickListener(null);
        } else {
            activity.nameView.setOnClickListener(new EditGroupNameClickListener(activity));
        }
        if (group.title != null && !group.title.trim().equals("")) {
            activity.nameView.setText(StringEscapeUtils.unescapeJava(group.title));
        } else {
            activity.nameView.setText("  ..  ");
        }
    }

    ListView listView;
    GroupProfileAdapter adapter;
    SharedPreferences prefs;
    static String LOG_TAG = "GroupProfileActivity";
    ImageView iconView;
    TextView nameView;
    Button exitButton;
    Menu menu = null;
    String groupId = "";
    TextView editImage;
    RelativeLayout notGroupMemberLayout;
    RelativeLayout features4Layout = null;
    SwitchCompat feature4Switch = null;
    /**
     * Rows behind the member list; the context menu handlers index it with the adapter position,
     * so its order must match the list view's rows.
     */
    ArrayList<Contact> members = new ArrayList<Contact>();
    /**
     * Role flags default to false, which hides every admin action in the context and options menus
     * until they are set.
     */
    boolean isAdmin = false;
    boolean isMainAdmin = false;
    boolean isCoAdmin = false;
    boolean isOwner = false;
    /**
     * When true, the toolbar home button finishes with result code 12; the hardware back key sets
     * 12 regardless.
     */
    boolean shouldSetResult = false;
    Listing group;
    /**
     * Request codes for the image pickers; onActivityResult picks the gallery or camera branch by
     * comparing against them. Request 12 from the add action matches neither and only reloads the
     * icon.
     */
    int cameraRequestCode = 0;
    int galleryRequestCode = 1;
    private double maxFileSize = 1.572864E07;
    /**
     * Camera output file read by the camera branch of onActivityResult; when null or empty, a
     * camera result only reloads the icon.
     */
    String photoPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this activity through shared statics so other code can reach the current
        // screen and context.
        CashewnutActivity.appContext = this;
        CashewnutActivity.instance = this;
        setContentView(R.layout.group_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        iconView = (ImageView) findViewById(R.id.icon);
        prefs = getSharedPreferences("data", Context.MODE_PRIVATE);
        editImage = (TextView) findViewById(R.id.editimage);
        listView = (ListView) findViewById(R.id.list);
        listView.getDrawingCache(false);
        listView.setScrollingCacheEnabled(false);
        listView.setCacheColorHint(Color.TRANSPARENT);
        nameView = (TextView) findViewById(R.id.name);
        exitButton = (Button) findViewById(R.id.exit);
        notGroupMemberLayout = (RelativeLayout) findViewById(R.id.not_group_member);
        features4Layout = (RelativeLayout) findViewById(R.id.features4Layout);
        feature4Switch = (SwitchCompat) findViewById(R.id.feature4);
        editImage.setOnClickListener(new ActivityAttachClickListener(this));
        CashewnutActivity.lastUserInteractionTime = System.currentTimeMillis();
        // The GROUP_ID extra keys both the storage lookup and the event filter in onEvent.
        groupId = getIntent().getStringExtra("GROUP_ID");
        group = StorageUtils.lookupEntry(groupId);
        // The profile is refreshed from the server only for a member with a valid password, an
        // available (or unset) status, and a live connection. `group` is null when lookupEntry
        // found nothing; the screen then waits for the group's update.
        if (group != null && this.isMember(groupId) && CashewnutActivity.passwordValid) {
            if (group.status == null || group.status.equalsIgnoreCase("") || group.status.equalsIgnoreCase(getString(R.string.group_available))) {
                Listing current = this.group;
                if (CashewnutApplication.isNetworkConnected()) {
                    this.runOnUiThread(new SendRequestTask(this, current));
                }
            }
        }
        if (group != null) {
            if (AppConstants.groupFeaturesEnabled) {
                // With group features on, null admins or features arrays are replaced with empty
                // ones so later code can call length() and toString() on them; the group is
                // written back through GroupStore only when one of them was null.
                boolean needsUpdate = false;
                if (group.admins == null) {
                    group.admins = new JSONArray();
                    needsUpdate = true;
                }
                if (group.features == null) {
                    group.features = new JSONArray();
                    needsUpdate = true;
                }
                if (needsUpdate)
                    GroupStore.getInstance().updateGroup(group, true);
            }
            // Rendering and the exit button need a stored group; without one the screen stays
            // unpopulated until a GROUP_UPDATED event for this id arrives.
            updateGroupUi(group);
            exitButton.setOnClickListener(new ExitGroupClickListener(this));
        }

        // Registering last means an update can only be handled after the views are bound;
        // onDestroy removes the same registration.
        EventBus.getInstance().register(this, EventBus.GROUP_UPDATED);
    }

    @Override
    protected void onDestroy() {
        // Removes the GROUP_UPDATED listener so a finished activity no longer receives updates
        // from the bus.
        EventBus.getInstance().unregister(this, EventBus.GROUP_UPDATED);
        super.onDestroy();
    }

    private void updateGroupUi(final Listing group) {
        // runOnUiThread runs the updater at once when called on the main thread and queues it
        // otherwise, so callers such as onEvent may arrive on either thread.
        runOnUiThread(new GroupProfileUpdater(this, group));
    }

    @Override
    public final void onEvent(int event, Object... args) {
        // Only the first argument is inspected and the event code is ignored; the GROUP_UPDATED
        // registration alone decides what arrives. Updates for other groups are dropped; a
        // matching one replaces the cached group, redraws, and hides the indicator shown by the
        // context menu actions.
        if (args[0] instanceof Listing) {
            Listing group = (Listing) args[0];
            if (this.groupId.equals(group.groupId)) {
                this.group = group;
                updateGroupUi(this.group);
                LoadingIndicator.hide();
            }
        }
    }

    /**
     * Shows a stored JPEG as the circular icon and can start a thumbnail fetch; any exception is
     * logged and the icon keeps its previous image.
     */
    public final void loadProfileImage(String imageName, boolean download) {
        try {
            String profPicsFolder = AppConstants.profilePicsFolder;
            String dir = StorageUtils.ensureDirectory(profPicsFolder);

            // The file is the image name plus ".jpg" in the profile pictures folder; for the group
            // icon the name is the group id.
            String imageFilePath = dir + imageName + ".jpg";
            File imageFile = new File(imageFilePath);
            // A missing local file returns before the download step, so download=true has no
            // effect until a local copy exists.
            if (imageFilePath == null || imageFilePath.equals("") || !imageFile.exists())
                return;

            // extractThumbnail crops and scales to 300 by 300, so a 1200 by 800 image loses its
            // side edges before the circle mask; a null thumbnail leaves the icon unchanged.
            Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imageFilePath), 300, 300);
            if (bitmap != null) {
                iconView.setImageBitmap(ContactPhotos.toCircle(bitmap));
            }

            if (download) {
                // With download set, a thumbnail fetch for the same name starts after the local
                // copy is shown.
                ContactPhotos cp = new ContactPhotos();
                cp.loadThumbnailAsync(imageName);
            }

        } catch (Exception e) {
            DebugLog.log(LOG_TAG + e.getMessage());
        }
    }

    public final void changeMembersToMember(ArrayList<Contact> contacts) {
        // Offline, the change is refused with a toast and nothing is sent; otherwise
        // SendMemberListTask runs on the UI thread with the given contacts.
        if (!CashewnutApplication.isNetworkConnected()) {
            CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
        } else if (contacts.size() >= 0) {
            this.runOnUiThread(new SendMemberListTask(this, contacts));
        }
    }

    public final boolean isMember(String cashewId) {
        // The argument is used as a group id: it looks up the stored group and searches its
        // members for the signed-in user. A group missing from storage counts as membership.
        Listing group = StorageUtils.lookupEntry(cashewId);
        if(group != null) {
            try {
                JSONArray tags = group.members;
                for (int index = 0; index < tags.length(); ++index) {
                    // String entries match on id alone; object entries also need a numeric
                    // "status" above 0, so a listed member with status 0 does not count. Both
                    // compare against the trimmed current user id.
                    if (!(tags.get(index) instanceof String))
                    {
                        JSONObject contactJson = (JSONObject) tags.get(index);
                        if (contactJson.has("cashew_id")) {
                            String contactId = contactJson.getString("cashew_id");
                            int contactStatus = Integer.parseInt(contactJson.getString("status"));
                            if (contactStatus > 0 && CashewnutActivity.currentUserId != null && CashewnutActivity.currentUserId.trim().equals(contactId)) {
                                return true;
                            }
                        }
                    }
                    else {
                            if (CashewnutActivity.currentUserId != null && CashewnutActivity.currentUserId.trim().equals(tags.getString(index)))
                            {
                                return true;
                            }
                    }
                }
            } catch (JSONException e) {
                // The catch sits outside the loop, so one malformed entry ends the scan and the
                // method returns false even if a later entry would match.
                DebugLog.log(LOG_TAG + e.getMessage());
            }
        }
        else
            return true;
        return false;
    }

    /**
     * Confirms turning feature 4 on or off; touches outside the dialog do not close it, leaving
     * its buttons and the back key.
     */
    public final void showFeature4Dialog(final boolean enable) {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.feature4);
            dialog.setTitle(getString(R.string.confirm));
            dialog.setCanceledOnTouchOutside(false);
            TextView name = (TextView) dialog.findViewById(R.id.name);
            name.setTypeface(CashewnutApplication.getRegularTypeface());
            // Offline, only a notice is shown; the dialog is built but never displayed.
            if (!CashewnutApplication.isNetworkConnected()) {
                this.runOnUiThread(new ShowNetworkUnavailableMessage(this));
            } else {
                // enable picks the prompt text and is also handed to the cancel, OK and back-key
                // listeners.
                if (enable) {
                    name.setText(this.getString(R.string.feature4_enable));
                } else {
                    name.setText(this.getString(R.string.feature4_disable));
                }

                Button OK = (Button) dialog.findViewById(R.id.dialogButtonOK);
                Button cancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
                cancel.setOnClickListener(new RevertCheckboxDismissListener(this, enable, dialog));
                dialog.show();
                OK.setOnClickListener(new ConfirmInputListener(this, name, enable, dialog));
                dialog.setOnKeyListener(new RevertCheckboxOnBackKeyListener(this, enable, dialog));
            }
        } catch (Exception e) {
            DebugLog.log(LOG_TAG + e.getMessage());
        }

    }

    public final void removeMembers(ArrayList<Contact> members) {
        // Offline, removal is refused with a toast; a null list is ignored, otherwise
        // SendMembersUpdateTask runs on the UI thread with the members.
        if (!CashewnutApplication.isNetworkConnected()) {
            CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
        } else if (members != null && members.size() >= 0) {
            this.runOnUiThread(new SendMembersUpdateTask(this, members, false));
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The pressed row's contact. Entries are added only for an admin of an available group, so
        // for anyone else the menu stays empty.
        Contact item = members.get(info.position);
        if (isAdmin && (group.status == null || group.status.equalsIgnoreCase("") || group.status.equalsIgnoreCase(getString(R.string.group_available)))) {
            boolean isCoadmin = false;
            try {
                // Marks the pressed member as co-admin when the admins array holds their id,
                // compared case-insensitively.
                if (group.admins != null) {
                    for (int i = 0; i < group.admins.length(); i++) {
                        if (group.admins.getString(i).equalsIgnoreCase(item.cashewnutId)) {
                            isCoadmin = true;
                        }
                    }
                }
            } catch (JSONException e) {
                DebugLog.log(LOG_TAG + e.getMessage());
            }
            if (isMainAdmin) {
                if (AppConstants.groupFeaturesEnabled) {
                    // With features on, a main admin gets no entries for themselves or the owner.
                    // Co-admin targets get Make Main Admin (order 2) and change to member (order
                    // 4); others get remove (order 0), Make Main Admin (2) and make admin (3).
                    if (!currentUserId.trim().equals(item.cashewnutId) && !group.owner.equals(item.cashewnutId)) {
                        if (isCoadmin) {
                            menu.add(0, view.getId(), 2, getString(R.string.Make_Main_Admin));
                            menu.add(0, view.getId(), 4, getString(R.string.change_to_member));
                        } else {
                            menu.add(Menu.NONE, view.getId(), Menu.NONE, getString(R.string.remove_member));
                            menu.add(Menu.NONE, view.getId(), 2, getString(R.string.Make_Main_Admin));
                            menu.add(Menu.NONE, view.getId(), 3, getString(R.string.make_admin));
                        }
                    }
                } else {
                    // With features off the owner is not excluded: every member except the viewer
                    // gets remove and Make Main Admin.
                    if (!currentUserId.trim().equals(item.cashewnutId)) {
                        menu.add(Menu.NONE, view.getId(), Menu.NONE, getString(R.string.remove_member));
                        menu.add(Menu.NONE, view.getId(), 2, getString(R.string.Make_Main_Admin));
                    }
                }
            } else if (isCoAdmin && !currentUserId.trim().equals(item.cashewnutId) && !group.owner.equals(item.cashewnutId) && !isCoadmin) {
                try {
                    menu.add(Menu.NONE, view.getId(), Menu.NONE, getString(R.string.remove_member));
                } catch (Exception e) {
                    DebugLog.log(LOG_TAG + e.getMessage());
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Titles are compared by value against getString results.
        String menuItemName = (String) item.getTitle();
        // A contextual_view title is ignored and still returns true. Each action first checks the
        // network and returns false offline, then wraps the pressed member in a one-element list
        // for its task.
        if (!getString(R.string.contextual_view).equals(menuItemName)) {
            if (getString(R.string.remove_member).equals(menuItemName)) {
                try {
                    if (!CashewnutApplication.isNetworkConnected()) {
                        this.runOnUiThread(new NetworkUnavailableToast(this));
                        return false;
                    }
                    Contact member = this.members.get(info.position);
                    ArrayList<Contact> as = new ArrayList<Contact>();
                    as.add(member);
                    this.removeMembers(as);
                    // The indicator stays up until onEvent receives the updated group for this id.
                    LoadingIndicator.show(this);
                } catch (Exception e) {
                    DebugLog.log(LOG_TAG + e.getMessage());
                }
            } else if (getString(R.string.Make_Main_Admin).equals(menuItemName)) {
                try {
                    if (!CashewnutApplication.isNetworkConnected()) {
                        this.runOnUiThread(new ShowNetworkUnavailableToast(this));
                        return false;
                    }
                    Contact member = members.get(info.position);
                    ArrayList<Contact> as = new ArrayList<Contact>();
                    as.add(member);
                    if (!CashewnutApplication.isNetworkConnected()) {
                        CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
                    } else if (as.size() >= 0) {
                        // Make Main Admin sends the member through SendSingleMemberTask; make
                        // admin below uses AddMembersTask instead.
                        this.runOnUiThread(new SendSingleMemberTask(this, as));
                    }
                    LoadingIndicator.show(this);
                } catch (Exception e) {
                    DebugLog.log(LOG_TAG + e.getMessage());
                }
            } else if (getString(R.string.make_admin).equals(menuItemName)) {
                try {
                    if (!CashewnutApplication.isNetworkConnected()) {
                        this.runOnUiThread(new ShowNetworkUnavailableNotice(this));
                        return false;
                    }
                    Contact member = members.get(info.position);
                    ArrayList<Contact> as = new ArrayList<Contact>();
                    as.add(member);
                    if (!CashewnutApplication.isNetworkConnected()) {
                        CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
                    } else if (as.size() >= 0) {
                        this.runOnUiThread(new AddMembersTask(this, as));
                    }
                    LoadingIndicator.show(this);
                } catch (Exception e) {
                    DebugLog.log(LOG_TAG + e.getMessage());
                }
            } else if (getString(R.string.change_to_member).equals(menuItemName)) {
                try {
                    if (!CashewnutApplication.isNetworkConnected()) {
                        this.runOnUiThread(new ShowNetworkUnavailableAlert(this));
                        return false;
                    }
                    // This members is still the field, since the local list of the same name is
                    // declared only after this statement.
                    Contact member = members.get(info.position);
                    ArrayList<Contact> members = new ArrayList<Contact>();
                    members.add(member);
                    this.changeMembersToMember(members);
                    LoadingIndicator.show(this);
                } catch (Exception e) {
                    DebugLog.log(LOG_TAG + e.getMessage());
                }
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Keeps the inflated menu in the field. The add item's visibility changes only for an
        // admin of an available group; otherwise it keeps the state the menu resource gives it.
        this.getTrackedMenuInflater().inflate(R.menu.group_profile_menu, menu);
        this.menu = menu;
        super.onCreateOptionsMenu(menu);
        if (isAdmin && (group.status == null || group.status.equalsIgnoreCase("") || group.status.equalsIgnoreCase(getString(R.string.group_available))) && menu != null) {
            MenuItem add = menu.findItem(R.id.add);
            // Non-admins still get the add item when the features array's text contains the
            // character "4" anywhere.
            if (!isMainAdmin && !isCoAdmin && (group.features == null || !group.features.toString().contains("4"))) {
                add.setVisible(false);
            } else {
                add.setVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home: {
                if (shouldSetResult) {
                    // Code 12 is also what the back key always sets and the request code the add
                    // action uses.
                    setResult(12);
                }
                this.finish();
                break;
            }
            case R.id.add: {
                Intent intent = new Intent(this, GroupCreateActivity.class);
                // Opens GroupCreateActivity for this group with status 2; its result comes back
                // with request code 12, which only reloads the icon when RESULT_OK.
                intent.putExtra("status", 2);
                intent.putExtra("group_id", groupId);
                startActivityForResult(intent, 12);
            }
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes with result 12 and consumes the key, unlike home, which sets it
        // only when shouldSetResult is true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                setResult(12);
                finish();
            } catch (Exception e) {
                DebugLog.log(LOG_TAG + e.getMessage());
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result is ignored entirely, including the icon reload.
        if (resultCode == RESULT_OK) {
            if (requestCode == galleryRequestCode) {
                if (data != null) {
                    try {
                        String path = BitmapUtil.getPath(data.getData());
                        if (path != null && !path.equals("")) {
                            File source = new File(path);
                            // The picked file is copied to the ProfilePics directory as the group
                            // id plus ".jpg"; a failed copy is logged, and the missing copy skips
                            // processing.
                            String dir = StorageUtils.ensureDirectory("ProfilePics");
                            String name = groupId + ".jpg";
                            String copyPath = dir + name;
                            File copy = new File(copyPath);
                            try {
                                FileUtils.copyFile(source, copy);
                            } catch (IOException e) {
                                DebugLog.log(LOG_TAG + e.getMessage());
                            }
                            if (copy.exists()) {
                                BitmapUtil.refreshMedia(copyPath);
                                // Orientation is read from the copy's EXIF before rewriting,
                                // because the re-encoded JPEG carries no EXIF; rotating the pixels
                                // keeps the picture upright without the tag.
                                ExifInterface exif = new ExifInterface(copyPath);
                                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                                Bitmap imageBitmap = BitmapFactory.decodeFile(copyPath);
                                imageBitmap = BitmapUtil.rotate(imageBitmap, orientation);
                                // The stream opens only after decoding, because opening it
                                // truncates the file being decoded; the bitmap is then written
                                // back over the copy as JPEG at quality 70.
                                FileOutputStream fos = new FileOutputStream(copy);
                                int quality = 70;
                                imageBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                                cutCorners(imageBitmap);
                                try {
                                    fos.flush();
                                    fos.close();
                                } catch (Exception e) {
                                    DebugLog.log(LOG_TAG + e.getMessage());
                                }
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.log(LOG_TAG + e.getMessage());
                    }
                }
                // After the gallery branch, the icon reloads from the stored file and a thumbnail
                // download starts.
                loadProfileImage(groupId, true);
            } else if (requestCode == cameraRequestCode) {
                try {
                    if (photoPath != null && !photoPath.equals("")) {
                        File copy = new File(photoPath);
                        if (copy.exists()) {
                            // The camera photo gets the same orientation fix and quality-70
                            // re-encode, written back over photoPath itself rather than copied.
                            BitmapUtil.refreshMedia(photoPath);
                            ExifInterface exif = new ExifInterface(photoPath);
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                            Bitmap imageBitmap = BitmapFactory.decodeFile(photoPath);
                            imageBitmap = BitmapUtil.rotate(imageBitmap, orientation);
                            int quality = 70;
                            FileOutputStream fos = new FileOutputStream(copy);
                            imageBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                            cutCorners(imageBitmap);
                            try {
                                fos.flush();
                                fos.close();
                            } catch (Exception e) {
                                DebugLog.log(LOG_TAG + e.getMessage());
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugLog.log(LOG_TAG + e.getMessage());
                }
            }
            // Reached for every successful result, including request 12 from the add action.
            loadProfileImage(groupId, true);
        }
    }

}
