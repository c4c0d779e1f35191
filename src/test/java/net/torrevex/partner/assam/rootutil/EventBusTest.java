package net.torrevex.partner.assam.rootutil;

import android.os.Looper;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.torrevex.partner.assam.LauncherActivity;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.account.SignUpFragment;
import net.torrevex.partner.assam.csv.Triple;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.util.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens' event bus: what a handler posts reaches the screen registered for it. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    /**
     * Sign-up opens the country list; the row's click handler posts the pick on the bus and goes
     * back, and the sign-up screen (registered for it) shows the picked dialling code.
     */
    @Test
    public void countryPickedInTheListReachesSignUp() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SignUpFragment()).commitNow();

        activity.findViewById(R.id.country_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        ListAdapter adapter = list.getAdapter();
        int france = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("FR".equals(((Triple) adapter.getItem(i)).third)) {
                france = i;
            }
        }
        list.performItemClick(adapter.getView(france, null, list), france, france);
        shadowOf(Looper.getMainLooper()).idle();

        Button countryButton = (Button) activity.findViewById(R.id.country_code);
        assertEquals("FR + 33", countryButton.getText().toString());
    }

    /** A contact stored on a worker thread is announced to the listeners on the UI thread. */
    @Test
    public void storeEventFromAWorkerArrivesOnTheUiThread() throws Exception {
        final List<Object> seen = new ArrayList<Object>();
        EventBus.EventListener listener = new EventBus.EventListener() {
            @Override
            public void onEvent(int event, Object... args) {
                seen.add(Looper.myLooper() == Looper.getMainLooper());
                seen.add(((Contact) args[0]).cashewnutId);
            }
        };
        EventBus.getInstance().register(listener, EventBus.CONTACT_ADDED);

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                ContactMapper.getInstance().insertContact("zoe.k", "Zoe", "5551234", "zoe@mail.test");
            }
        });
        worker.start();
        worker.join();
        assertTrue(seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getInstance().unregister(listener, EventBus.CONTACT_ADDED);

        assertEquals(2, seen.size());
        assertEquals(Boolean.TRUE, seen.get(0));
        assertEquals("zoe.k", seen.get(1));
    }
}
