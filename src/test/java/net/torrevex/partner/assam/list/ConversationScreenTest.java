package net.torrevex.partner.assam.list;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.ActionMode;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collections;

import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.list.ConversationViewActivity;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.messaging.ServerAckHandler;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.model.Record;
import net.torrevex.partner.assam.store.MessageManager;
import net.torrevex.partner.assam.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The conversation's date filter, multi-select delete, picked files and refused sends, on messages in the local store. */
@RunWith(RobolectricTestRunner.class)
public class ConversationScreenTest {
    static final String ME = "lme01";
    static final String OTHER = "lother01";

    @Before
    public void setUp() throws Exception {
        TestEnv.resetStores();
        Record account = new Record();
        account.cashewnutId = ME;
        AccountMapper.getInstance().insertAccount(account);
    }

    @Test
    public void dateFilterShowsThePickedDaysAndDeleteRemovesTheSelected() throws Exception {
        long now = System.currentTimeMillis();
        store("old news", now - 3 * 24 * 3600 * 1000L);
        store("today", now);
        final ConversationViewActivity view = ConversationTest.open(ME, OTHER);
        final ListView list = ConversationTest.list(view);
        assertEquals(2, list.getCount());

        shadowOf(view).clickMenuItem(R.id.cv_date_filter);
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.end_tab).performClick();
        assertEquals(view.getResources().getColor(R.color.colorPrimary),
                ((ColorDrawable) filter.findViewById(R.id.end_tab).getBackground()).getColor());
        Calendar today = Calendar.getInstance();
        for (int id : new int[]{R.id.start_date, R.id.end_date}) {
            ((DatePicker) filter.findViewById(id)).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        }
        filter.findViewById(R.id.filter_ok).performClick();
        TestEnv.waitFor(() -> list.getCount() == 2 && "today".equals(TestEnv.text(ConversationTest.row(view, 1), R.id.body)), 10000);
        View filterRow = ConversationTest.row(view, 0);
        list.performItemClick(filterRow, 0, 0); // back to the whole conversation
        assertEquals(2, list.getCount());
        assertEquals("old news", TestEnv.text(ConversationTest.row(view, 0), R.id.body));

        list.getOnItemLongClickListener().onItemLongClick(list, ConversationTest.row(view, 0), 0, 0);
        Field mode = ConversationViewActivity.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        ((ActionMode) mode.get(view)).getMenu().performIdentifierAction(R.id.cv_delete, 0);
        assertEquals(1, list.getCount());
        assertEquals("today", TestEnv.text(ConversationTest.row(view, 0), R.id.body));
        assertEquals(1, MessageDatabase.getInstance().getMessagesByGroup(ConversationTest.thread(ME, OTHER)).size());
    }

    /** A picked file is copied into the outgoing folder under the last part of its display name. */
    @Test
    public void pickedFileStaysInTheOutgoingFolder() throws Exception {
        ConversationViewActivity view = ConversationTest.open(ME, OTHER);
        Uri picked = Uri.parse("content://picker/document/1");
        RoboCursor named = new RoboCursor();
        named.setColumnNames(Collections.singletonList(OpenableColumns.DISPLAY_NAME));
        named.setResults(new Object[][]{{"notes/../../report.txt"}});
        shadowOf(view.getContentResolver()).setCursor(picked, named);
        shadowOf(view.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("hi".getBytes()));
        shadowOf(view).clickMenuItem(R.id.cv_attach);
        shadowOf(view).receiveResult(shadowOf(view).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(new File(view.getCacheDir(), "outgoing/report.txt").exists());
    }

    /** A header that the server refuses leaves its message in the conversation, marked failed. */
    @Test
    public void refusedMessageStaysMarkedFailed() throws Exception {
        store("lost", System.currentTimeMillis());
        ConversationViewActivity view = ConversationTest.open(ME, OTHER);
        Message m = MessageDatabase.getInstance().getMessagesByGroup(ConversationTest.thread(ME, OTHER)).get(0);
        MessagingCoordinator.getInstance();
        ServerAckHandler acks = MessagingCoordinator.getAckHandler();
        acks.pendingIds.put("c-refused", m.localId);
        acks.onResponse("c-refused", "-1");
        assertEquals(1, ConversationTest.list(view).getCount());
        assertTrue(TestEnv.text(ConversationTest.row(view, 0), R.id.time).endsWith(view.getString(R.string.cv_status_failed)));
    }

    /** A message of mine to the other, stored as the sender stores it before it goes out. */
    static void store(String text, long time) {
        Mailbox mailbox = TestEnv.textMessage(ME, OTHER, text);
        mailbox.message.setTimestamp(time);
        mailbox.message.kind = Mailbox.TYPE_TEXT;
        MessageManager.saveMessageAll(mailbox);
    }
}
