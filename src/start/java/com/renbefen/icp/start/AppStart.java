/*
 * Drives one run under HostRunner. It writes an account into preferences and reruns onCreate so
 * the app connects. Once logged in, the Backend sends each message file. When the database shows
 * that many processed rows, it prints notifications, broadcasts and table rows, then closes both
 * connections. Every wait goes through waitFor, which idles the main looper between polls so
 * posted work runs.
 */
package com.renbefen.icp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.renbefen.icp.core.XmppService;
import com.renbefen.icp.core.basecore.KastApplication;
import com.renbefen.icp.core.basecore.XmppMessageHandler;
import com.renbefen.icp.stubs.Backend;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The README's start: runs the app in its host against this machine's prosody and the backend
 * stand-in, which sends the lkkast XML files of a folder (-Dmessages=FOLDER), then prints the
 * notifications, broadcasts and stored rows that they caused.
 */
@RunWith(HostRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception {
        // The folder must exist, because listFiles returns null otherwise and the sort below
        // fails.
        File[] files = new File(System.getProperty("messages", "examples/messages")).listFiles((dir, name) -> name.endsWith(".xml"));
        // Sorted by name, so files go out in a fixed order, e.g. 01-channel.xml before
        // 02-kast.xml.
        Arrays.sort(files);
        // Logs in as backend on 5222, the usual XMPP client port.
        Backend backend = new Backend("localhost", 5222, "backend", "backend");
        // The device's account, as registration stores it
        KastApplication.prefs.edit()
                .putString("xmpp_domain", "localhost").putInt("xmpp_port", 5222)
                .putString("xmpp_username", "device").putString("xmpp_password", "device")
                .putString("display_name", "Kast").putString("device_id", "device-1").putLong("user_id", 7)
                .putInt("registration_status", 1).putString("backend_jid", "backend@localhost")
                .putString("api_url", backend.apiUrl()).commit();
        // The app's own start, now with an account
        KastApplication.app.onCreate();
        // Sending waits until the device's static connection exists and is authenticated.
        waitFor(() -> XmppMessageHandler.connection != null && XmppMessageHandler.connection.isAuthenticated());
        for (File file : files) {
            backend.send("device@localhost", new String(Files.readAllBytes(file.toPath()), "UTF-8").trim());
        }
        SQLiteDatabase db = XmppService.getInstance(KastApplication.app).database.getReadableDatabase();
        // Done once there is at least one processed row per sent file, e.g. three files need a
        // count of 3 or more.
        waitFor(() -> count(db, "SELECT COUNT(*) FROM Messages WHERE Processed=1") >= files.length);
        // The pause lets work started after processing finish, and the idle call then runs what it
        // posted to the main thread, such as the block Toast.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("\n== Notifications");
        NotificationManager nm = (NotificationManager) KastApplication.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Each line reads as title: text | big text, and a missing extra prints as null.
            System.out.println(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        }
        System.out.println("\n== Broadcasts");
        for (Intent intent : shadowOf(KastApplication.app).getBroadcastIntents()) {
            System.out.println(intent.getAction() + " " + (intent.getExtras() == null ? "" : intent.getExtras()));
        }
        System.out.println("\n== Stored rows");
        for (String table : new String[]{"Channels", "Kasts", "Polls", "ChatThreads", "ChatMessages", "PendingMessages", "PendingAcks", "AppState"}) {
            Cursor c = db.rawQuery("SELECT * FROM " + table, null);
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(table + ":");
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Null columns and forXml are left out to keep each row on one readable line.
                    if (!c.isNull(i) && !c.getColumnName(i).equals("forXml")) {
                        row.append(" ").append(c.getColumnName(i)).append("=").append(c.getString(i));
                    }
                }
                System.out.println(row);
            }
            c.close();
        }
        XmppMessageHandler.connection.disconnect();
        backend.close();
    }

    /**
     * Reads the first column of the first row, so it fits single-value queries such as COUNT(*).
     */
    private static long count(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls at most 300 times 100 ms, about 30 seconds; on timeout it returns without error
        // and the run goes on with whatever state exists.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            // Idling first runs the main-thread work posted since the last check, so a condition
            // that depends on it can become true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
