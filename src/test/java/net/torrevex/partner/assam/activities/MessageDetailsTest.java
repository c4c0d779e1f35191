package net.torrevex.partner.assam.activities;

import android.content.Intent;
import android.view.View;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.parser.MessageParser;
import net.torrevex.partner.assam.store.MessageManager;
import net.torrevex.partner.assam.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static net.torrevex.partner.assam.testing.TestEnv.text;
import static org.junit.Assert.assertEquals;

/** The details of a received group message, opened with its local id as the conversation does. */
@RunWith(RobolectricTestRunner.class)
public class MessageDetailsTest {

    @Before
    public void setUp() throws Exception {
        TestEnv.resetStores();
    }

    @Test
    public void detailsShowServerIdSenderExpiryAndWhoReadAndAcknowledged() {
        ContactMapper.getInstance().insertContact("cy12345", "Cy Ode", "4912", "cy@mail.test");
        ContactMapper.getInstance().insertContact("dee12345", "Dee Ray", "4913", "dee@mail.test");
        String header = "{\"cmd\":7,\"header\":{\"id\":\"77\",\"from\":\"bo12345\",\"group_id\":\"GRP_team1\",\"version\":\"V2\","
                + "\"type\":1,\"folder\":\"inbox\",\"subject\":{\"title\":\"Team\",\"content\":\"\"},"
                + "\"control_parameters\":{\"priority\":1,\"restricted\":0,\"ack\":1,\"expiry_minutes\":5,\"schedule_time\":0,\"parts\":2},"
                + "\"creation_timestamp\":\"2024-05-01 10:00:00\",\"last_update_timestamp\":\"2024-05-01 10:01:00\","
                + "\"recipients\":[{\"cashew_id\":\"cy12345\",\"read\":1,\"ack\":1,\"deleted\":0},"
                + "{\"cashew_id\":\"dee12345\",\"read\":0,\"ack\":1,\"deleted\":0}]}}"; // Dee acknowledged unread
        int id = MessageManager.saveMessageAll(new MessageParser().parseHeader(header, "an12345"));

        Intent open = new Intent(CashewnutApplication.application, MessagesDetailsActivity.class).putExtra("messageId", id);
        MessagesDetailsActivity details = Robolectric.buildActivity(MessagesDetailsActivity.class, open).setup().get();
        assertEquals("77", text(details, R.id.serverId));
        assertEquals("bo12345", text(details, R.id.from));
        assertEquals("5" + details.getString(R.string.dialog_mins), text(details, R.id.expiryTime));
        assertEquals(View.VISIBLE, details.readCardView.getVisibility());
        assertEquals("Cy Ode", ((Contact) details.readListView.getAdapter().getItem(0)).firstName);
        assertEquals("Cy Ode", ((Contact) details.ackListView.getAdapter().getItem(0)).firstName);
        assertEquals(1, details.readListView.getAdapter().getCount());
        assertEquals("Dee Ray", ((Contact) details.ackListView.getAdapter().getItem(1)).firstName);
    }
}
