package net.torrevex.partner.assam.rootutil;

import android.os.Looper;

import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.util.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens' event bus: what a handler posts reaches the screen registered for it. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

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
