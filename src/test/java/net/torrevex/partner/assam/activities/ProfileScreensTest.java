package net.torrevex.partner.assam.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.HttpRequestSender;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.testing.TestEnv;
import net.torrevex.partner.assam.util.StorageUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import static net.torrevex.partner.assam.testing.TestEnv.PASSWORD;
import static net.torrevex.partner.assam.testing.TestEnv.next;
import static net.torrevex.partner.assam.testing.TestEnv.text;
import static net.torrevex.partner.assam.testing.TestEnv.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My profile, its picture, the display name and the phone number. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    String[] ann; // {e-mail, Cashew ID, mobile}
    ReportActivity profile;

    @Before
    public void setUp() throws Exception {
        TestEnv.resetStores();
        ann = TestEnv.signUp("Ann Lee");
        profile = Robolectric.buildActivity(ReportActivity.class).setup().get();
    }

    @Test
    public void profileShowsTheAccountAndChangesTheName() throws Exception {
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get(); // the drawer under it
        assertEquals(ann[0], text(profile, R.id.primary_email));
        assertEquals(ann[1], text(profile, R.id.cashewnutid));
        profile.findViewById(R.id.edit_displayname).performClick();
        EditUserNameActivity edit = next(profile, EditUserNameActivity.class);
        assertEquals("Ann Lee", text(edit, R.id.reg_mobile));
        type(edit, R.id.reg_mobile, "Ann Smith");
        edit.findViewById(R.id.btn_ok).performClick();
        TestEnv.waitFor(edit::isFinishing, 15000);
        returnResult(profile, edit);

        assertEquals("Ann Smith", ((CollapsingToolbarLayout) profile.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        assertEquals("Ann Smith", UserAccount.loadUser().username);
        assertEquals("Ann Smith", text(((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0), R.id.nameTextView));
        assertEquals("Ann Smith", serverUser().getString("name"));
    }

    @Test
    public void phoneNumberChangesWithAPickedCountry() throws Exception {
        profile.findViewById(R.id.edit_mobilenumber).performClick();
        EditPhoneNumberActivity edit = next(profile, EditPhoneNumberActivity.class);
        edit.findViewById(R.id.country_code).performClick();
        CountrySearchActivity countries = next(edit, CountrySearchActivity.class);
        type(countries, R.id.search, "fran");
        ((ListView) countries.findViewById(R.id.listview)).getChildAt(0).performClick();
        returnResult(edit, countries);
        assertEquals("+33", text(edit, R.id.country_code));

        type(edit, R.id.reg_mobile, "612345678");
        edit.findViewById(R.id.btn_ok).performClick();
        TestEnv.waitFor(edit::isFinishing, 15000);
        returnResult(profile, edit);

        assertEquals("612345678", text(profile, R.id.mobilenumber));
        UserProfile stored = UserAccount.loadUser();
        assertEquals("612345678", stored.mobileNumber);
        assertEquals("FR", stored.countryAbbr);
        assertEquals("33612345678", serverUser().getString("primary_mobile_number"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryPictureLandsRotatedInTheProfileFolder() throws Exception {
        File picked = File.createTempFile("picked", ".jpg");
        Bitmap wide = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(picked);
        wide.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(picked.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();

        profile.findViewById(R.id.fab).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // choose from gallery
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        File saved = new File(StorageUtils.ensureDirectory(AppConstants.profilePicsFolder) + ann[1] + ".jpg");
        assertTrue(saved.exists());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), size);
        assertEquals(20, size.outWidth);
        assertEquals(40, size.outHeight);
    }

    /** Hands the finished screen's result to the screen that started it, as Android does. */
    static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(new Intent(caller, finished.getClass()), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    JSONObject serverUser() throws Exception {
        ArrayList<NameValuePair> p = new ArrayList<NameValuePair>(
                Collections.singletonList(new BasicNameValuePair("password", PASSWORD)));
        return new JSONObject(new HttpRequestSender().getWithParams(
                AppConstants.userBaseUrl + "/user/" + ann[0] + "/authenticate", p));
    }
}
