package net.torrevex.partner.assam.list;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import java.io.File;

import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.ContactTabsActivity;
import net.torrevex.partner.assam.activities.list.ConversationViewActivity;
import net.torrevex.partner.assam.activities.list.ImageGalleryActivity;
import net.torrevex.partner.assam.activities.list.ProfileActivity;
import net.torrevex.partner.assam.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A contact's profile with the thread's pictures, the gallery and its forward. */
@RunWith(RobolectricTestRunner.class)
public class ProfileGalleryTest {

    @Before
    public void setUp() throws Exception {
        TestEnv.resetStores();
    }

    @Test
    public void profileShowsThePictureWhichOpensInTheGalleryAndIsForwarded() throws Exception {
        String bea = TestEnv.signUp("Bea")[1];
        TestEnv.signOut();
        String al = TestEnv.signUp("Al")[1];
        ConversationViewActivity chat = ConversationTest.open(al, bea);
        File picture = ConversationTest.picture();
        shadowOf(chat).clickMenuItem(R.id.cv_attach);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        chat.findViewById(R.id.send).performClick();

        shadowOf(chat).clickMenuItem(R.id.cv_profile);
        Intent profileIntent = shadowOf(chat).getNextStartedActivity();
        assertEquals(bea, profileIntent.getStringExtra("TO"));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().visible().get();
        assertEquals(bea, TestEnv.text(profile, R.id.cashewnutId));
        final RecyclerView media = (RecyclerView) profile.findViewById(R.id.recyclerView);
        TestEnv.waitFor(() -> media.getChildCount() == 1, 5000);
        media.getChildAt(0).findViewById(R.id.imageview).performClick();

        Intent galleryIntent = shadowOf(profile).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, galleryIntent).setup().get();
        assertEquals("1 of 1", gallery.getSupportActionBar().getTitle().toString());
        shadowOf(gallery).clickMenuItem(R.id.fwd_image);
        Intent forward = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ContactTabsActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals(galleryIntent.getStringExtra("path"), forward.getStringExtra("forwarded_attchment"));
        assertEquals(picture.getName(), new File(forward.getStringExtra("forwarded_attchment")).getName());
    }
}
