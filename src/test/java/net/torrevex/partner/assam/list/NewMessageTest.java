package net.torrevex.partner.assam.list;

import android.content.Intent;
import android.view.View;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.list.ConversationViewActivity;
import net.torrevex.partner.assam.activities.list.NewMessageActivity;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A new message to a typed Cashew ID, checked on the server, with the text to forward. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageTest {

    @Before
    public void setUp() throws Exception {
        TestEnv.resetStores();
    }

    @Test
    public void typedIdIsLookedUpAndTheConversationGetsTheForwardedText() throws Exception {
        String bea = TestEnv.signUp("Bea")[1];
        TestEnv.signOut();
        String al = TestEnv.signUp("Al")[1];
        Intent start = new Intent(CashewnutApplication.application, NewMessageActivity.class)
                .putExtra("forwarded_message", "look at this");
        final NewMessageActivity compose = Robolectric.buildActivity(NewMessageActivity.class, start).setup().get();
        TestEnv.type(compose, R.id.toedittext, bea);
        assertEquals(View.VISIBLE, compose.findViewById(R.id.requestLayout).getVisibility()); // no such contact yet
        compose.findViewById(R.id.request).performClick();
        TestEnv.waitFor(compose::isFinishing, 15000);

        Intent open = shadowOf(compose).getNextStartedActivity();
        assertEquals(ConversationViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(bea, open.getStringExtra("to"));
        assertEquals("look at this", open.getStringExtra("forwarded_message"));
        assertEquals("Bea", ContactMapper.getInstance().getContact(bea).firstName);
        ConversationViewActivity chat = Robolectric.buildActivity(ConversationViewActivity.class, open).setup().get();
        assertEquals("look at this", TestEnv.text(chat, R.id.message_text));
        assertEquals("Bea", chat.getTitle().toString());
        assertEquals(al, open.getStringExtra("from"));
    }
}
