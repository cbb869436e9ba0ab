/*
 * Tests run under HostRunner, and each one registers a fresh service in up(). Tests that need a
 * server first build a Backend, which logs in as "backend" and sends lkkast events to DEV. down()
 * disconnects and nulls the static XmppMessageHandler.connection shared by all tests, then closes
 * any backend. Assertions read the database through eq, processed and froms, and match on the
 * token t so they only see rows written in this run.
 */
package com.renbefen.icp.core.basecore;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;
import com.renbefen.icp.core.XmppService;
import com.renbefen.icp.start.HostRunner;
import com.renbefen.icp.stubs.Backend;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.jivesoftware.smack.*;
import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.pubsub.*;
import org.junit.*;
import org.junit.runner.RunWith;

// The handler's XMPP work: connect, receiving, decrypting, acks, fetchPubSubItem, parseXml; against prosody where a server is involved
@RunWith(HostRunner.class)
public class XmppJobsTest
{
    static final String DEV = "device@localhost";
    XmppService h;
    Backend b;
    /**
     * JUnit makes a new instance for each test method, so every test gets its own nanoTime token;
     * messages are tagged with it, and suffixes such as "p" and "v" tell them apart.
     */
    String t = "T" + System.nanoTime();

    @Before
    public void up() throws Exception {
        h = TestSupport.register();
    }

    @After
    public void down() {
        // The connection is static and outlives the test instance, so it is closed and cleared
        // here; otherwise the next test's connect would find the old one.
        if (XmppMessageHandler.connection != null) XmppMessageHandler.connection.disconnect();
        XmppMessageHandler.connection = null;
        // b stays null in tests that never call connect(), such as the encryption and bad-XML
        // ones.
        if (b != null) b.close();
    }

    void connect() throws Exception {
        // The Backend constructor registers its stanza listener before logging in, so the backend
        // is online and recording before the device connects.
        b = new Backend("localhost", 5222, "backend", "backend");
        assertTrue(h.connect());
    }

    void eq(String expected, String sql, String... args) {
        // Expected values use the bracketed, comma-and-space form the tests compare against:
        // "[d2]" for one row, "[]" for none, "[1, 1]" for two.
        assertEquals(expected, TestSupport.column(h, sql, args).toString());
    }

    void pref(String key, int value) {
        KastApplication.prefs.edit().putInt(key, value).commit();
        // The settings are reloaded after the commit so the handler reads the new value.
        h.accountSettings.reloadSettings();
    }

    String processed(String token) {
        // The pattern only matches the token as the whole text of an element; for example,
        // "%>T42p<%" does not match a row holding T42v or T42.
        return TestSupport.column(h, "SELECT Processed FROM Messages WHERE Xml LIKE ?", "%>" + token + "<%").toString();
    }

    List<String> froms() {
        List<String> f = new ArrayList<>();
        // Gives the "From" extra of each onXmppConnectionLost broadcast, in the order sent.
        for (Intent i : TestSupport.broadcasts("onXmppConnectionLost")) f.add(i.getStringExtra("From"));
        return f;
    }

    @Test
    public void connectLogsInResetsSessionAndSendsPending() throws Exception {
        // This row shows the session being reset: it must survive a failed login and be gone after
        // a successful one.
        h.database.getWritableDatabase().execSQL("INSERT INTO ChatStatuses VALUES ('d2', 't1', 1)");
        // Queued before any connection exists, so only a successful connect can deliver it.
        h.accountSettings.sendXmlMessage("<lkkast><x>" + t + "</x></lkkast>", 7, "U", false, "");
        b = new Backend("localhost", 5222, "backend", "backend");
        // The socket connects but the login fails: no success, the session stays
        h.accountSettings.password = "wrong";
        assertFalse(h.connect());
        eq("[d2]", "SELECT cmdid FROM ChatStatuses");
        // Closes the socket left open by the failed login before logging in again.
        XmppMessageHandler.connection.disconnect();
        h.accountSettings.password = "device";
        // Copy-on-write because the listener adds from the connection's thread while await reads
        // from this one.
        List<String> presence = new CopyOnWriteArrayList<>();
        // The connection is created inside connect(), so the hook must be registered beforehand;
        // it records the status of every available presence the device sends.
        ConnectionCreationListener l = c -> ((AbstractXMPPConnection) c).addStanzaSendingListener(
                s -> presence.add(((Presence) s).getStatus()), PresenceTypeFilter.AVAILABLE);
        XMPPConnectionRegistry.addConnectionCreationListener(l);
        try {
            assertTrue(h.connect());
        } finally {
            // The registry is static; removing the listener in finally stops it from attaching to
            // connections in later tests.
            XMPPConnectionRegistry.removeConnectionCreationListener(l);
        }
        assertTrue(XmppMessageHandler.connection.isAuthenticated());
        assertTrue(TestSupport.await(() -> presence.contains("online")));
        eq("[]", "SELECT cmdid FROM ChatStatuses");
        // The queued message reaches the backend and is then deleted from PendingMessages.
        assertNotNull(b.awaitReceived(">" + t + "<", 10000));
        eq("[]", "SELECT _id FROM PendingMessages WHERE Content LIKE ?", "%" + t + "%");
    }

    @Test
    public void lostConnectionIsBroadcast() throws Exception {
        // Port 1 makes the connection attempt fail, which is broadcast as ErrorOnConnection.
        pref("xmpp_port", 1);
        assertFalse(h.connect());
        assertEquals("[ErrorOnConnection]", froms().toString());
        pref("xmpp_port", 5222);
        assertTrue(h.connect());
        // The same device logs in again: prosody closes the first stream with a conflict error
        XmppMessageHandler.connection = null;
        assertTrue(h.connect());
        // The conflict close arrives asynchronously, so the test waits for the second broadcast.
        assertTrue(TestSupport.await(() -> froms().size() == 2));
        assertEquals("[ErrorOnConnection, ConnectionClosedOnError]", froms().toString());
    }

    // Jobs 3 and 6: an event item from the backend is stored, handled (PING, VERSION answered over XMPP) and
    // marked processed; one received while unregistered waits until the next message after registration
    @Test
    public void receivesAnswersAndWaitsWhileUnregistered() throws Exception {
        connect();
        b.send(DEV, "<lkkast><msgtype>PING</msgtype><date>" + t + "p</date></lkkast>");
        // The PING reply echoes the sent date back inside dater, which is how it is matched.
        String pong = b.awaitReceived("<dater>" + t + "p<", 10000);
        assertTrue(pong, pong.contains("<mtype>7</mtype>"));
        assertTrue(TestSupport.await(() -> processed(t + "p").equals("[1]")));
        pref("registration_status", 0);
        b.send(DEV, "<lkkast><msgtype>VERSION</msgtype><date>" + t + "v</date></lkkast>");
        // Waits until the message row exists at all, whatever its Processed value.
        assertTrue(TestSupport.await(() -> !processed(t + "v").equals("[]")));
        synchronized (XmppMessageHandler.stanzaListener) { // the listener is done with it
            assertEquals("[0]", processed(t + "v"));
        }
        pref("registration_status", 1);
        // After re-registering, a new message makes the held-back VERSION get handled too; its
        // reply carries mtype 8 and version 1.0.
        b.send(DEV, "<lkkast><msgtype>PING</msgtype><date>" + t + "q</date></lkkast>");
        String ver = b.awaitReceived("<dater>" + t + "v<", 10000);
        assertTrue(ver, ver.contains("<mtype>8</mtype>") && ver.contains("<version>1.0</version>"));
        assertTrue(TestSupport.await(() -> processed(t + "v").equals("[1]")));
    }

    @Test
    public void encryptedMessageNeedsTheAnnouncedKey() throws Exception {
        // The same 16-byte key encrypts the payload here and is announced below in ENC_SETTINGS.
        String key = Base64.getEncoder().encodeToString("0123456789abcdef".getBytes());
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"));
        String inner = "<lkkast><msgtype>WHITELABEL_CHANNEL</msgtype><channelid>3</channelid><channelname>Enc</channelname></lkkast>";
        String enc = "<lkkast><isenc>1</isenc><msg>" + Base64.getEncoder().encodeToString(c.doFinal(inner.getBytes("UTF-8"))) + "</msg></lkkast>";
        TestSupport.receive(h, enc);
        // With no key announced, the encrypted message is marked processed but creates no channel.
        eq("[1]", "SELECT Processed FROM Messages");
        eq("[]", "SELECT channelname FROM Channels");
        TestSupport.receive(h, "<lkkast><msgtype>ENC_SETTINGS</msgtype><keyid>1</keyid><method>AES/ECB/PKCS5Padding</method><enckey>" + key + "</enckey></lkkast>");
        TestSupport.receive(h, enc);
        eq("[Enc]", "SELECT channelname FROM Channels");
        // Three rows, all processed: the first encrypted message, the key settings and the
        // encrypted message decrypted after them.
        eq("[1, 1, 1]", "SELECT Processed FROM Messages ORDER BY _id");
    }

    @Test
    public void serverAckMarksChatMessageDelivered() throws Exception {
        connect();
        Bundle m = new Bundle();
        m.putString("cmuid", t);
        m.putString("ctid", "th" + t);
        m.putInt("ctt", 1);
        // The stored chat message is what the ack updates: its Status goes to 1.
        h.database.saveChatMessage(m);
        h.accountSettings.sendXmlMessage("<lkkast><cmuid>" + t + "</cmuid></lkkast>", 25, t, true, "th" + t);
        // The acknowledgement is handled asynchronously, so the test waits for the MSG_STAT
        // broadcast before checking.
        assertTrue(TestSupport.await(() -> !TestSupport.broadcasts("KAST.CHAT.MSG_STAT").isEmpty()));
        eq("[1]", "SELECT Status FROM ChatMessages WHERE cmuid=?", t);
        Bundle x = TestSupport.broadcasts("KAST.CHAT.MSG_STAT").get(0).getExtras();
        // For example, with t = T7 the expected string is "T7|thT7|1": cmuid, thread id and
        // status.
        assertEquals(t + "|th" + t + "|1", x.getString("cmuid") + "|" + x.getString("ctid") + "|" + x.getInt("status"));
        assertNotNull(b.awaitReceived(">" + t + "<", 10000));
    }

    @Test
    public void fetchPubSubItemStoresThePublishedItem() throws Exception {
        connect();
        // Published on the node only: the event goes to the backend itself, not the device
        String id = b.send("backend@localhost", "<lkkast><msgtype>PING</msgtype><date>" + t + "</date></lkkast>");
        LeafNode node = PubSubManager.getInstance(XmppMessageHandler.connection).getNode(Backend.NODE);
        // fetchPubSubItem takes a position rather than an id, so the published item is located by
        // its id in the node's item list.
        int idx = 0;
        for (Item i : node.<Item>getItems()) {
            if (id.equals(i.getId())) break;
            idx++;
        }
        h.fetchPubSubItem(Backend.NODE, "backend@localhost", idx);
        // The first seven characters prove the stored Xml begins at the lkkast root; the test
        // expects the row stored with Processed 0.
        eq("[<lkkast|0]", "SELECT substr(Xml, 1, 7)||'|'||Processed FROM Messages WHERE Xml LIKE ?", "%>" + t + "<%");
    }

    @Test
    public void badXmlIsFlaggedAndDropped() throws Exception {
        // The date element is never closed, so the XML is malformed.
        String bad = "<lkkast><msgtype>PING</msgtype><date>d</lkkast>";
        assertTrue(h.parseXml(bad).getBoolean("isError"));
        // Stores the bad XML directly as an unprocessed row, bypassing the receive path.
        h.database.saveItemXml(bad);
        TestSupport.receive(h, "<lkkast><msgtype>NONE</msgtype></lkkast>");
        // Receiving a valid message also leaves the earlier bad row processed, and neither message
        // queues a reply.
        eq("[1, 1]", "SELECT Processed FROM Messages ORDER BY _id");
        eq("[]", "SELECT _id FROM PendingMessages");
    }
}
