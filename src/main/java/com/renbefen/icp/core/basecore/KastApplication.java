/*
 * Holds process-wide state. onCreate publishes the instance and the default preferences in static
 * fields and loads the account settings. With a stored account it then connects the XMPP service
 * on a background thread. Other classes read app, prefs and settings statically, so they work only
 * after onCreate has run. The helpers send broadcasts, show the block notice on the main thread,
 * open a payment address, and start or stop server sync by flagging the local database and sending
 * a type 9 lkkast message.
 */
package com.renbefen.icp.core.basecore;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.renbefen.icp.core.AccountSettings;
import com.renbefen.icp.core.LocalDatabase;
import com.renbefen.icp.core.XmppService;

public class KastApplication extends Application
{
    public static KastApplication app;
    public static SharedPreferences prefs;
    // The Kast and the chat thread that a screen shows now
    public static long activeKastId = 0;
    public static String activeChatId = "";
    public AccountSettings settings;
    public int updateFlag = 0;
    public boolean appVisible = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so AccountSettings and the connect thread can already reach
        // app.
        app = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        settings = new AccountSettings(this);
        // With a stored XMPP account, connect
        if (settings.username != null) {
            // connect does network work, which Android does not allow on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    XmppService.getInstance(KastApplication.this).connect();
                }
            }).start();
        }
    }

    // Sticky intents reach a screen that opens later, too
    public void sendIntent(Intent intent, boolean sticky) {
        if (sticky) {
            sendStickyBroadcast(intent);
        } else {
            sendBroadcast(intent);
        }
    }

    // Asks the screens to reload their data
    public void notifyDataChanged() {
        sendBroadcast(new Intent("LKAPP.DATA.CHANGE"));
    }

    public void showDeviceBlocked() {
        // A Toast must be shown on the main looper, and callers may be on other threads, such as
        // the XMPP one.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Shows an empty text if block_info was never stored.
                Toast.makeText(app, prefs.getString("block_info", ""), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showPaymentDialog(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // An application context has no task of its own, so an activity started from it needs this
        // flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void startSync() {
        new LocalDatabase(this).setSyncPending(true);
        requestSync(1);
    }

    public void stopSync() {
        new LocalDatabase(this).setSyncPending(false);
        requestSync(0);
    }

    private void requestSync(int sync) {
        // sync is 1 to ask the server to start syncing and 0 to stop, so startSync sends
        // <sync>1</sync>.
        String xml = "<lkkast><mtype>9</mtype><sync>" + sync + "</sync><dates>" + settings.currentTimeString() + "</dates><deviceid>" + settings.deviceId + "</deviceid></lkkast>";
        settings.sendXmlMessage(xml, 9, "SYNC", true, "");
    }
}
