/*
 * Gives the tests a registered account, a handler built afresh, and messages delivered as pubsub
 * events through the app's StanzaListenerImpl. Results are read back as broadcast lists or
 * first-column query values. await idles the main looper between checks, so work the handler posts
 * there runs while the test waits.
 */
package com.renbefen.icp.core.basecore;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.renbefen.icp.core.XmppService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;

// What the tests share: a registered device, a fresh handler, messages fed in as the app receives them
public class TestSupport
{
    public static final String DEVICE_ID = "device-1";
    public static final long USER_ID = 7;

    // A fresh handler for this test's app, with a registered account (the prosody of .ci/run)
    public static XmppService register() throws Exception {
        // commit rather than apply, so the values are written before reloadSettings reads them.
        KastApplication.prefs.edit()
                .putString("xmpp_domain", "localhost").putInt("xmpp_port", 5222)
                .putString("xmpp_username", "device").putString("xmpp_password", "device")
                .putString("backend_jid", "backend@localhost").putString("display_name", "Kast")
                .putString("device_id", DEVICE_ID).putLong("user_id", USER_ID).putInt("registration_status", 1)
                .commit();
        KastApplication.app.settings.reloadSettings();
        return fresh();
    }

    // ... with no connection left by an earlier test
    public static XmppService fresh() throws Exception {
        XmppMessageHandler.connection = null;
        // Clears XmppService's private static instance through reflection, so getInstance builds a
        // new handler instead of returning the one from an earlier test.
        Field instance = XmppService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return XmppService.getInstance(KastApplication.app);
    }

    // An lkkast message arriving as a pubsub event item
    public static void receive(XmppMessageHandler handler, String lkkast) throws Exception {
        // Wraps the lkkast body in a pubsub event message for the lkkast node. The nanoTime in the
        // item id keeps every item id in a run different.
        Stanza message = PacketParserUtils.parseStanza("<message to='device@localhost'><event xmlns='http://jabber.org/protocol/pubsub#event'>"
                + "<items node='lkkast'><item id='item-" + System.nanoTime() + "'>" + lkkast + "</item></items></event></message>");
        // Passes the stanza straight to the listener, so no connection is needed.
        new StanzaListenerImpl(handler).processStanza(message);
    }

    public static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(KastApplication.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    // The first column of each row
    public static List<String> column(XmppMessageHandler handler, String sql, String... args) {
        List<String> values = new ArrayList<>();
        // args fill the SQL's "?" placeholders in order.
        Cursor c = handler.database.getReadableDatabase().rawQuery(sql, args);
        while (c.moveToNext()) {
            // getString(0) returns numbers as text, so a stored 3 comes back as "3".
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    // Runs what waits on the main thread until the condition holds, for at most 10 s
    public static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 50 ms, about 10 s. The looper is idled before each check so posted
        // work has run.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
