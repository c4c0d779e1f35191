package net.torrevex.partner.assam.net;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.LauncherActivity;
import net.torrevex.partner.assam.ResendQueue;
import net.torrevex.partner.assam.activities.AboutUs;
import net.torrevex.partner.assam.connection.amqp.AmqpConnection;
import net.torrevex.partner.assam.connection.amqp.CashewMessagingService;
import net.torrevex.partner.assam.connection.amqp.CashewService;
import net.torrevex.partner.assam.connection.amqp.FirebaseInstanceIDService;
import net.torrevex.partner.assam.messaging.ResponseDispatcher;
import net.torrevex.partner.assam.messaging.ResponseListener;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.store.MessageManager;
import net.torrevex.partner.assam.store.MessageRecords;
import net.torrevex.partner.assam.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The recurring job, push and push-token registration. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobTest {

    @Before
    public void setUp() throws Exception {
        TestEnv.resetStores();
    }

    @Test
    public void scheduledJobResendsAQueuedMessage() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup(); // a fresh install opens: the job is scheduled
        ServiceController<CashewService> job = fireJob(null); // its first run comes before sign-in

        String[] receiver = TestEnv.signUp("Net");
        TestEnv.signOut();
        String[] sender = TestEnv.signUp("Net");
        TestEnv.subscribe(); // the app queues only messages that passed the subscription check
        final Mailbox mailbox = TestEnv.textMessage(sender[1], receiver[1], "queued");
        final int id = MessageManager.saveMessageAll(mailbox);
        ResendQueue.saveMessage(mailbox.message); // stored and queued, never sent
        Mailbox sent = TestEnv.textMessage(sender[1], receiver[1], "sent");
        MessageManager.saveMessageAll(sent);
        sent.message.sendStatus = sent.message.bodyPartCount;
        ResendQueue.saveMessage(sent.message); // a finished message passing through keeps the queued one

        fireJob(job);
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Message m = MessageRecords.loadMessage(id, true);
                return m.serverId > 0 && m.sendStatus == m.bodyPartCount;
            }
        }, 20000);
    }

    /** The job's alarm goes off: the system starts its service, created anew unless it still runs. */
    private static ServiceController<CashewService> fireJob(ServiceController<CashewService> running) {
        AlarmManager alarms = (AlarmManager) CashewnutApplication.appContext.getSystemService(Context.ALARM_SERVICE);
        Intent start = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
            if (running != null)
                running.destroy();
            running = Robolectric.buildService(CashewService.class, start).create();
        }
        return running.startCommand(0, 1);
    }

    @Test
    public void dataMessageStartsASync() throws Exception {
        TestEnv.signUp("Net");
        final AtomicInteger syncReplies = new AtomicInteger();
        ResponseDispatcher.getInstance().addListener(new ResponseListener() {
            public void onResponse(String id, String value) {
                if (id.startsWith("sync-") && value.contains("\"cmd\":11"))
                    syncReplies.incrementAndGet();
            }
        });
        AmqpConnection.connect(); // a new device queue: the server asks for a full sync
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return syncReplies.get() == 1;
            }
        }, 20000);

        Bundle data = new Bundle();
        data.putString("from", "push");
        data.putString("event", "new_message");
        Robolectric.buildService(CashewMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return syncReplies.get() == 2;
            }
        }, 20000);
    }

    @Test
    public void pushTokenReachesTheServerOnce() throws Exception {
        final AtomicInteger registrations = new AtomicInteger();
        final AtomicInteger refreshes = new AtomicInteger();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                try {
                    if (exchange.getRequestURI().getPath().equals("/api"))
                        registrations.incrementAndGet();
                    else if (exchange.getRequestURI().getPath().equals("/api/pnsRegister.php"))
                        refreshes.incrementAndGet();
                    HttpURLConnection conn = (HttpURLConnection) new URL(AppConstants.userBaseUrl
                            + exchange.getRequestURI()).openConnection();
                    if (exchange.getRequestMethod().equals("POST")) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                        OutputStream out = conn.getOutputStream();
                        out.write(readAll(exchange.getRequestBody()));
                        out.close();
                    }
                    byte[] reply = readAll(conn.getInputStream());
                    exchange.sendResponseHeaders(conn.getResponseCode(), reply.length);
                    exchange.getResponseBody().write(reply);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    exchange.close();
                }
            }
        });
        proxy.start();
        String api = AppConstants.apiBaseUrl;
        AppConstants.apiBaseUrl = "http://127.0.0.1:" + proxy.getAddress().getPort() + "/api";
        try {
            TestEnv.signUp("Net");
            Robolectric.buildActivity(AboutUs.class).create();
            final SharedPreferences prefs = CashewnutApplication.appContext.getSharedPreferences("FirebaseToken", 0);
            TestEnv.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return prefs.getString("FirebaseToken", null) != null;
                }
            }, 20000);
            Robolectric.buildActivity(AboutUs.class).create();
            TestEnv.waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    Thread.sleep(500);
                    return true;
                }
            }, 5000);
            assertEquals(1, registrations.get());
            assertNotNull(prefs.getString("FirebaseToken", null));

            prefs.edit().clear().commit();
            Robolectric.buildService(FirebaseInstanceIDService.class).create().startCommand(0, 1); // a token refresh
            TestEnv.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return refreshes.get() == 1 && prefs.getString("FirebaseToken", null) != null;
                }
            }, 20000);
        } finally {
            AppConstants.apiBaseUrl = api;
            proxy.stop(0);
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
