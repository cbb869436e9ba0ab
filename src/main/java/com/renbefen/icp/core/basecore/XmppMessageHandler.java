/*
 * Connects the app to its XMPP server, turns each incoming lkkast XML payload into a Bundle, and
 * acts on that Bundle according to its "msgtype". parseXml walks the payload with one shared pull
 * parser, and parseElement maps each recognised tag to a typed Bundle entry. decryptMessage
 * reparses an inner payload when the outer one is flagged as encrypted. handleMessage stores the
 * data through LocalDatabase and passes a subset to broadcastMessage, which sends local Intents
 * and, when alert flags allow, calls notifyNewKast, showChatNotification or
 * notifyPrivateChatRequest. The static connection is shared by every instance, so connect,
 * sendChatMessage and sendPendingMessages all act on the one session that connectToServer built
 * most recently.
 */
package com.renbefen.icp.core.basecore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;

import base.data.api.model.AppRole;
import base.data.api.net.http.ApiRequest;

import com.renbefen.icp.R;
import com.renbefen.icp.activities.KastChatActivity;
import com.renbefen.icp.activities.UnreadActivity;
import com.renbefen.icp.core.AccountSettings;
import com.renbefen.icp.core.AppSettingsParser;
import com.renbefen.icp.core.ForegroundChecker;
import com.renbefen.icp.core.LocalDatabase;
import com.renbefen.icp.core.XmppService;
import com.renbefen.icp.utils.BulkCabinetDownloader;
import com.renbefen.icp.utils.ScriptUpdater;

import java.io.StringReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class XmppMessageHandler
{
    /**
     * Static, so every handler instance and the static sendChatMessage share one XMPP session.
     * Each real connect attempt in connectToServer replaces this reference with a brand new
     * XMPPTCPConnection object. Any code that kept the previous reference still holds the old
     * object, which is never reused here. Reads of this field are not guarded by a common lock,
     * because sendChatMessage is static and unsynchronized while connectToServer is synchronized
     * on the instance.
     */
    public static XMPPTCPConnection connection;
    /**
     * Static holder for the listener built in registerStanzaListener. Each call overwrites the
     * field with a fresh StanzaListenerImpl, so the field only ever refers to the most recently
     * registered listener, whichever handler instance created it.
     */
    static StanzaListener stanzaListener;
    /**
     * Copied from KastApplication.app.settings when the field initializer runs, so the application
     * object and its settings must already exist before any subclass is constructed; otherwise
     * construction fails with a NullPointerException. Several methods below read
     * KastApplication.app.settings directly instead of this field, so both routes must refer to
     * the same settings object for their reads to agree.
     */
    public AccountSettings accountSettings = KastApplication.app.settings;
    public LocalDatabase database;
    /**
     * One pull parser per instance, reused by every parseXml call through setInput. parseXml and
     * parseElement are both synchronized on the instance, so two payloads never interleave on this
     * parser. If the factory fails in the constructor the field stays null; setInput then throws,
     * and every parseXml call returns a Bundle with "isError" set to true.
     */
    private XmlPullParser xmlParser;
    /**
     * Static, so it blocks a second connection attempt from any instance, not only this one.
     * connectToServer sets it before building the connection and clears it on both the success
     * path and the exception path, so it never stays true after an attempt returns.
     */
    private static boolean connecting = false;
    /**
     * Starts at construction time and drives a three second sound throttle. Example: with
     * lastNotifyTime at 10000 ms, a notification at 11500 ms gives 13000 > 11500, so no sound is
     * attached; one at 13000 ms gives 13000 <= 13000, so sound is allowed. showChatNotification
     * and notifyPrivateChatRequest always update it, while notifyNewKast updates it only when
     * "isprechmsg" is 0.
     */
    private long lastNotifyTime = System.currentTimeMillis();
    /**
     * Holds the text passed to the most recent parseXml call on this instance, even when that
     * parse failed. handleMessage passes it to database.queueAck, so it only matches the message
     * being handled if parseXml for that message ran last on this same instance.
     */
    private String rawXml = "";

    /**
     * Subclasses supply the Context; only the LocalDatabase uses it, while notifications and
     * broadcasts elsewhere go through KastApplication.app.
     */
    protected XmppMessageHandler(Context context)
    {
        // Each instance opens its own LocalDatabase, which is the one that handleMessage, the
        // notification methods and sendPendingMessages read and write.
        database = new LocalDatabase(context);
        try {
            // A factory or parser failure is swallowed here and leaves xmlParser null, which
            // surfaces later only as error Bundles from parseXml.
            xmlParser = XmlPullParserFactory.newInstance().newPullParser();
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Synchronized on the instance and called only from connectToServer, after the new connection
     * object exists and before connect(). Adding the ConnectionStateListener before connecting
     * means it sees state events from the very first connection attempt. Calling it at any other
     * time would attach a second listener to the same connection.
     */
    private synchronized void registerConnectionListener()
    {
        connection.addConnectionListener(new ConnectionStateListener(this));
    }

    /**
     * Returns true only when this call itself built, connected and logged in a new session. It
     * returns false when a session is already connected or another attempt is in flight, and
     * connect() treats that false as "no new session". When an exception ends the attempt, the
     * result is whether the connection had already authenticated. For example, if login succeeded
     * but registering the provider or sending presence threw, the method still returns true.
     */
    private synchronized boolean connectToServer()
    {
        // If the connection object exists and is connected,
        // or a connection is in progress, there is nothing to do
        if (connection != null && connection.isConnected())
        {
            // Returning false for an already live session makes connect() skip resetSession and
            // sendPendingMessages, so those run once per fresh login rather than on every
            // connect() call.
            return false;
        }
        else if (connecting)
        {
            // A second caller arriving while an attempt is running gets false immediately; it does
            // not wait for that attempt to finish.
            return false;
        }

        // Set before any configuration or network work, so a concurrent call that arrives during
        // the slow connect and login steps sees the flag and returns.
        connecting = true;

        try {
            XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
            builder.setXmppDomain(accountSettings.xmppDomain);
            builder.setPort(accountSettings.port);
            builder.setUsernameAndPassword(accountSettings.username, accountSettings.password);
            // TLS is chosen by a string resource rather than by account settings: the value "0"
            // turns security off, and any other value makes TLS required, so a server without TLS
            // then fails the connect.
            if (KastApplication.app.getResources().getString(R.string.enable_tls).equals("0")) {
                builder.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            } else {
                builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            }
            // Compression is off, and the host is set to the same value as the XMPP domain, so the
            // server is reached by that name instead of a separate host setting.
            builder.setCompressionEnabled(false);
            builder.setHost(accountSettings.xmppDomain);
            // A fixed resource name means every login from this app uses the same full JID
            // resource for the account.
            builder.setResource("MobileClient");
            XMPPTCPConnectionConfiguration config = builder.build();
            // Dropping the reference before creating the replacement means that if the
            // XMPPTCPConnection constructor throws, connection stays null and the catch block
            // returns false instead of reporting the old session's state.
            connection = null; // For redundancy
            connection = new XMPPTCPConnection(config);
            // Smack waits up to 30000 ms (30 seconds) for replies such as login and IQ results
            // before it throws a timeout.
            connection.setReplyTimeout(30000);
            // Stream management with resumption lets sendChatMessage use isSmAvailable and
            // register per-stanza acknowledgement listeners; without it every send attempt returns
            // false.
            connection.setUseStreamManagementResumption(true);
            connection.setUseStreamManagement(true);
            // Must come before connect() so that ConnectionStateListener observes the initial
            // connection and any failure it reports.
            registerConnectionListener();
            connection.connect();
            connection.login();
            // Registers the PubSub event extension parser with Smack's global ProviderManager. It
            // runs only after a successful login, so an attempt that fails earlier does not
            // register it. Repeat registrations for the same element and namespace replace the
            // earlier provider.
            ProviderManager.addExtensionProvider("event", "http://jabber.org/protocol/pubsub#event", new PubSubExtensions.EventExtensionProvider());
            // An available presence with status "online" is sent after login so the server treats
            // this client as online.
            Presence presence = new Presence(Presence.Type.available);
            presence.setStatus("online");
            connection.sendStanza(presence);
            // Cleared before returning true so the next caller can start a new attempt if this
            // session later drops.
            connecting = false;
            return true;
        } catch (Exception ex) {
            // When auto-reconnect is on, a failed attempt sends the "onXmppConnectionLost" Intent
            // with From set to "ErrorOnConnection". The receiver of that Intent decides whether
            // and when to retry.
            if (accountSettings.isAutoReconnect()) {
                Intent intent = new Intent();
                intent.setAction("onXmppConnectionLost");
                intent.putExtra("From", "ErrorOnConnection");
                KastApplication.app.sendIntent(intent, false);
            }
            connecting = false;
            // For example, a failure at connect() leaves the connection unauthenticated and
            // returns false; a failure after login returns true.
            return connection != null && connection.isAuthenticated();
        }
    }

    /**
     * Attaches one asynchronous stanza listener, filtered by StanzaListenerConfig, to the current
     * static connection. Smack calls async listeners off the connection's reader thread, so
     * StanzaListenerImpl may run concurrently with other work here. If connection is still null,
     * the NullPointerException is swallowed and nothing is registered, so this only has an effect
     * once connect has created a connection.
     */
    synchronized final void registerStanzaListener() {
        try {
            // The filter and the listener both receive this handler, which lets them call back
            // into parsing and handling on the same instance.
            StanzaListenerConfig stanzaFilter = new StanzaListenerConfig(this);
            // Prepare a listener to handle incoming message
            stanzaListener = new StanzaListenerImpl(this);
            // Add the listener to the connection
            connection.addAsyncStanzaListener(stanzaListener, stanzaFilter);
        } catch (Exception ex) {

        }
    }

    /**
     * Runs only when the local role list holds exactly one role; with zero roles, several roles or
     * a null list it does nothing. It reports that single role to the server as the user's
     * selection and leaves the outcome to RoleSelectionCallback, which receives the role id and
     * the full list.
     */
    final void selectDefaultRole() {
        ArrayList<AppRole> roles = database.getRoleList();
        // If only one role exists, select it
        if (roles != null && roles.size() == 1) {
            // Send the selected role
            long roleid = roles.get(0)._id;
            try {
                // Example: for a role with _id 42 the request body is
                // {"_mob_command":"AppRoleUpdateUserSelectedRole","MobParam":{"roleid":42,"switch":0,"deviceid":<deviceId>}};
                // JSONObject may emit the keys in any order.
                JSONObject paramObject = new JSONObject();
                paramObject.put("roleid", roleid);
                paramObject.put("switch", 0);
                paramObject.put("deviceid", KastApplication.app.settings.deviceId);
                JSONObject rootObject = new JSONObject();
                rootObject.put("_mob_command", "AppRoleUpdateUserSelectedRole");
                rootObject.put("MobParam", paramObject);
                final String postData = rootObject.toString();
                // The request is sent asynchronously through execute, so this method returns
                // before the server replies. A JSON or request setup exception is swallowed, and
                // in that case no role update is sent.
                new ApiRequest(KastApplication.app, false, postData, null, new RoleSelectionCallback(this, roleid, roles)).execute();
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Builds the single chat notification (ID 2) for an incoming chat message. In the foreground,
     * tapping it opens KastChatActivity for the message's thread, with titles chosen from the
     * thread row. In the background the tap target is an empty Intent and the text has no message
     * part. The same notification slot is shared with notifyPrivateChatRequest, so each call
     * replaces whatever either method showed last. Every exception is swallowed, so a failure
     * anywhere shows nothing.
     */
    public void showChatNotification(Bundle bundle) {
        // If in app notification not required, return
        if (KastApplication.app.getResources().getString(R.string.inapp_notif_required).equals("0")) {
            return;
        }
        // If no notification, return
        if (!KastApplication.app.settings.notificationsEnabled)
            return;
        try
        {
            PendingIntent pIntent = null;
            String msgtext = "";
            ForegroundChecker checker = new ForegroundChecker(KastApplication.app);
            // Only the foreground path reads the thread row and fills msgtext, so a background
            // notification reads "sender:" with an empty message part.
            if (checker.isForeground()) {
                String ctid = "";
                // Bundles with "ctt" 5 are keyed by "cmdid" and all others by "ctid".
                // broadcastMessage makes the same choice, so the two must stay in step.
                if(bundle.getInt("ctt") == 5)
                    ctid = bundle.getString("cmdid");
                else
                    ctid = bundle.getString("ctid");
                // The row is read directly after the count check; when the thread is unknown
                // locally (count 0), no Intent is built and pIntent stays null.
                Cursor c = database.getChatThread(ctid);
                if (c.getCount() > 0) {
                    // Create new activity and set parameters
                    Intent intent = new Intent(KastApplication.app, KastChatActivity.class);
                    intent.putExtra("requestFrom", "Notification");
                    intent.putExtra("pthreadid", c.getLong(c.getColumnIndex("_id")));
                    intent.putExtra("kastid", c.getLong(c.getColumnIndex("KastID")));
                    intent.putExtra("channelid", c.getLong(c.getColumnIndex("ChannelID")));
                    intent.putExtra("threadtype", c.getInt(c.getColumnIndex("ThreadType")));
                    // Title and subtitle come from different columns per ThreadType. Type 1 uses
                    // ThreadCreatorName and Title. Type 2 uses Title and ChannelName. Type 3 uses
                    // ThreadCreatorName and ChannelName. Type 4 uses ChannelName and
                    // ChannelHandle. Any other type is handled as a one-to-one thread that also
                    // carries the creator's number.
                    if (c.getInt(c.getColumnIndex("ThreadType")) == 1 || c.getInt(c.getColumnIndex("ThreadType")) == 2) {
                        if (c.getInt(c.getColumnIndex("ThreadType")) == 1) {
                            intent.putExtra("title", c.getString(c.getColumnIndex("ThreadCreatorName")));
                            intent.putExtra("titlesub", c.getString(c.getColumnIndex("Title")));
                        } else {
                            intent.putExtra("title", c.getString(c.getColumnIndex("Title")));
                            intent.putExtra("titlesub", c.getString(c.getColumnIndex("ChannelName")));
                        }
                    } else if (c.getInt(c.getColumnIndex("ThreadType")) == 3 || c.getInt(c.getColumnIndex("ThreadType")) == 4) {
                        if (c.getInt(c.getColumnIndex("ThreadType")) == 3) {
                            intent.putExtra("title", c.getString(c.getColumnIndex("ThreadCreatorName")));
                            intent.putExtra("titlesub", c.getString(c.getColumnIndex("ChannelName")));
                        } else {
                            intent.putExtra("title", c.getString(c.getColumnIndex("ChannelName")));
                            intent.putExtra("titlesub", c.getString(c.getColumnIndex("ChannelHandle")));
                        }
                    } else {
                        intent.putExtra("title", c.getString(c.getColumnIndex("ThreadCreatorName")));
                        intent.putExtra("onetoonedestdid", c.getString(c.getColumnIndex("ThreadCreatorDID")));
                        String mobileNumber = c.getString(c.getColumnIndex("ThreadCreatorNo"));
                        // The number is shown in full only when ChatThreadOneToOneStatus is 2; any
                        // other status masks it.
                        if (c.getInt(c.getColumnIndex("ChatThreadOneToOneStatus")) != 2) {
                            // Mask the middle of the number
                            String masked = mobileNumber.substring(4, mobileNumber.length() - 2).replaceAll("[[a-z][0-9]]", "X");
                            intent.putExtra("titlesub", mobileNumber.substring(0, 4) + masked + mobileNumber.substring(mobileNumber.length() - 2, mobileNumber.length()));
                        } else {
                            intent.putExtra("titlesub", mobileNumber);
                        }
                    }
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                    // replaces its extras, so the notification always opens the thread of the
                    // latest message.
                    pIntent = PendingIntent.getActivity(KastApplication.app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Content type 0 shows the decoded "cmc" text; types 1 to 4 show a fixed media
                    // label; any other value leaves msgtext empty.
                    switch (bundle.getInt("cmct")) {
                        case 0: {
                            msgtext = bundle.getString("cmc");
                            break;
                        }
                        case 1: {
                            msgtext = "Shared a Image";
                            break;
                        }
                        case 2: {
                            msgtext = "Shared a Video";
                            break;
                        }
                        case 3: {
                            msgtext = "Shared an Audio";
                            break;
                        }
                        case 4: {
                            msgtext = "Shared a Document";
                            break;
                        }
                    }
                }
                // The cursor is closed on both the found and not-found paths; it is not closed if
                // an exception was thrown before this line.
                c.close();
            } else {
                // With the app in the background the notification still needs a content intent, so
                // an empty one is used; tapping it only dismisses the notification through
                // setAutoCancel.
                pIntent = PendingIntent.getActivity(KastApplication.app, 0, new Intent(), 0);
            }
            Notification.Builder mBuilder = new Notification.Builder(KastApplication.app).setSmallIcon(R.drawable.ic_launcher).setContentTitle(accountSettings.displayName).setContentText(bundle.getString("cmfn") + ":" + msgtext).setAutoCancel(true);
            Notification.BigTextStyle style = new Notification.BigTextStyle();
            // The expanded text puts the database's latest title before the sender and message,
            // separated by a comma, while the collapsed text and ticker show only
            // "sender:message".
            style.bigText(database.getLatestTitle() + "," + bundle.getString("cmfn") + ":" + msgtext);
            mBuilder.setStyle(style);
            mBuilder.setTicker(bundle.getString("cmfn") + ":" + msgtext);
            // Sound is attached when at least three seconds have passed since the last
            // notification and neither the global mute nor the channel mute is on. Bundles with
            // "ctt" 5 always get sound, which bypasses the throttle and both mute settings.
            if ((lastNotifyTime + 3000 <= System.currentTimeMillis() && (!KastApplication.app.settings.muteSound && database.getChannelMuteState(bundle.getLong("serverchannelid")) == 0))
                    || bundle.getInt("ctt") == 5) {
                int soundId = 0;
                // Sound choice depends on "ctt": 5 plays the bundled private_chat raw resource,
                // and every other value plays the system default notification sound.
                if (bundle.getInt("ctt") == 5) {
                    // Set custom sound to private chat
                    soundId = R.raw.private_chat;
                } else {
                    // Use default sound
                    soundId = RingtoneManager.TYPE_NOTIFICATION;
                }
                Uri soundUri = null;
                // soundId holds either a raw resource id or the RingtoneManager type constant, and
                // the comparison tells the two apart. It relies on R.raw.private_chat never being
                // equal to TYPE_NOTIFICATION.
                if (soundId == RingtoneManager.TYPE_NOTIFICATION) {
                    // Choose default sound
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    // Set external sound
                    soundUri = Uri.parse("android.resource://" + KastApplication.app.getPackageName() + "/" + soundId);
                }
                mBuilder.setSound(soundUri);
            }
            // Updated whether or not sound was attached, so a steady stream of messages less than
            // three seconds apart stays silent after the first one.
            lastNotifyTime = System.currentTimeMillis();
            mBuilder.setContentIntent(pIntent);
            // ID 2 is shared with notifyPrivateChatRequest, and notifyNewKast uses 1, so chat
            // alerts and kast alerts each occupy one slot and replace earlier ones of the same
            // kind.
            int notifyID = 2;
            Notification not = mBuilder.build();
            NotificationManager mNotifyMgr = (NotificationManager) KastApplication.app.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(notifyID, not);
        }
        catch (Exception ex)
        {
            //
        }
    }

    /**
     * Retries every queued outgoing chat message through sendChatMessage. Rows that were handed to
     * Smack are deleted one by one and reported to accountSettings.onMessageSent. It is called
     * from connect right after a fresh login, so messages queued while offline go out on the new
     * session.
     */
    public void sendPendingMessages() {
        try {
            Cursor c = database.getPendingMessages();
            if (c.getCount() > 0) {
                // The getCount check guards the do-while, which would otherwise read the first row
                // of an empty cursor.
                c.moveToFirst();
                do {
                    String tojid = c.getString(c.getColumnIndex("ToJID"));
                    String content = c.getString(c.getColumnIndex("Content"));
                    long rowid = c.getLong(c.getColumnIndex("_id"));
                    int acktype = c.getInt(c.getColumnIndex("AckType"));
                    String cmuid = c.getString(c.getColumnIndex("UID"));
                    String fromjid = c.getString(c.getColumnIndex("ExtraInfo"));
                    // The pending row's _id is passed as the threadID argument, and its ExtraInfo
                    // column as the ctid argument, which MessageAckListener receives along with a
                    // PendingMessageCallback for this handler.
                    if (sendChatMessage(tojid, content, rowid, acktype, cmuid, fromjid, new PendingMessageCallback(this))) {
                        // A row is deleted only when sendChatMessage returned true, meaning Smack
                        // accepted it for sending, not that the server acknowledged it.
                        database.deletePendingMessage(rowid);
                        accountSettings.onMessageSent(content, acktype, cmuid, fromjid);
                    }
                    c.moveToNext();
                } while (!c.isAfterLast());
                // Runs once after the loop whenever at least one row was read, independent of how
                // many sends succeeded.
                database.clearPendingMessages();
            }
            // Any exception inside the loop skips both clearPendingMessages and this close, and
            // the method returns quietly.
            c.close();
        } catch (Exception ex) {

        }
    }

    /**
     * Broadcasts "KAST.CHAT.MSG_STAT" with the given status. The first parameter is written under
     * the "ctid" extra and the second under "cmuid". handleAckType calls it with (ctid, cmuid), so
     * each extra ends up holding the caller's value of the same name.
     */
    private void broadcastMessageStatus(String cmuid, String ctid, int status) {
        if (KastApplication.app != null) {
            Intent i = new Intent();
            i.setAction("KAST.CHAT.MSG_STAT");
            i.putExtra("ctid", cmuid);
            i.putExtra("status", status);
            i.putExtra("cmuid", ctid);
            KastApplication.app.sendBroadcast(i);
        }
    }

    /**
     * Shows the private-chat request notification in slot 2, opening KastChatActivity on thread
     * type 5 for the thread that database.getThreadId finds for "ctid". Unlike
     * showChatNotification, it always builds the tap target, whether or not the app is in the
     * foreground.
     */
    public void notifyPrivateChatRequest(Bundle chatExtras) {
        try {
            Intent intent = new Intent(KastApplication.app, KastChatActivity.class);
            intent.putExtra("pthreadid", database.getThreadId(5, chatExtras.getString("ctid")));
            intent.putExtra("kastid", 0);
            intent.putExtra("channelid", 0);
            intent.putExtra("threadtype", 5);
            intent.putExtra("title", chatExtras.getString("cmfn"));
            intent.putExtra("onetoonedestdid", chatExtras.getString("cmfp"));
            String mobileNumber = chatExtras.getString("cmfp");
            // A "cmrtp" of 2 shows the sender's number in full; every other value masks it the
            // same way as showChatNotification, with the same six-character minimum.
            if (chatExtras.getInt("cmrtp") == 2) {
                intent.putExtra("titlesub", mobileNumber);
            } else {
                // Mask the middle of the number
                String masked = mobileNumber.substring(4, mobileNumber.length() - 2).replaceAll("[[a-z][0-9]]", "X");
                intent.putExtra("titlesub", mobileNumber.substring(0, 4) + masked + mobileNumber.substring(mobileNumber.length() - 2, mobileNumber.length()));
            }
            PendingIntent pIntent = PendingIntent.getActivity(KastApplication.app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            String msgtext = "";
            // Values 0 and 1 share the request text, 2 and 3 have their own texts, and any other
            // value leaves the message part empty.
            switch (chatExtras.getInt("cmrtp")) {
                case 0:
                case 1: {
                    msgtext = "Request for private chat";
                    break;
                }
                case 2: {
                    msgtext = "Private Chat Request Accepted";
                    break;
                }
                case 3: {
                    msgtext = "Not Accepting Private Chat";
                    break;
                }
            }
            Notification.Builder mBuilder = new Notification.Builder(KastApplication.app).setSmallIcon(R.drawable.ic_launcher).setContentTitle(accountSettings.displayName).setContentText(chatExtras.getString("cmfn") + ":" + msgtext).setAutoCancel(true);
            Notification.BigTextStyle style = new Notification.BigTextStyle();
            style.bigText(database.getLatestTitle() + "," + chatExtras.getString("cmfn") + ":" + msgtext);
            mBuilder.setStyle(style);
            mBuilder.setTicker(chatExtras.getString("cmfn") + ":" + msgtext);
            // Only the three second throttle and the global mute gate the sound here; there is no
            // per-channel mute check, and the sound is always the private_chat resource.
            if (lastNotifyTime + 3000 <= System.currentTimeMillis()) {
                if (!KastApplication.app.settings.muteSound) {
                    mBuilder.setSound(Uri.parse("android.resource://" + KastApplication.app.getPackageName() + "/" + R.raw.private_chat));
                }
            }
            lastNotifyTime = System.currentTimeMillis();
            mBuilder.setContentIntent(pIntent);
            int notifyID = 2;
            Notification not = mBuilder.build();
            NotificationManager mNotifyMgr = (NotificationManager) KastApplication.app.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(notifyID, not);
        } catch (Exception ex) {

        }
    }

    /**
     * Only ack types 25 and 26 do anything, and both do the same thing: mark the message delivered
     * with value 1 in a new LocalDatabase on the application context, then broadcast status 1.
     * Every other ack type is ignored, and the message argument is not used.
     */
    final void handleAckType(String message, int acktype, String cmuid, String ctid) {
        switch (acktype) {
            case 25: {
                LocalDatabase lh = new LocalDatabase(KastApplication.app);
                lh.markDelivered(cmuid, 1);
                broadcastMessageStatus(ctid, cmuid, 1);
                break;
            }
            case 26: {
                LocalDatabase lh = new LocalDatabase(KastApplication.app);
                lh.markDelivered(cmuid, 1);
                broadcastMessageStatus(ctid, cmuid, 1);
                break;
            }
        }
    }

    /**
     * Sends one chat-type message and returns whether Smack accepted it for sending. It returns
     * false without sending when there is no active connected network, no connection object, no
     * live XMPP connection, no stream management, or a dropped stream that could still be resumed.
     * A true result does not mean the server received it; delivery is reported later through the
     * MessageAckListener built here with the handler callback.
     */
    public static boolean sendChatMessage(String toJid, String message, long threadID, int ackType, String cmuid, String ctid, XmppCallbacks.AckCallback handler) {
        // check if the device is connected
        boolean isDeviceConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) KastApplication.app
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo may return null when no network is up, so both the null check and
        // isConnected are needed before the device counts as online.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            isDeviceConnected = true;
        }
        // This check runs after the network lookup, so a null connection returns false whatever
        // the network state.
        if (connection == null)
            return false;
        if (connection.isConnected() && isDeviceConnected) {
            if (connection.isSmAvailable() == false)
                return false;
            // While a dropped stream is still resumable, sending is refused so the message stays
            // queued for the caller instead of being sent on a half-open session.
            if (connection.isDisconnectedButSmResumptionPossible())
                return false;
            try {
                Message msg = new Message();
                msg.setBody(message);
                msg.setType(Message.Type.chat);
                // The acknowledgement listener is keyed by the stanza id and registered before
                // send. If it were registered after send, a fast stream management ack could
                // arrive first and be missed.
                connection.addStanzaIdAcknowledgedListener(msg.getStanzaId(), new MessageAckListener(threadID, handler, message, ackType, cmuid, ctid));
                // A malformed toJid makes JidCreate throw; that exception, or any failure in send,
                // is caught and reported as false.
                EntityBareJid jid = JidCreate.entityBareFrom(toJid);
                ChatManager.getInstanceFor(connection).chatWith(jid).send(msg);
            } catch (Exception ex) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Synchronized wrapper that only does post-login work on a fresh session: it resets the
     * database session state, then flushes queued messages. The order matters, because the reset
     * runs before any pending message is sent on the new session.
     */
    public synchronized boolean connect()
    {
        boolean connResult = connectToServer();
        if (connResult) {
            database.resetSession();
            sendPendingMessages();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps a handled message to local broadcasts and, for some types, user alerts. Most cases send
     * an Intent whose action and extras depend on "msgtype". A Bundle without "msgtype" makes the
     * string switch throw a NullPointerException, which this method does not catch. handleMessage
     * calls this method inside its own try, so a failure here ends that message's handling without
     * reaching the remaining steps.
     */
    public void broadcastMessage(Bundle bundle) {
        if (KastApplication.app != null) {
            switch (bundle.getString("msgtype")) {
                case "USER_UNSUBSCRIBE":
                case "OWNER_UNSUBSCRIBE":
                case "KAST":
                case "PRE_SUBKAST":
                case "CHANNEL_SUBAPPROVAL":
                case "CHANNEL_SUBREJECT":
                case "CHANNEL_SUBAPPROVAL_WAITING":
                case "CHANNEL_NOOPERATION":
                case "KAST_APPROVAL":
                case "KAST_APPROVAL_RECEIPT":
                case "CHANNEL_SUB_REQUEST":
                case "DEVICE_REG_APPROVAL":
                case "SURVEY":
                // The kast family sends "NewMsg" with the channel and type. A notification is
                // raised only when notifications are on and the channel's alert flag is exactly 1.
                case "KAST_SYNC": {
                    if (KastApplication.app != null) {
                        Intent intent = new Intent();
                        intent.setAction("NewMsg");
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        intent.putExtra("messagetype", bundle.getString("msgtype"));
                        KastApplication.app.sendBroadcast(intent);
                    }
                    // Notify if setting permission
                    if (KastApplication.app.settings.notificationsEnabled && database.getChannelAlertFlag(bundle.getLong("serverchannelid")) == 1) {
                        notifyNewKast(bundle);
                    }
                    break;
                }
                // Poll arrivals send "NewMsg" without the message type extra, so receivers cannot
                // tell a poll from another "NewMsg" by that extra.
                case "POLL_NEW":
                case "POLL_APPROVAL":
                case "POLL_APPROVAL_RECEIPT": {
                    if (KastApplication.app != null) {
                        Intent intent = new Intent();
                        intent.setAction("NewMsg");
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        KastApplication.app.sendBroadcast(intent);
                    }
                    // Notify if setting permission
                    if (KastApplication.app.settings.notificationsEnabled && database.getChannelAlertFlag(bundle.getLong("serverchannelid")) == 1) {
                        notifyNewKast(bundle);
                    }
                    break;
                }
                case "POLL_RESULT":
                case "POLL_CLOSE": {
                    if (KastApplication.app != null) {
                        Intent intent = new Intent();
                        intent.setAction("NewMsg");
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        KastApplication.app.sendBroadcast(intent);
                    }
                    // "LKPOLLRESULT" is sent only while KastApplication.activeKastId is non-zero;
                    // otherwise only "NewMsg" goes out.
                    if (KastApplication.activeKastId != 0) {
                        Intent intent = new Intent();
                        intent.setAction("LKPOLLRESULT");
                        intent.putExtra("serverKastID", bundle.getLong("serverkastid"));
                        KastApplication.app.sendBroadcast(intent);
                    }
                    break;
                }
                case "APP_ROLES": {
                    // Reserved
                    break;
                }
                case "CHANNEL_PROPERTYUPDATE": {
                    if (KastApplication.app != null) {
                        Intent intent = new Intent();
                        intent.setAction("NewMsg");
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        KastApplication.app.sendBroadcast(intent);
                    }
                    break;
                }
                case "SYS_FIELD_UPDATE": {
                    // Reserved
                    break;
                }
                case "PREV_KAST_STATUS": {
                    if (KastApplication.app != null) {
                        Intent intent = new Intent();
                        intent.setAction("PreviousKastStatus");
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        intent.putExtra("haskast", bundle.getInt("haskast"));
                        KastApplication.app.sendBroadcast(intent);
                    }
                    break;
                }
                // KAST_CHAT selects the thread key the same way as showChatNotification. An
                // "isdelrecp" of 1 becomes a status-2 "KAST.CHAT.MSG_STAT" update sent through
                // sendIntent; anything else becomes "KAST.CHAT.NEWMSG" followed by an alert check.
                case "KAST_CHAT": {
                    if (KastApplication.app != null) {
                        String ctid = "";
                        if (bundle.getInt("ctt") == 5) {
                            ctid = bundle.getString("cmdid");
                        } else {
                            ctid = bundle.getString("ctid");
                        }
                        if (bundle.getInt("isdelrecp") == 1) {
                            Intent i = new Intent();
                            i.setAction("KAST.CHAT.MSG_STAT");
                            i.putExtra("ctid", ctid);
                            i.putExtra("status", 2);
                            i.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                            i.putExtra("serverkastid", bundle.getLong("serverkastid"));
                            i.putExtra("cmuid", bundle.getString("cmuid"));
                            KastApplication.app.sendIntent(i, true);
                        } else {
                            Intent i = new Intent();
                            i.setAction("KAST.CHAT.NEWMSG");
                            i.putExtra("ctid", ctid);
                            i.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                            i.putExtra("serverkastid", bundle.getLong("serverkastid"));
                            i.putExtra("cmuid", bundle.getString("cmuid"));
                            i.putExtra("reloadadapter", 0);
                            KastApplication.app.sendBroadcast(i);
                            // Alert rules depend on "ctt". For 1 and 2 the kast alert flag must be
                            // 1; for 3 and 4 the group alert flag must be 1; 5 needs only
                            // notificationsEnabled. Other values produce no alert.
                            if (bundle.getInt("ctt") == 1 || bundle.getInt("ctt") == 2) {
                                if (database.getKastAlertFlag(bundle.getLong("serverkastid")) == 1 && KastApplication.app.settings.notificationsEnabled) {
                                    // A notification is shown only when the message's thread is
                                    // not the active chat and the channel alert flag is 1.
                                    // Otherwise the device vibrates for 40 ms, which includes
                                    // messages for the chat already on screen.
                                    if (!KastApplication.activeChatId.equals(ctid) && database.getChannelAlertFlag(bundle.getLong("serverchannelid")) == 1) {
                                        showChatNotification(bundle);
                                    } else {
                                        Vibrator v = (Vibrator) KastApplication.app.getSystemService(Context.VIBRATOR_SERVICE);
                                        v.vibrate(40);
                                    }
                                }
                            } else if (bundle.getInt("ctt") == 3 || bundle.getInt("ctt") == 4) {
                                if (database.getGroupAlertFlag(bundle.getLong("serverchannelid")) == 1 && KastApplication.app.settings.notificationsEnabled) {
                                    if (!KastApplication.activeChatId.equals(ctid) && database.getChannelAlertFlag(bundle.getLong("serverchannelid")) == 1) {
                                        showChatNotification(bundle);
                                    } else {
                                        Vibrator v = (Vibrator) KastApplication.app.getSystemService(Context.VIBRATOR_SERVICE);
                                        v.vibrate(40);
                                    }
                                }
                            } else if (bundle.getInt("ctt") == 5 && KastApplication.app.settings.notificationsEnabled) {
                                // Type-5 chats skip the channel alert flag: another thread gets a
                                // notification and the active thread gets a 40 ms vibration.
                                if (!KastApplication.activeChatId.equals(ctid)) {
                                    showChatNotification(bundle);
                                } else {
                                    // If chat message from currently active chat, give vibration alert
                                    Vibrator v = (Vibrator) KastApplication.app.getSystemService(Context.VIBRATOR_SERVICE);
                                    v.vibrate(40);
                                }
                            }
                        }
                    }
                    break;
                }
                // A one-to-one receipt is reported as status 4, with channel and kast set to 0
                // because the thread is not tied to a channel. ctid here was filled in by
                // handleMessage from getOtoReceiptThreadId.
                case "OTO_RECEIPT": {
                    Intent i = new Intent();
                    i.setAction("KAST.CHAT.MSG_STAT");
                    i.putExtra("ctid", bundle.getString("ctid"));
                    i.putExtra("status", 4);
                    i.putExtra("serverchannelid", 0);
                    i.putExtra("serverkastid", 0);
                    i.putExtra("cmuid", bundle.getString("cmuid"));
                    KastApplication.app.sendBroadcast(i);
                    break;
                }
                case "ONE_TO_ONE_CHAT_REQ_STATUS": {
                    Intent i = new Intent();
                    i.setAction("KAST.CHAT.NEWMSG");
                    i.putExtra("ctid", bundle.getString("ctid"));
                    i.putExtra("serverchannelid", 0);
                    i.putExtra("serverkastid", 0);
                    i.putExtra("cmrtp", bundle.getInt("cmrtp"));
                    // "reloadadapter" is 1 here, unlike the 0 sent for ordinary new chat messages,
                    // so receivers reload their list for a request status change.
                    i.putExtra("reloadadapter", 1);
                    i.putExtra("cmuid", bundle.getString("cmuid"));
                    KastApplication.app.sendBroadcast(i);
                    // Outside the active chat, a notification appears only if notificationsEnabled
                    // is on. In the active chat the device vibrates for 40 ms even when
                    // notifications are off.
                    if (!KastApplication.activeChatId.equals(bundle.getString("ctid"))) {
                        if (KastApplication.app.settings.notificationsEnabled) {
                            notifyPrivateChatRequest(bundle);
                        }
                    } else {
                        Vibrator v = (Vibrator) KastApplication.app.getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(40);
                    }
                    break;
                }
                case "KAST_CHAT_MEMBER_UPDATE": {
                    if (KastApplication.app != null) {
                        // "isdelrecp" 1 becomes a status-1 MSG_STAT update, and 2 becomes a NEWMSG
                        // with a short 20 ms vibration when that chat is active and alerts are on.
                        // Other values send nothing.
                        if (bundle.getInt("isdelrecp") == 1) {
                            Intent i = new Intent();
                            i.setAction("KAST.CHAT.MSG_STAT");
                            i.putExtra("ctid", bundle.getString("ctid"));
                            i.putExtra("status", 1);
                            i.putExtra("cmuid", bundle.getString("cmuid"));
                            KastApplication.app.sendBroadcast(i);
                        } else if (bundle.getInt("isdelrecp") == 2) {
                            Intent i = new Intent();
                            i.setAction("KAST.CHAT.NEWMSG");
                            i.putExtra("ctid", bundle.getString("ctid"));
                            i.putExtra("reloadadapter", 0);
                            i.putExtra("cmuid", bundle.getString("cmuid"));
                            KastApplication.app.sendBroadcast(i);
                            if (database.getKastAlertFlag(bundle.getLong("serverkastid")) == 1 && KastApplication.app.settings.notificationsEnabled) {
                                if (KastApplication.activeChatId.equals(bundle.getString("ctid"))) {
                                    Vibrator v = (Vibrator) KastApplication.app.getSystemService(Context.VIBRATOR_SERVICE);
                                    v.vibrate(20);
                                }
                            }
                        }
                    }
                    break;
                }
                case "KAST_MESSAGE_UPDATE":
                case "FORM_KAST_UPDATE":
                {
                    if (KastApplication.app != null) {
                        Intent intent = new Intent();
                        intent.setAction("NewMsg");
                        // These two types read the ids with a default of 0, so a missing kast or
                        // channel id is broadcast as 0 instead of relying on getLong's implicit
                        // default.
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid", 0));
                        intent.putExtra("serverkastid", bundle.getLong("serverkastid", 0));
                        KastApplication.app.sendBroadcast(intent);
                    }
                    break;
                }
                case "DELETE_REQUEST": {
                    if (KastApplication.app != null) {
                        Intent intent = new Intent();
                        intent.setAction("DELETE_REQUEST");
                        // The whole parsed Bundle is copied into the Intent extras, so receivers
                        // read the same keys that parseElement produced.
                        intent.putExtras(bundle);
                        KastApplication.app.sendBroadcast(intent);
                    }
                    break;
                }
                case "SUB_FILTER_MASTER": {
                    if (KastApplication.app != null) {
                        Intent intent = new Intent();
                        intent.setAction("LK.SUB.FILTER.UPDATE");
                        Bundle b = new Bundle();
                        b.putLong("serverchannelid", bundle.getLong("serverchannelid"));
                        intent.putExtras(b);
                        KastApplication.app.sendBroadcast(intent);
                    }
                    break;
                }
                case "DEVICE_REG_STATUS": {
                    if (KastApplication.app != null) {
                        Intent intent = new Intent();
                        intent.setAction("LK.DEVICE.APPROVAL.UPDATE");
                        intent.putExtra("regstatus", bundle.getInt("regstatus"));
                        // Device registration status is sent through
                        // KastApplication.app.sendIntent with true instead of sendBroadcast, the
                        // same route used for chat receipts and payment status.
                        KastApplication.app.sendIntent(intent, true);
                    }
                    break;
                }
                case "KAST_STATE_UPDATE": {
                    if (KastApplication.app != null) {
                        Intent intent = new Intent();
                        intent.setAction("LK.KAST.CLASSIFICATION.UPDATE");
                        intent.putExtra("serverkastid", bundle.getLong("serverkastid"));
                        KastApplication.app.sendBroadcast(intent);
                    }
                    break;
                }
                case "CABINET_FOLDER": {
                    if (KastApplication.app != null) {
                        Intent intent = new Intent();
                        intent.setAction("CHANNEL.DATA.CABINET");
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        intent.putExtra("parentid", bundle.getLong("parentid"));
                        intent.putExtra("subfolders", bundle.getString("subfolders"));
                        intent.putExtra("subkasts", bundle.getString("subkasts"));
                        KastApplication.app.sendBroadcast(intent);
                    }
                    break;
                }
                // Three cabinet sync related types share one "CHANNEL.DATA.CABINET.SYNC" broadcast
                // carrying only the channel id.
                case "KAST_SYNC_STATUS":
                case "FOLDER_SYNC_STATUS":
                case "FOLDER_DELETE": {
                    if (KastApplication.app != null) {
                        Intent intent = new Intent();
                        intent.setAction("CHANNEL.DATA.CABINET.SYNC");
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        KastApplication.app.sendBroadcast(intent);
                    }
                    break;
                }
                case "DEVICE_INFO": {
                    if (KastApplication.app != null) {
                        Intent i = new Intent();
                        i.setAction("KAST.CHAT.DIV.INFO");
                        // The entire Bundle is nested under the "DATA" extra instead of being
                        // flattened, unlike DELETE_REQUEST and FORM_MASTER.
                        i.putExtra("DATA", bundle);
                        KastApplication.app.sendBroadcast(i);
                    }
                    break;
                }
                case "APP_SETTINGS": {
                    if (KastApplication.app != null) {
                        Intent i = new Intent();
                        // APP_SETTINGS and WHITELABEL_CHANNEL_SORT_ORDER both send
                        // "LKAPP.UI.CHANGE" with no extras.
                        i.setAction("LKAPP.UI.CHANGE");
                        KastApplication.app.sendBroadcast(i);
                    }
                    break;
                }
                case "FORM_MASTER": {
                    if (KastApplication.app != null) {
                        Intent i = new Intent();
                        i.setAction("LKAPP.PROFILE.FORM.CHANGE");
                        i.putExtras(bundle);
                        KastApplication.app.sendBroadcast(i);
                    }
                    break;
                }
                case "CHANNEL_CATEGORY_UPDATE": {
                    if (KastApplication.app != null) {
                        Intent i = new Intent();
                        i.setAction("CHANNEL_CATEGORY_UPDATE");
                        i.putExtras(bundle);
                        KastApplication.app.sendBroadcast(i);
                    }
                    break;
                }
                case "WHITELABEL_CHANNEL_SORT_ORDER": {
                    if (KastApplication.app != null) {
                        Intent i = new Intent();
                        i.setAction("LKAPP.UI.CHANGE");
                        KastApplication.app.sendBroadcast(i);
                    }
                    break;
                }
                case "INVITED_APP_ROLE": {
                    if (KastApplication.app != null) {
                        Intent i = new Intent();
                        i.setAction("INVITED_APP_ROLE");
                        i.putExtra("requestid", bundle.getLong("requestid"));
                        i.putExtra("roleid", bundle.getLong("roleid"));
                        KastApplication.app.sendBroadcast(i);
                    }
                    break;
                }
                case "SUB_LOCATION_HISTORY": {
                    if (KastApplication.app != null) {
                        Intent i = new Intent();
                        i.setAction("LOCATION_HISTORY");
                        i.putExtra("requestid", bundle.getLong("requestid"));
                        i.putExtra("trackid", bundle.getString("trackid"));
                        i.putExtra("status", bundle.getInt("status"));
                        i.putExtra("locationdata", bundle.getString("locationdata"));
                        KastApplication.app.sendBroadcast(i);
                    }
                    break;
                }
                case "AVAILABLE_TRACKS": {
                    if (KastApplication.app != null) {
                        Intent i = new Intent();
                        i.setAction("AVAILABLE_TRACKS");
                        i.putExtra("requestid", bundle.getLong("requestid"));
                        i.putExtra("trackinfo", bundle.getString("trackinfo"));
                        i.putExtra("status", bundle.getInt("status"));
                        KastApplication.app.sendBroadcast(i);
                    }
                    break;
                }
                case "MULTIPLE_DEVICE_BLOCK": {
                    // This case has no null check on KastApplication.app and calls
                    // showDeviceBlocked directly; handleMessage writes the block flags to
                    // preferences before reaching it.
                    KastApplication.app.showDeviceBlocked();
                    break;
                }
                case "PAYMENT_STATUS": {
                    Intent i = new Intent();
                    i.setAction("PAYMENT_STATUS");
                    i.putExtra("txnid", bundle.getString("txnid"));
                    i.putExtra("status", bundle.getInt("status"));
                    i.putExtra("txmessage", bundle.getString("txmessage"));
                    KastApplication.app.sendIntent(i, true);
                    break;
                }
                case "CABINET_ACCESS": {
                    if (KastApplication.app != null) {
                        Intent intent = new Intent();
                        intent.setAction("CHANNEL.DATA.CABINET.SYNC");
                        // CABINET_ACCESS reads "channelserverid", which parseElement fills from
                        // the "cid" tag, and rebroadcasts it under "serverchannelid".
                        intent.putExtra("serverchannelid", bundle.getLong("channelserverid"));
                        KastApplication.app.sendBroadcast(intent);
                    }
                    break;
                }
                case "KAST_SOCIAL_INFO": {
                    if (KastApplication.app != null) {
                        Intent i = new Intent();
                        i.setAction("KAST_SOCIAL_INFO");
                        i.putExtra("socialbundle", bundle);
                        KastApplication.app.sendBroadcast(i);
                    }
                    break;
                }
                case "DIR_ADV_PROPERTIES": {
                    if (KastApplication.app != null) {
                        Intent i = new Intent();
                        i.setAction("DIR_ADV_PROP");
                        i.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        KastApplication.app.sendBroadcast(i);
                    }
                    break;
                }
                // The last case; falling out of the switch ends the method, so no break is needed.
                case "CHAT_DELETE" : {
                    if (KastApplication.app != null) {
                        Intent i = new Intent();
                        i.setAction("CHAT_DELETE");
                        i.putExtra("cmuid", bundle.getString("cmuid"));
                        KastApplication.app.sendBroadcast(i);
                    }
                }
            }
        }
    }

    /**
     * Shows the kast notification in slot 1. Its expanded text lists the notification title and
     * every unread item from buildUnreadList. It is skipped when the build flag disables in-app
     * notifications, when the message sets "notify" to 0, or when the channel's type is 3. A
     * "notify" value missing from the Bundle defaults to 1, so only an explicit 0 suppresses the
     * notification.
     */
    public void notifyNewKast(Bundle bundle) {
        // If in app notification not required, return
        if (KastApplication.app.getResources().getString(R.string.inapp_notif_required).equals("0")) {
            return;
        }
        // Suppress notification if notify is disabled
        int notify = bundle.getInt("notify",1);
        if(notify == 0) return;
        // getChannelType is checked before any notification work; channels of type 3 never produce
        // a notification here.
        if (database.getChannelType(bundle.getLong("serverchannelid")) != 3) {
            String msgtext = "";
            // Every branch, including default, produces the same "New Kast from " text with the
            // account display name, so the message type does not change the visible text.
            switch (bundle.getString("msgtype")) {
                case "USER_UNSUBSCRIBE":
                case "OWNER_UNSUBSCRIBE":
                case "KAST":
                case "PRE_SUBKAST":
                case "CHANNEL_SUBAPPROVAL":
                case "CHANNEL_SUBREJECT":
                case "CHANNEL_SUBAPPROVAL_WAITING":
                case "CHANNEL_NOOPERATION":
                case "KAST_APPROVAL":
                case "KAST_APPROVAL_RECEIPT":
                case "POLL_NEW":
                case "POLL_APPROVAL":
                case "POLL_APPROVAL_RECEIPT":
                case "CHANNEL_SUB_REQUEST":
                case "DEVICE_REG_APPROVAL":
                case "SURVEY":
                case "KAST_SYNC": {
                    msgtext = "New Kast from " + accountSettings.displayName;
                    break;
                }
                default:{
                    msgtext = "New Kast from " + accountSettings.displayName;
                    break;
                }
            }
            try {
                PendingIntent pIntent = null;
                ForegroundChecker checker = new ForegroundChecker(KastApplication.app);
                // In the foreground a tap opens UnreadActivity; in the background the content
                // intent is empty and a tap only dismisses the notification.
                if (checker.isForeground()) {
                    Intent intent = new Intent(KastApplication.app, UnreadActivity.class);
                    intent.putExtra("requestFrom", "Notification");
                    pIntent = PendingIntent.getActivity(KastApplication.app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pIntent = PendingIntent.getActivity(KastApplication.app, 0, new Intent(), 0);
                }
                Notification.Builder mBuilder = new Notification.Builder(KastApplication.app).setSmallIcon(R.drawable.ic_launcher).setContentTitle(accountSettings.displayName).setContentText(msgtext).setAutoCancel(true);
                Notification.BigTextStyle style = new Notification.BigTextStyle();
                // The expanded view is the notification title, a newline, then one line per unread
                // item, for example "NEWS:- Hello".
                style.bigText(database.getNotificationTitle() + "\n" + buildUnreadList());
                mBuilder.setStyle(style);
                mBuilder.setTicker(database.getNotificationTitle());
                // Only messages with "isprechmsg" equal to 0 (the default when absent) may play
                // sound and reset the throttle clock. Other messages show silently and leave
                // lastNotifyTime unchanged.
                if (bundle.getInt("isprechmsg", 0) == 0) {
                    if (lastNotifyTime + 3000 <= System.currentTimeMillis()) {
                        if (!KastApplication.app.settings.muteSound) {
                            // Sound also needs the channel's mute state to be 0, in addition to
                            // the three second gap and the global mute being off.
                            if (database.getChannelMuteState(bundle.getLong("serverchannelid")) == 0) {
                                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                            }
                        }
                    }
                    lastNotifyTime = System.currentTimeMillis();
                }
                mBuilder.setContentIntent(pIntent);
                int notifyID = 1;
                Notification not = mBuilder.build();
                NotificationManager mNotifyMgr = (NotificationManager) KastApplication.app.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.notify(notifyID, not);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Looks up a PubSub leaf node on the current connection, wraps the item at position idx with
     * PubSubItemWrapper, and saves the wrapper's XML through a new LocalDatabase. An idx of -1
     * only checks the node. The method returns early when the node has no items. Every failure,
     * including a lookup that left node unset or an idx past the end of the list, ends in the
     * outer catch, so the method returns without saving.
     */
    public void fetchPubSubItem(String nodeName, String pubSubUser, int idx) {
        try {
            LeafNode node = null;
            try {
                PubSubManager mgr = PubSubManager.getInstance(connection);
                try {
                    node = mgr.getNode(nodeName);
                } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException e) {

                }
                if (node.getItems().size() == 0) {
                    return;
                }
            } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException e) {
                return;
            }
            // getItems is called again here, so the item list is fetched from the server again
            // instead of reusing the result checked above.
            if (idx != -1 && node.getItems().get(idx) != null) {
                String xml = node.getItems().get(idx).toXML(null).toString();
                // The item's XML is passed through PubSubItemWrapper with this handler before
                // saving, so the stored text is the wrapper's XML rather than the raw item.
                PubSubItemWrapper wrapper = new PubSubItemWrapper(this, xml);
                String itemXml = wrapper.toXML(null).toString();
                // Now manually save it to database
                LocalDatabase lh = new LocalDatabase(KastApplication.app);
                lh.saveItemXml(itemXml);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Synchronized on the instance, so messages are handled one at a time per handler. It returns
     * early, without marking the message processed, while the device is unregistered, unless the
     * type is DEVICE_BLOCK. Every other path ends by marking messageId processed, including when a
     * case throws, because the catch block swallows the exception and falls through. A malformed
     * or unknown message therefore is not handled again after this call.
     */
    public synchronized void handleMessage(Bundle bundle, long messageId) {
        try {
            // If the parse itself failed, discard the message
            if (bundle.getBoolean("isError", false)) {
                database.markMessageProcessed(messageId);
                return;
            }
            // A Bundle that parsed without a "msgtype" tag carries nothing to dispatch on, so it
            // is marked processed and dropped.
            if (!bundle.containsKey("msgtype")) {
                database.markMessageProcessed(messageId);
                return;
            }
            // DEVICE_BLOCK must be processed even if not registered; other messages
            // are skipped while unregistered
            if (!bundle.getString("msgtype").equals("DEVICE_BLOCK")) {
                // This return skips the final markMessageProcessed, so messages that arrive while
                // registrationStatus is 0 stay unprocessed in the database.
                if (KastApplication.app.settings.registrationStatus == 0)
                    return;
            }
            // Handle the message action specificaly
            switch (bundle.getString("msgtype")) {
                case "DEVICE_INFO": {
                    broadcastMessage(bundle);
                    break;
                }
                case "APP_SETTINGS": {
                    // The settings JSON is parsed into app settings before the broadcast, so UI
                    // receivers reading settings on "LKAPP.UI.CHANGE" see the new values.
                    AppSettingsParser parser = new AppSettingsParser();
                    parser.parse(new JSONObject(bundle.getString("settings")));
                    broadcastMessage(bundle);
                    break;
                }
                case "APP_ROLES": {
                    // Both JSON arrays are saved before the role count check. A malformed
                    // "approle_form_mapping" throws before "approlecat" is read, so neither list
                    // is saved for that message.
                    JSONArray array1 = new JSONArray(bundle.getString("approle_form_mapping"));
                    database.saveRoleFormMapping(array1);
                    JSONArray array2 = new JSONArray(bundle.getString("approlecat"));
                    database.saveAppRoles(array2);
                    // When the profile has no roles yet, RoleMappingTask is posted to the main
                    // thread looper, so it runs after this method returns and outside this lock.
                    if (KastApplication.app.settings.profile.roleCount == 0) {
                        Handler handler = new Handler(KastApplication.app.getMainLooper());
                        handler.post(new RoleMappingTask(this));
                    }
                    break;
                }
                case "ADMIN_PROFILE_DATA_UPDATE": {
                    // The profile XML is replaced and then refreshed, so refresh must come after
                    // the assignment to pick up the new data.
                    KastApplication.app.settings.profile.xmlData = bundle.getString("xmldata");
                    KastApplication.app.settings.profile.refresh();
                    break;
                }
                case "APP_ROLE_FORM_UPDATE": {
                    database.saveAppRoleForm(bundle);
                    break;
                }
                case "JS_SCRIPT_UPDATE": {
                    // A ScriptUpdater is created only when the database says the url and version
                    // call for an update; constructing it is the whole action, and the object is
                    // not kept.
                    if (database.shouldUpdateScript(bundle.getString("url"), bundle.getString("version"), 0)) {
                        new ScriptUpdater(KastApplication.app, bundle.getString("url"), bundle.getString("version"));
                    }
                    break;
                }
                case "DEVICE_PROFILE_CUSTOM_FIELD": {
                    JSONArray array = new JSONArray(bundle.getString("fields"));
                    database.saveCustomFields(array);
                    break;
                }
                case "PRIVACY_POLICY": {
                    database.savePrivacyPolicyUrl(bundle.getString("url"));
                    // The URL is both saved to the database and set on the static
                    // PrivacyPolicy.url, so code in the running process sees it without a database
                    // read.
                    PrivacyPolicy.url = bundle.getString("url");
                    break;
                }
                case "VERSION_UPGRADE_INFO": {
                    // Save the upgrade info
                    database.saveUpgradeInfo(bundle);
                    // Refresh settings
                    accountSettings.refreshState();
                    break;
                }
                case "DEVICE_BLOCK": {
                    // Save the device block status
                    database.saveDeviceBlock(bundle);
                    // Refresh the state
                    accountSettings.refreshState();
                    break;
                }
                case "PING": {
                    // The reply echoes the received "date" as dater, adds the local time string as
                    // dates and the device id, then is sent as type 7 "PING_PONG". Example: date
                    // "D" yields
                    // "<lkkast><mtype>7</mtype><dater>D</dater><dates>...</dates><deviceid>...</deviceid></lkkast>".
                    String pong = "<lkkast><mtype>7</mtype><dater>" + bundle.getString("date") + "</dater><dates>" + accountSettings.currentTimeString() + "</dates><deviceid>" + accountSettings.deviceId + "</deviceid></lkkast>";
                    accountSettings.sendXmlMessage(pong, 7, "PING_PONG", true, "");
                    break;
                }
                case "VERSION": {
                    // The version reply text comes entirely from accountSettings.versionReply and
                    // is sent as type 8 "APP_VER".
                    String ver = accountSettings.versionReply(bundle.getString("date"));
                    accountSettings.sendXmlMessage(ver, 8, "APP_VER", true, "");
                    break;
                }
                case "MIN_VERSION_SUPPORTED": {
                    // Update version in local database
                    database.handleMinVersion(bundle);
                    // Refresh the app settings
                    accountSettings.refreshState();
                    break;
                }
                case "KAST_STATISTICS": {
                    database.saveKastStatistics(bundle);
                    break;
                }
                case "CHANNEL_STATISTICS": {
                    database.saveChannelStatistics(bundle);
                    break;
                }
                case "CHANNEL_SEARCH_RESULT": {
                    if (KastApplication.app != null) {
                        Intent intent = new Intent();
                        // A "type" of 8 sends "lk.textsearchresult"; every other value, including
                        // a missing type read as 0, sends "lk.specialsearchresult".
                        if(bundle.getInt("type") == 8)
                            intent.setAction("lk.textsearchresult");
                        else
                            intent.setAction("lk.specialsearchresult");
                        intent.putExtras(bundle);
                        KastApplication.app.sendBroadcast(intent);
                    }
                    break;
                }
                case "WHITELABEL_CHANNEL": {
                    // The channel is saved only when the message is valid and the channel is
                    // accessible; setKastStatus is then called for the channel with the status
                    // list "1,5,6".
                    if (accountSettings.isChannelMessageValid(bundle)) {
                        // Check if channel data is accessible
                        if (accountSettings.isChannelAccessible(bundle)) {
                            // Save the channel data
                            database.saveChannel(bundle);
                            database.setKastStatus(bundle.getLong("serverchannelid"), "1,5,6");
                        }
                    }
                    // "NewMsg" is broadcast even when validation failed and nothing was saved, so
                    // receivers refresh in either case.
                    if (KastApplication.app != null) {
                        Intent intent = new Intent();
                        intent.setAction("NewMsg");
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        intent.putExtra("messagetype", bundle.getString("msgtype"));
                        KastApplication.app.sendBroadcast(intent);
                    }
                    break;
                }
                case "CHANNEL_CATEGORY_UPDATE": {
                    database.saveCategory(bundle);
                    broadcastMessage(bundle);
                    break;
                }
                case "ENABLE_CATEGORY_SEARCH": {
                    database.saveCategorySearch(bundle);
                    break;
                }
                case "WHITELABEL_CHANNEL_DELETE": {
                    // Check if channel exist locally
                    if (database.isChannelKnown(bundle.getLong("serverchannelid"))) {
                        database.removeChannel(bundle.getLong("serverchannelid"));
                        broadcastMessage(bundle);
                    } else {
                        database.queueAck(bundle.getLong("serverchannelid"), 5, rawXml, bundle.getString("uid"));
                    }
                    if (KastApplication.app != null) {
                        Intent intent = new Intent();
                        intent.setAction("NewMsg");
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        intent.putExtra("messagetype", bundle.getString("msgtype"));
                        KastApplication.app.sendBroadcast(intent);
                    }
                    break;
                }
                case "KAST_CHAT": {
                    // processChatReceipt returns the receipt kind. A positive value is stored in
                    // the Bundle as "isdelrecp" before broadcastMessage so that the KAST_CHAT case
                    // there can branch on it, and the message is saved afterwards.
                    int isReceipt = database.processChatReceipt(bundle);
                    if (isReceipt > 0) {
                        bundle.putInt("isdelrecp", isReceipt);
                        broadcastMessage(bundle);
                        KastApplication.app.notifyDataChanged();
                        database.saveChatMessage(bundle);
                    } else {
                        // Check if channel and Kast is known
                        if (bundle.getLong("serverkastid", 0) != 0) {
                            // The queued entry uses code 3 with the kast id and the raw XML, and
                            // is only written when the kast id is non-zero.
                            database.queueAck(bundle.getLong("serverkastid", 0),
                                    3, rawXml, bundle.getString("uid"));
                        }
                    }
                    break;
                }
                case "ONE_TO_ONE_CHAT_REQ_STATUS": {
                    // The status is broadcast and the data refresh requested only when
                    // handleOneToOneStatus returns true.
                    if (database.handleOneToOneStatus(bundle)) {
                        // Broadcast the chat status
                        broadcastMessage(bundle);
                        KastApplication.app.notifyDataChanged();
                    }
                    break;
                }
                case "OTO_RECEIPT": {
                    String ctid = database.getOtoReceiptThreadId(bundle);
                    // An empty thread id means no local thread matched the receipt; otherwise the
                    // id is written under "ctid", which the OTO_RECEIPT broadcast reads.
                    if (!ctid.isEmpty()) {
                        // Broadcast the chat receipt event
                        bundle.putString("ctid", ctid);
                        broadcastMessage(bundle);
                    }
                    break;
                }
                case "KAST_CHAT_MEMBER_UPDATE": {
                    // As with KAST_CHAT, the positive result becomes "isdelrecp", which selects
                    // the MSG_STAT or NEWMSG branch in broadcastMessage.
                    int isReceipt = database.processMemberUpdate(bundle);
                    if (isReceipt > 0) {
                        bundle.putInt("isdelrecp", isReceipt);
                        broadcastMessage(bundle);
                        KastApplication.app.notifyDataChanged();
                    }
                    break;
                }
                case "KAST_CHAT_MEMBER_INITIAL_UPDATE": {
                    database.saveMemberInitialUpdate(bundle);
                    break;
                }
                case "KAST_CHAT_ACK": {
                    database.saveChatAck(bundle);
                    break;
                }
                case "KAST_CHAT_STATUS_UPDATE": {
                    database.saveChatStatus(bundle);
                    break;
                }
                case "KAST_CHAT_DEVICE_DETAILS": {
                    database.saveDeviceDetails(bundle);
                    break;
                }
                case "KAST_MESSAGE_UPDATE":{
                    // Save KAST Message Update,so that it can further verify other messages such as approval etc
                    database.saveKastMessageUpdate(bundle);
                    // Save the message
                    database.saveMessage(bundle);
                    // Broadcast the new message
                    broadcastMessage(bundle);
                    // Notify if setting permission
                    if (KastApplication.app.settings.notificationsEnabled && database.getChannelAlertFlag(bundle.getLong("serverchannelid")) == 1) {
                        notifyNewKast(bundle);
                    }
                    break;
                }
                case "FORM_KAST_UPDATE": {
                    // Save the message
                    database.saveKastMessageUpdate(bundle);
                    // Broadcast the form kast update message
                    broadcastMessage(bundle);
                    // Notify if setting permission
                    if (KastApplication.app.settings.notificationsEnabled && database.getChannelAlertFlag(bundle.getLong("serverchannelid")) == 1) {
                        notifyNewKast(bundle);
                    }
                    break;
                }
                case "DELETE_REQUEST" : {
                    // For "type" 2 the "id" is a channel id, so deletion needs that channel to be
                    // known locally; an unknown channel is queued with code 6. Every other type
                    // deletes and broadcasts directly.
                    if (bundle.getInt("type") == 2) {
                        if (database.isChannelKnown(bundle.getLong("id"))) {
                            database.deleteEntity(bundle);
                            broadcastMessage(bundle);
                        } else {
                            database.queueAck(bundle.getLong("id"),
                                    6, rawXml, bundle.getString("uid"));
                        }
                    } else {
                        database.deleteEntity(bundle);
                        broadcastMessage(bundle);
                    }
                    break;
                }
                case "DEVICE_REG_STATUS": {
                    // The database builds the Bundle to broadcast, so its "regstatus" comes from
                    // getDeviceRegStatus, not from the incoming message directly.
                    Bundle b = database.getDeviceRegStatus(bundle);
                    broadcastMessage(b);
                    break;
                }
                case "SUB_FILTER_MASTER" : {
                    database.saveSubFilterMaster(bundle);
                    broadcastMessage(bundle);
                    break;
                }
                case "SUB_FILTER_UPDATE": {
                    database.saveSubFilterUpdate(bundle);
                    break;
                }
                case "SUB_FILTER_SELECTION_STATUS": {
                    database.saveSubFilterSelection(bundle);
                    break;
                }
                case "KAST_CLS_MASTER": {
                    database.saveClsMaster(bundle);
                    break;
                }
                case "KAST_CLS_MASTER_UPDATE": {
                    database.saveClsMasterUpdate(bundle);
                    break;
                }
                case "KAST_CLS_STATE_UPDATE": {
                    database.updateClassificationState(bundle);
                    break;
                }
                case "KAST_STATE_UPDATE": {
                    // When the state is saved, a new minimal Bundle with only the type and kast id
                    // is broadcast, so receivers get no other fields from the message.
                    if (database.saveKastStateUpdate(bundle)) {
                        Bundle b = new Bundle();
                        b.putString("msgtype", "KAST_STATE_UPDATE");
                        b.putLong("serverkastid", bundle.getLong("serverkastid"));
                        broadcastMessage(b);
                    }
                    break;
                }
                case "DEVICE_REG_APPROVAL_ACK" : {
                    database.saveDeviceRegAck(bundle);
                    break;
                }
                case "USER_UNSUBSCRIBE":
                case "OWNER_UNSUBSCRIBE":
                case "KAST":
                case "PRE_SUBKAST":
                case "CHANNEL_SUBAPPROVAL":
                case "CHANNEL_SUBREJECT":
                case "CHANNEL_SUBAPPROVAL_WAITING":
                case "CHANNEL_NOOPERATION":
                case "KAST_APPROVAL":
                case "KAST_APPROVAL_RECEIPT":
                case "CHANNEL_SUB_REQUEST":
                case "DEVICE_REG_APPROVAL":
                case "SURVEY":
                case "KAST_SYNC" : {
                    // Both the account check and the database check must pass; a message failing
                    // either is dropped without broadcast, refresh or status change.
                    if (accountSettings.isMessageValid(bundle) && database.isValidKastMessage(bundle, accountSettings.userId)) {
                        // Broadcast the new Kast
                        broadcastMessage(bundle);
                        // updateFlag is set before notifyDataChanged so the reload it triggers can
                        // see the flag.
                        KastApplication.app.updateFlag = 1;
                        // Ask a reload of Kast items
                        KastApplication.app.notifyDataChanged();
                        // Every type except KAST_SYNC records status 1 for the kast and channel.
                        // KAST_SYNC instead updates the channel sync time, and only for channels
                        // of type 6.
                        if (!bundle.getString("msgtype").equals("KAST_SYNC")) {
                            // Update the state
                            accountSettings.recordStatus(1, bundle.getLong("serverkastid"), bundle.getLong("serverchannelid"));
                        } else if (database.getChannelType(bundle.getLong("serverchannelid")) == 6) {
                            // Update the channel sync time for cabinet channels
                            database.updateChannelSyncTime(bundle.getLong("serverchannelid"), System.currentTimeMillis());
                        }
                        // Start or stop syncing depending on the subscription change
                        String msgType = bundle.getString("msgtype");
                        // Maps the subscription types to numbers: USER_UNSUBSCRIBE 0,
                        // OWNER_UNSUBSCRIBE 1, CHANNEL_NOOPERATION 2, CHANNEL_SUBAPPROVAL 3, and
                        // everything else -1, which neither starts nor stops sync.
                        int msgNo = 0;
                        switch (msgType) {
                            case "OWNER_UNSUBSCRIBE": {
                                msgNo = 1;
                                break;
                            }
                            case "USER_UNSUBSCRIBE": {
                                msgNo = 0;
                                break;
                            }
                            case "CHANNEL_NOOPERATION": {
                                msgNo = 2;
                                break;
                            }
                            case "CHANNEL_SUBAPPROVAL": {
                                msgNo = 3;
                                break;
                            }
                            default:{
                                msgNo = -1;
                                break;
                            }

                        }
                        // Values 0 to 2 start sync only if none is pending, and 3 stops it only if
                        // one is pending, so neither path restarts or stops a sync twice.
                        if (msgNo == 0 || msgNo == 1 || msgNo == 2) {
                            // If the sync is not running, start syncing
                            if (!database.isSyncPending()) {
                                KastApplication.app.startSync();
                            }
                        } else if (msgNo == 3) {
                            if (database.isSyncPending()) {
                                KastApplication.app.stopSync();
                            }
                        }
                        // Mark the Kast status
                        if (bundle.getLong("serverkastid", 0) != 0) {
                            // The status string "3" is written only when the Bundle has a non-zero
                            // kast id; channel-level messages without a kastid tag skip it.
                            database.setKastStatus(bundle.getLong("serverkastid", 0), "3");
                        }
                    }
                    break;
                }
                case "POLL_NEW":
                case "POLL_APPROVAL":
                case "POLL_APPROVAL_RECEIPT": {
                    // Poll messages skip accountSettings.isMessageValid and depend only on
                    // isValidPollMessage before broadcasting and recording status 1.
                    if (database.isValidPollMessage(bundle, accountSettings.userId)) {
                        broadcastMessage(bundle);
                        KastApplication.app.updateFlag = 1;
                        KastApplication.app.notifyDataChanged();
                        accountSettings.recordStatus(1, bundle.getLong("serverkastid"), bundle.getLong("serverchannelid"));
                    }
                    break;
                }
                case "POLL_RESULT":
                case "POLL_CLOSE": {
                    // Results and closures are broadcast only when savePollResult returns true,
                    // and unlike new polls they set updateFlag without calling notifyDataChanged.
                    if (database.savePollResult(bundle)) {
                        broadcastMessage(bundle);
                        KastApplication.app.updateFlag = 1;
                    }
                    break;
                }
                case "SYS_FIELDCHANGE": {
                    database.saveSysFieldChange(bundle);
                    break;
                }
                case "SYNC_AVAILABLE": {
                    database.saveSyncAvailable(bundle);
                    break;
                }
                case "FOLDER_SYNC": {
                    // Extract the folder information
                    long folderID = bundle.getLong("folderid");
                    long parentID = bundle.getLong("parentid");
                    long channelID = bundle.getLong("serverchannelid");
                    String folderName = bundle.getString("foldername");
                    String updatedOn = bundle.getString("updatedon");
                    int hasChild = bundle.getInt("haschild");
                    String iconURL = bundle.getString("iconurl");
                    int defaultState = bundle.getInt("defaultstate");
                    // Save the folder
                    database.saveFolder(folderID, parentID, 0, channelID, folderName, updatedOn, hasChild, iconURL, defaultState);
                    // Update the sync time
                    database.updateChannelSyncTime(bundle.getLong("serverchannelid"), System.currentTimeMillis());
                    break;
                }
                case "FOLDER_DELETE": {
                    // The folder is deleted locally before the "CHANNEL.DATA.CABINET.SYNC"
                    // broadcast, so receivers reading the cabinet see it gone.
                    database.deleteFolder(bundle.getLong("serverchannelid"), bundle.getLong("folderid"));
                    broadcastMessage(bundle);
                    break;
                }
                case "FORM_MASTER": {
                    if(database.saveFormMaster(bundle)) {
                        // Broadcast the form master update
                        broadcastMessage(bundle);
                    }
                    break;
                }
                case "DIR_ADV_PROPERTIES": {
                    database.saveDirAdvProperties(bundle);
                    broadcastMessage(bundle);
                    break;
                }
                case "BULK_CABINET_DIR_SYNC": {
                    // The bulk download starts only when the stored sync status for this channel
                    // and request is 2; creating BulkCabinetDownloader is the whole action.
                    int status = database.getCabinetSyncStatus(bundle.getLong("serverchannelid"), bundle.getLong("requestid"));
                    if (status == 2) {
                        new BulkCabinetDownloader(KastApplication.app, bundle.getLong("serverchannelid"), bundle.getLong("requestid"),
                                bundle.getString("zipurl"));
                    }
                    break;
                }
                case "CHANNEL_SUB_REQUEST_ACK": {
                    database.saveSubRequestAck(bundle);
                    break;
                }
                case "CHANNEL_AUTHORUPDATE": {
                    if (accountSettings.isChannelMessageValid(bundle)) {
                        database.saveAuthorUpdate(bundle);
                    }
                    break;
                }
                case "CHANNEL_PROPERTYUPDATE": {
                    // Property updates need a valid channel message. A known channel is saved,
                    // broadcast and flagged; an unknown one is queued with code 1 for later.
                    if (accountSettings.isChannelMessageValid(bundle)) {
                        if (database.isChannelKnown(bundle.getLong("serverchannelid"))) {
                            database.saveChannelProperty(bundle);
                            broadcastMessage(bundle);
                            KastApplication.app.updateFlag = 1;
                        } else {
                            database.queueAck(bundle.getLong("serverchannelid"),
                                    1, rawXml, bundle.getString("uid"));
                        }
                    }
                    break;
                }
                case "APPROVAL_ACK": {
                    database.saveApprovalAck(bundle);
                    break;
                }
                case "CHANNEL_SUBCOUNTCHANGE": {
                    database.saveSubCountChange(bundle);
                    break;
                }
                // These three types are accepted and marked processed but change nothing here.
                case "CABINET_FOLDER": {
                    break;
                }
                case "NOTIFICATION_KEY_UPDATE": {
                    break;
                }
                case "CABINET_ACCESS": {
                    break;
                }
                case "WHITELABEL_CHANNEL_SORT_ORDER": {
                    database.saveSortOrder(bundle);
                    broadcastMessage(bundle);
                    break;
                }
                case "PREV_KAST_STATUS" : {
                    database.savePrevKastStatus(bundle);
                    // Broadcast the message
                    broadcastMessage(bundle);
                    break;
                }
                case "INVITED_APP_ROLE": {
                    broadcastMessage(bundle);
                    break;
                }
                case "SUB_LOCATION_HISTORY": {
                    broadcastMessage(bundle);
                    break;
                }
                case "AVAILABLE_TRACKS": {
                    broadcastMessage(bundle);
                    break;
                }
                case "SYS_FIELD_UPDATE": {
                    database.saveSysFields(bundle);
                    // Clear the settings state, or else outdated information will be obtained
                    KastApplication.app.settings.clearCache();
                    // Reload app settings
                    KastApplication.app.settings.reloadSettings();
                    // Broadcast the new message
                    broadcastMessage(bundle);
                    break;
                }
                case "MULTIPLE_DEVICE_BLOCK": {
                    // Clear the settings state, or else outdated information will be obtained
                    KastApplication.app.settings.clearCache();
                    // Clear the basic account data
                    database.clearAccountData();
                    // Save the block info
                    SharedPreferences.Editor e = KastApplication.prefs.edit();
                    e.putBoolean("device_blocked", true);
                    e.putString("block_info", bundle.getString("info"));
                    e.putInt("devicestatus", bundle.getInt("devicestatus"));
                    // commit writes synchronously, so the flags are on disk before
                    // broadcastMessage calls showDeviceBlocked.
                    e.commit();
                    // Broadcast the message
                    broadcastMessage(bundle);
                    break;
                }
                case "PAYMENT_SETTINGS": {
                    database.savePaymentSettings(bundle);
                    break;
                }
                case "PAYMENT_STATUS": {
                    // The local transaction is set to state 2 before the server's status is saved,
                    // so savePaymentStatus can override that value.
                    database.updatePaymentStatus(bundle.getString("txnid"), 2);
                    database.savePaymentStatus(bundle);
                    // The payment dialog opens only while the app is not visible and the status is
                    // 1, using the URL stored for this transaction.
                    if (KastApplication.app.appVisible == false && bundle.getInt("status", 0) == 1) {
                        String url = database.getPaymentUrl(bundle.getString("txnid"));
                        KastApplication.app.showPaymentDialog(url);
                    }
                    // Broadcast the message
                    broadcastMessage(bundle);
                    break;
                }
                case "ROLE_CHANGE": {
                    database.saveRoleChange(bundle);
                    break;
                }
                case "KAST_SOCIAL_INFO": {
                    database.saveSocialInfo(2, bundle);
                    broadcastMessage(bundle);
                    break;
                }
                case "CHAT_DELETE": {
                    // The chat id passed to deleteChat is taken from "cmuid", and the same Bundle
                    // is then broadcast as CHAT_DELETE with that cmuid.
                    String ctid = bundle.getString("cmuid");
                    // Clean the thread
                    database.deleteChat(bundle, ctid);
                    // Notify chat delete
                    broadcastMessage(bundle);
                    break;
                }
                case "ENC_SETTINGS": {
                    // Save encryption settings if the key id is valid and changed
                    if (bundle.getLong("keyid") != 0 && database.isEncryptionChanged(bundle)) {
                        database.updateEncryptionKey(bundle.getLong("keyid"));
                    }
                    break;
                }
                case "ACK_USERS": {
                    // The acknowledgement users JSON is handed straight to a new
                    // AppSettingsParser, and nothing is stored or broadcast here.
                    new AppSettingsParser().parseAckUsers(bundle.getString("ackuserjson"));
                    break;
                }
            }
        }
        catch (Exception e)
        {
        }
        // Reached after the try whether or not a case threw, so a failing message is not left to
        // be handled again.
        database.markMessageProcessed(messageId);
    }

    /**
     * Builds one line per unread row as the upper-cased channel name, ":- ", the title and a
     * newline. Example: ChannelName "news" and Title "Hello" give "NEWS:- Hello\n". An empty
     * cursor gives an empty string. getColumnIndexOrThrow fails fast with an exception if either
     * column is absent.
     */
    public String buildUnreadList() {
        Cursor c = database.getUnreadCursor();
        StringBuilder unreadList = new StringBuilder();
        if (c.getCount() > 0) {
            c.moveToFirst();
            do {
                unreadList.append(c.getString(c.getColumnIndexOrThrow("ChannelName")).toUpperCase() + ":- " + c.getString(c.getColumnIndexOrThrow("Title")) + "\n");
                c.moveToNext();
            } while (!c.isAfterLast());
        }
        c.close();
        return unreadList.toString();
    }

    /**
     * Parses one payload into a new Bundle. On success it sets "isError" to false, and on any
     * exception it sets it to true, keeping whatever fields were read before the failure. Either
     * way the raw text is stored under "forXml". Synchronized with parseElement so the shared
     * parser and rawXml are never used by two payloads at once.
     */
    public synchronized Bundle parseXml(String xmlData)
    {
        Bundle bundle = new Bundle();
        // rawXml is set before parsing, so even a payload that fails to parse becomes the text
        // that handleMessage passes to queueAck.
        rawXml = xmlData;
        try
        {
            xmlParser.setInput(new StringReader(xmlData));
            boolean end = false;
            // Parsing stops at the closing lkkast tag or at end of document. Text after a closing
            // lkkast tag, such as a second lkkast element, is never read.
            while(end == false) {
                int eventType = xmlParser.next();
                // Every start tag goes to parseElement, including container tags it does not
                // recognise; those are ignored, and the loop still visits their child elements.
                if (eventType == XmlPullParser.START_TAG) {
                    bundle = parseElement(bundle);
                } else if (eventType == XmlPullParser.END_TAG) {
                    String endName = xmlParser.getName();
                    // Recognised tags consume their own end tag inside nextText, so only end tags
                    // of unrecognised elements reach this check.
                    if (endName.equals("lkkast") == true || endName == null)
                        end = true;
                }
                else if (eventType == XmlPullParser.END_DOCUMENT) {
                    end = true;
                }
            }
            // Set after the loop so a successful parse always carries an explicit false, which
            // handleMessage reads with a default of false.
            bundle.putBoolean("isError", false);
            bundle.putString("forXml", rawXml);
        }
        catch (Exception ex)
        {
            bundle.putBoolean("isError", true);
            bundle.putString("forXml", rawXml);
        }
        return bundle;
    }

    /**
     * Handles the current start tag. A recognised tag has its text read with nextText, which moves
     * the parser past the matching end tag, and the value is stored under a Bundle key, sometimes
     * renamed. nextText throws if the element contains child elements, and that ends the whole
     * parse as an error. A tag that appears twice, or two tags mapped to one key, leave the last
     * value read. Unrecognised tags change nothing.
     */
    protected synchronized Bundle parseElement(Bundle bundle) throws IOException, XmlPullParserException
    {
        switch (xmlParser.getName())
        {
            case "lct":
                bundle.putString("lct", xmlParser.nextText());
                break;
            case "fhim":
                bundle.putString("fhim", xmlParser.nextText());
                break;
            case "srtbot":
                String srtbot = xmlParser.nextText();
                // This empty-means-0 pattern is used for many integer tags, so an empty element is
                // stored as 0 instead of failing; a non-numeric value still throws and makes the
                // whole message an error.
                if(srtbot.equals(""))
                    bundle.putInt("srtbot", 0);
                else
                    bundle.putInt("srtbot", Integer.parseInt(srtbot));
                break;
            case "edst":
                String edst = xmlParser.nextText();
                if(edst.equals(""))
                    bundle.putInt("edst", 0);
                else
                    bundle.putInt("edst", Integer.parseInt(edst));
                break;
            case "edsd":
                bundle.putString("edsd", xmlParser.nextText());
                break;
            case "oacc":
                String oacc = xmlParser.nextText();
                if(oacc.equals(""))
                    bundle.putInt("oacc", 0);
                else
                    bundle.putInt("oacc", Integer.parseInt(oacc));
                break;
            case "defaultstate":
                String defaultstate = xmlParser.nextText();
                if(defaultstate.equals(""))
                    bundle.putInt("defaultstate", 0);
                else
                    bundle.putInt("defaultstate", Integer.parseInt(defaultstate));
                break;
            case "ishidemedia":
                String ishidemedia = xmlParser.nextText();
                if(ishidemedia.equals(""))
                    bundle.putInt("ishidemedia", 0);
                else
                    bundle.putInt("ishidemedia", Integer.parseInt(ishidemedia));
                break;
            case "isopenfk":
                String isopenfk = xmlParser.nextText();
                if(isopenfk.equals(""))
                    bundle.putInt("isopenfk", 0);
                else
                    bundle.putInt("isopenfk", Integer.parseInt(isopenfk));
                break;
            case "sortby":
                String sortby = xmlParser.nextText();
                if(sortby.equals(""))
                    bundle.putInt("sortby", 0);
                else
                    bundle.putInt("sortby", Integer.parseInt(sortby));
                break;
            case "commentscount":
                String commentscount = xmlParser.nextText();
                if(commentscount.equals(""))
                    bundle.putInt("commentscount", 0);
                else
                    bundle.putInt("commentscount", Integer.parseInt(commentscount));
                break;
            case "surveyctag":
                bundle.putString("surveyctag", xmlParser.nextText());
                break;
            case "isfulltextsearch":
                String isfulltextsearch = xmlParser.nextText();
                if(isfulltextsearch.equals(""))
                    bundle.putInt("isfulltextsearch", 0);
                else
                    bundle.putInt("isfulltextsearch", Integer.parseInt(isfulltextsearch));
                break;
            case "isinvited":
                String isinvited = xmlParser.nextText();
                if(isinvited.equals(""))
                    bundle.putInt("isinvited", 0);
                else
                    bundle.putInt("isinvited", Integer.parseInt(isinvited));
                break;
            case "supportedlangs":
                bundle.putString("supportedlangs", xmlParser.nextText());
                break;
            case "supportedccodes":
                bundle.putString("supportedccodes", xmlParser.nextText());
                break;
            case "botname":
                bundle.putString("botname", xmlParser.nextText());
                break;
            case "botaname":
                bundle.putString("botaname", xmlParser.nextText());
                break;
            case "botcid":
                bundle.putString("botcid", xmlParser.nextText());
                break;
            case "botrgn":
                bundle.putString("botrgn", xmlParser.nextText());
                break;
            case "botvenabled":
                bundle.putString("botvenabled", xmlParser.nextText());
                break;
            case "cmlat":
                bundle.putString("cmlat", xmlParser.nextText());
                break;
            case "cmlog":
                bundle.putString("cmlog", xmlParser.nextText());
                break;
            case "ackuserjson":
                bundle.putString("ackuserjson", xmlParser.nextText());
                break;
            case "keyid":
                String kid = xmlParser.nextText();
                if(kid.equals(""))
                    bundle.putLong("keyid", 0);
                else
                    bundle.putLong("keyid", Long.parseLong(kid));
                break;
            case "method":
                bundle.putString("method", xmlParser.nextText());
                break;
            case "enckey":
                bundle.putString("enckey", xmlParser.nextText());
                break;
            case "enc":
                String enc = xmlParser.nextText();
                if(enc.equals(""))
                    bundle.putInt("enc", 0);
                else
                    bundle.putInt("enc", Integer.parseInt(enc));
                break;
            case "isenc":
                String isenc = xmlParser.nextText();
                if(isenc.equals(""))
                    bundle.putInt("isenc", 0);
                else
                    bundle.putInt("isenc", Integer.parseInt(isenc));
                break;
            case "msg":
                bundle.putString("msg", xmlParser.nextText());
                break;
            case "gcc":
                String gcc = xmlParser.nextText();
                if(gcc.equals(""))
                    bundle.putInt("gcc", 0);
                else
                    bundle.putInt("gcc", Integer.parseInt(gcc));
                break;
            case "chdt":
                bundle.putString("chdt", xmlParser.nextText());
                break;
            case "cdt":
                String cdt = xmlParser.nextText();
                if(cdt.equals(""))
                    bundle.putInt("cdt", 0);
                else
                    bundle.putInt("cdt", Integer.parseInt(cdt));
                break;
            case "cdb":
                bundle.putString("cdb", xmlParser.nextText());
                break;
            case "ipk":
                String ipk = xmlParser.nextText();
                if(ipk.equals(""))
                    bundle.putInt("ipk", 0);
                else
                    bundle.putInt("ipk", Integer.parseInt(ipk));
                break;
            case "isk":
                String isk = xmlParser.nextText();
                if(isk.equals(""))
                    bundle.putInt("isk", 0);
                else
                    bundle.putInt("isk", Integer.parseInt(isk));
                break;
            case "ice":
                String ice = xmlParser.nextText();
                if(ice.equals(""))
                    bundle.putInt("ice", 0);
                else
                    bundle.putInt("ice", Integer.parseInt(ice));
                break;
            case "civt":
                String civt = xmlParser.nextText();
                if(civt.equals(""))
                    bundle.putInt("civt", 0);
                else
                    bundle.putInt("civt", Integer.parseInt(civt));
                break;
            case "peoplerated":
                String peoplerated = xmlParser.nextText();
                if(peoplerated.equals(""))
                    bundle.putInt("peoplerated", 0);
                else
                    bundle.putInt("peoplerated", Integer.parseInt(peoplerated));
                break;
            case "rating":
                bundle.putString("rating", xmlParser.nextText());
                break;
            case "average":
                bundle.putString("average", xmlParser.nextText());
                break;
            case "like":
                String like = xmlParser.nextText();
                if(like.equals(""))
                    bundle.putInt("like", 0);
                else
                    bundle.putInt("like", Integer.parseInt(like));
                break;
            case "dislike":
                String dislike = xmlParser.nextText();
                if(dislike.equals(""))
                    bundle.putInt("dislike", 0);
                else
                    bundle.putInt("dislike", Integer.parseInt(dislike));
                break;
            case "st":
                // The "st" tag is stored under "socialtype", not under its own name.
                String st = xmlParser.nextText();
                if(st.equals(""))
                    bundle.putInt("socialtype", 0);
                else
                    bundle.putInt("socialtype", Integer.parseInt(st));
                break;
            case "aclzip":
                bundle.putString("aclzip", xmlParser.nextText());
                break;
            case "filterfields":
                bundle.putString("filterfields", xmlParser.nextText());
                break;
            case "disw":
                String disw = xmlParser.nextText();
                if(disw.equals(""))
                    bundle.putInt("disw", 0);
                else
                    bundle.putInt("disw", Integer.parseInt(disw));
                break;
            case "scc":
                String scc = xmlParser.nextText();
                if(scc.equals(""))
                    bundle.putInt("scc", 0);
                else
                    bundle.putInt("scc", Integer.parseInt(scc));
                break;
            case "htmlviewzip":
                bundle.putString("htmlviewzip", xmlParser.nextText());
                break;
            case "htmlzip":
                bundle.putString("htmlzip", xmlParser.nextText());
                break;
            case "trm":
                String trm = xmlParser.nextText();
                if(trm.equals(""))
                    bundle.putInt("trm", 0);
                else
                    bundle.putInt("trm", Integer.parseInt(trm));
                break;
            case "durl":
                bundle.putString("durl", xmlParser.nextText());
                break;
            case "uid":
                // An empty uid is stored as the string "0", so the "uid" key passed to queueAck is
                // never an empty string when the tag was present.
                String uid = xmlParser.nextText();
                if(uid.equals(""))
                    bundle.putString("uid", "0");
                else
                    bundle.putString("uid", uid);
                break;
            case "action":
                String action = xmlParser.nextText();
                if(action.equals(""))
                    bundle.putInt("action", 0);
                else
                    bundle.putInt("action", Integer.parseInt(action));
                break;
            case "purl":
                bundle.putString("purl", xmlParser.nextText());
                break;
            case "pctype":
                String pctype = xmlParser.nextText();
                if(pctype.equals(""))
                    bundle.putInt("pctype", 0);
                else
                    bundle.putInt("pctype", Integer.parseInt(pctype));
                break;
            case "cid":
                // The "cid" tag is stored as "channelserverid", which is the key CABINET_ACCESS
                // reads in broadcastMessage, and is separate from "serverchannelid".
                String cid = xmlParser.nextText();
                if(cid.equals(""))
                    bundle.putLong("channelserverid", 0);
                else
                    bundle.putLong("channelserverid", Long.parseLong(cid));
                break;
            case "acl":
                bundle.putString("acl", xmlParser.nextText());
                break;
            case "txmessage":
                bundle.putString("txmessage", xmlParser.nextText());
                break;
            case "ptype":
                String ptype = xmlParser.nextText();
                if(ptype.equals(""))
                    bundle.putInt("ptype", 0);
                else
                    bundle.putInt("ptype", Integer.parseInt(ptype));
                break;
            case "pt":
                String pt = xmlParser.nextText();
                if(pt.equals(""))
                    bundle.putInt("pt", 0);
                else
                    bundle.putInt("pt", Integer.parseInt(pt));
                break;
            case "pd":
                bundle.putString("pd", xmlParser.nextText());
                break;
            case "pa":
                bundle.putString("pa", xmlParser.nextText());
                break;
            case "pc":
                bundle.putString("pc", xmlParser.nextText());
                break;
            case "gtxnid":
                bundle.putString("gtxnid", xmlParser.nextText());
                break;
            case "txnid":
                bundle.putString("txnid", xmlParser.nextText());
                break;
            case "payurl":
                bundle.putString("payurl", xmlParser.nextText());
                break;
            case "surl":
                // The payment success and failure URL tags are stored as "paysurl" and "payfurl".
                bundle.putString("paysurl", xmlParser.nextText());
                break;
            case "furl":
                bundle.putString("payfurl", xmlParser.nextText());
                break;
            case "sum":
                // The "sum" tag is stored under "kastsummary".
                bundle.putString("kastsummary", xmlParser.nextText());
                break;
            case "kc":
                String kc = xmlParser.nextText();
                if(kc.equals(""))
                    bundle.putInt("kc", 0);
                else
                    bundle.putInt("kc", Integer.parseInt(kc));
                break;
            case "updtdon":
                bundle.putString("updtdon", xmlParser.nextText());
                break;
            case "enforceprofile":
                String enforceprofile = xmlParser.nextText();
                if(enforceprofile.equals(""))
                    bundle.putInt("enforceprofile", 0);
                else
                    bundle.putInt("enforceprofile", Integer.parseInt(enforceprofile));
                break;
            case "trackinfo":
                bundle.putString("trackinfo", xmlParser.nextText());
                break;
            case "link_type":
                String linktype = xmlParser.nextText();
                if(linktype.equals(""))
                    bundle.putInt("linktype",0);
                else
                    bundle.putInt("linktype",Integer.parseInt(linktype));
                break;
            case "link_id":
                String linkid = xmlParser.nextText();
                if(linkid.equals(""))
                    bundle.putLong("linkid",0);
                else
                    bundle.putLong("linkid",Long.parseLong(linkid));
                break;
            case "devicekey":
                bundle.putString("devicekey", xmlParser.nextText());
                break;
            case "xusername":
                bundle.putString("xusername", xmlParser.nextText());
                break;
            case "xpassword":
                bundle.putString("xpassword", xmlParser.nextText());
                break;
            case "xserver":
                bundle.putString("xserver", xmlParser.nextText());
                break;
            case "xserverdomain":
                bundle.putString("xserverdomain", xmlParser.nextText());
                break;
            case "xserverport":
                bundle.putString("xserverport", xmlParser.nextText());
                break;
            case "xsslrequired":
                bundle.putString("xsslrequired", xmlParser.nextText());
                break;
            case "devicearn":
                bundle.putString("devicearn", xmlParser.nextText());
                break;
            case "channelhandle":
                bundle.putString("channelhandle", xmlParser.nextText());
                break;
            case "channelname":
                bundle.putString("channelname", xmlParser.nextText());
                break;
            case "channeldescription":
                bundle.putString("channeldescription", xmlParser.nextText());
                break;
            case "channellogo":
                bundle.putString("channellogo", xmlParser.nextText());
                break;
            case "webuserid":
                bundle.putString("webuserid", xmlParser.nextText());
                break;
            case "webpwd":
                bundle.putString("webpwd", xmlParser.nextText());
                break;
            case "urlsearch":
                bundle.putString("urlsearch", xmlParser.nextText());
                break;
            case "urladdmobilenumber":
                bundle.putString("urladdmobilenumber", xmlParser.nextText());
                break;
            case "urlmobileverification":
                bundle.putString("urlmobileverification", xmlParser.nextText());
                break;
            case "urllocationupdate":
                bundle.putString("urllocationupdate", xmlParser.nextText());
                break;
            case "urlspecialchannel":
                bundle.putString("urlspecialchannel", xmlParser.nextText());
                break;
            case "urlchannelcategorydetails":
                bundle.putString("urlchannelcategorydetails", xmlParser.nextText());
                break;
            case "urlverifymobile":
                bundle.putString("urlverifymobile", xmlParser.nextText());
                break;
            case "urlkastmessage":
                bundle.putString("urlkastmessage", xmlParser.nextText());
                break;
            case "urlkastpoll":
                bundle.putString("urlkastpoll", xmlParser.nextText());
                break;
            case "urlappupgrade":
                bundle.putString("urlappupgrade", xmlParser.nextText());
                break;
            case "urlchatmedia":
                bundle.putString("urlchatmedia", xmlParser.nextText());
                break;
            case "urlprofilephoto":
                bundle.putString("urlprofilephoto", xmlParser.nextText());
                break;
            case "deliveryack":
                bundle.putString("deliveryack", xmlParser.nextText());
                break;
            case "readack":
                bundle.putString("readack", xmlParser.nextText());
                break;
            case "callbackack":
                bundle.putString("callbackack", xmlParser.nextText());
                break;
            case "notifack":
                bundle.putString("notifack", xmlParser.nextText());
                break;
            case "locationack":
                bundle.putString("locationack", xmlParser.nextText());
                break;
            case "systemack":
                bundle.putString("systemack", xmlParser.nextText());
                break;
            case "ismobilenumberneedtobeverified":
                // Tags read with Integer.valueOf or Integer.parseInt without the empty check throw
                // on empty or non-numeric text, so one bad value there turns the whole payload
                // into an error Bundle.
                bundle.putInt("ismobilenumberneedtobeverified", Integer.valueOf(xmlParser.nextText()));
                break;
            case "isemailneedtobeverified":
                bundle.putInt("isemailneedtobeverified", Integer.valueOf(xmlParser.nextText()));
                break;
            case "islocationneedtobeverified":
                bundle.putInt("islocationneedtobeverified", Integer.valueOf(xmlParser.nextText()));
                break;
            case "approles":
                bundle.putString("approles", xmlParser.nextText());
                break;
            case "urladdemail":
                bundle.putString("urladdemail", xmlParser.nextText());
                break;
            case "urlemailverification":
                bundle.putString("urlemailverification", xmlParser.nextText());
                break;
            case "urlapproleupdate":
                bundle.putString("urlapproleupdate", xmlParser.nextText());
                break;
            case "urlchannelsubscribers":
                bundle.putString("urlchannelsubscribers", xmlParser.nextText());
                break;
            case "appsettings":
                bundle.putString("appsettings", xmlParser.nextText());
                break;
            case "profilecustomfields":
                bundle.putString("profilecustomfields", xmlParser.nextText());
                break;
            case "showloc":
                bundle.putInt("showlocation", Integer.valueOf(xmlParser.nextText()));
                break;
            case "track_id":
                bundle.putString("trackid", xmlParser.nextText());
                break;
            case "locationdata":
                bundle.putString("locationdata", xmlParser.nextText());
                break;
            case "isemailreq":
                bundle.putInt("isemailreq", Integer.valueOf(xmlParser.nextText()));
                break;
            case "geoselectiontype":
                bundle.putInt("geoselectiontype", Integer.valueOf(xmlParser.nextText()));
                break;
            case "android_download":
                // The upgrade URL tag is stored as "appupgradeurl".
                bundle.putString("appupgradeurl", xmlParser.nextText());
                break;
            case "receive":
                bundle.putInt("receive", Integer.parseInt(xmlParser.nextText()));
                break;
            case "send":
                bundle.putInt("send", Integer.parseInt(xmlParser.nextText()));
                break;
            case "webservice":
                bundle.putInt("webservice", Integer.parseInt(xmlParser.nextText()));
                break;
            case "exp_date":
                // "exp_date" and the later "verexpdate" tag write the same key, so whichever
                // appears last in the payload wins.
                bundle.putString("verexpdate", xmlParser.nextText());
                break;
            case "android_min":
                // "android_min" and the "minversion" tag both write "minversion", and
                // "android_current" is stored as "currentversion".
                bundle.putInt("minversion", Integer.parseInt(xmlParser.nextText()));
                break;
            case "android_current":
                bundle.putInt("currentversion", Integer.parseInt(xmlParser.nextText()));
                break;
            case "update_type":
                // "update_type" is stored as "appupdatetype", while a separate "updatetype" tag
                // below keeps its own key.
                bundle.putInt("appupdatetype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "info":
                bundle.putString("info", xmlParser.nextText());
                break;
            case "cat_sortorder":
                String sortorder = xmlParser.nextText();
                if(sortorder.equals(""))
                    bundle.putInt("categoryweight",0);
                else
                    bundle.putInt("categoryweight",Integer.parseInt(sortorder));
                break;
            case "auto_link":
                String autolink = xmlParser.nextText();
                if(autolink.equals(""))
                    bundle.putInt("autolink",0);
                else
                    bundle.putInt("autolink",Integer.parseInt(autolink));
                break;
            case "link_channel":
                // The linked channel id stays a string under "linkchannelid", while "link_id"
                // below is parsed into the long key "linkid".
                bundle.putString("linkchannelid", xmlParser.nextText());
                break;
            case "msgtype":
                String type = xmlParser.nextText();
                bundle.putString("msgtype", type);
                break;
            case "channelid":
                // The "channelid" tag becomes the long "serverchannelid" that most handlers read;
                // an empty or non-numeric value makes the whole message an error.
                bundle.putLong("serverchannelid", Long.parseLong(xmlParser.nextText()));
                break;
            case "kastid":
                // The "kastid" tag becomes the long "serverkastid"; when the tag is absent,
                // getLong calls elsewhere read 0.
                bundle.putLong("serverkastid", Long.parseLong(xmlParser.nextText()));
                break;
            case "title":
                bundle.putString("title", xmlParser.nextText());
                break;
            case "description":
                bundle.putString("description", xmlParser.nextText());
                break;
            case "urlcontent":
                String urlcontent = xmlParser.nextText();
                if(urlcontent.equals(""))
                    bundle.putInt("urlcontent",0);
                else
                    bundle.putInt("urlcontent",Integer.parseInt(urlcontent));
                break;
            case "urltype":
                String urltype = xmlParser.nextText();
                if(urltype.equals(""))
                    bundle.putInt("urltype",0);
                else
                    bundle.putInt("urltype",Integer.parseInt(urltype));
                break;
            case "url":
                bundle.putString("url", xmlParser.nextText());
                break;
            case "createdon":
                bundle.putString("createdon", xmlParser.nextText());
                break;
            case "question":
                bundle.putString("question", xmlParser.nextText());
                break;
            case "source":
                bundle.putString("source", xmlParser.nextText());
                break;
            case "sourceurl":
                bundle.putString("sourceurl", xmlParser.nextText());
                break;
            case "optionnos":
                bundle.putInt("optionnos", Integer.parseInt(xmlParser.nextText()));
                break;
            case "isprechmsg":
                bundle.putInt("isprechmsg", Integer.parseInt(xmlParser.nextText()));
                break;
            case "option1":
                bundle.putString("option1", xmlParser.nextText());
                break;
            case "option2":
                bundle.putString("option2", xmlParser.nextText());
                break;
            case "option3":
                bundle.putString("option3", xmlParser.nextText());
                break;
            case "option4":
                bundle.putString("option4", xmlParser.nextText());
                break;
            case "option5":
                bundle.putString("option5", xmlParser.nextText());
                break;
            case "optionid1":
                // The five "optionidN" tags are stored as "optionserveridN", while the
                // "optioncountN" tags keep their names.
                bundle.putLong("optionserverid1", Long.parseLong(xmlParser.nextText()));
                break;
            case "optionid2":
                bundle.putLong("optionserverid2", Long.parseLong(xmlParser.nextText()));
                break;
            case "optionid3":
                bundle.putLong("optionserverid3", Long.parseLong(xmlParser.nextText()));
                break;
            case "optionid4":
                bundle.putLong("optionserverid4", Long.parseLong(xmlParser.nextText()));
                break;
            case "optionid5":
                bundle.putLong("optionserverid5", Long.parseLong(xmlParser.nextText()));
                break;
            case "optioncount1":
                bundle.putLong("optioncount1", Long.parseLong(xmlParser.nextText()));
                break;
            case "optioncount2":
                bundle.putLong("optioncount2", Long.parseLong(xmlParser.nextText()));
                break;
            case "optioncount3":
                bundle.putLong("optioncount3", Long.parseLong(xmlParser.nextText()));
                break;
            case "optioncount4":
                bundle.putLong("optioncount4", Long.parseLong(xmlParser.nextText()));
                break;
            case "optioncount5":
                bundle.putLong("optioncount5", Long.parseLong(xmlParser.nextText()));
                break;
            case "endson":
                bundle.putString("endson", xmlParser.nextText());
                break;
            case "ason":
                bundle.putString("ason", xmlParser.nextText());
                break;
            case "fieldname":
                bundle.putString("fieldname", xmlParser.nextText());
                break;
            case "fieldvalue":
                bundle.putString("fieldvalue", xmlParser.nextText());
                break;
            case "iconurl":
                bundle.putString("iconurl", xmlParser.nextText());
                break;
            case "subcount":
                bundle.putLong("subcount", Long.parseLong(xmlParser.nextText()));
                break;
            case "mode":
                bundle.putInt("mode", Integer.parseInt(xmlParser.nextText()));
                break;
            case "authtype":
                bundle.putInt("authtype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "showcount":
                bundle.putInt("showcount", Integer.parseInt(xmlParser.nextText()));
                break;
            case "isanonymous":
                bundle.putInt("isanonymous", Integer.parseInt(xmlParser.nextText()));
                break;
            case "resulttype":
                bundle.putInt("resulttype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "lat":
                bundle.putString("lat", xmlParser.nextText());
                break;
            case "long":
                bundle.putString("long", xmlParser.nextText());
                break;
            case "callbacknumber":
                bundle.putString("callbacknumber", xmlParser.nextText());
                break;
            case "pollnode":
                bundle.putString("pollnode", xmlParser.nextText());
                break;
            case "pollnodehost":
                bundle.putString("pollnodehost", xmlParser.nextText());
                break;
            case "isparticipated":
                bundle.putInt("isparticipated", Integer.parseInt(xmlParser.nextText()));
                break;
            case "category":
                bundle.putString("category", xmlParser.nextText());
                break;
            case "ispassword":
                bundle.putInt("ispassword", Integer.parseInt(xmlParser.nextText()));
                break;
            case "date":
                bundle.putString("date", xmlParser.nextText());
                break;
            case "verexpdate":
                bundle.putString("verexpdate", xmlParser.nextText());
                break;
            case "minversion":
                bundle.putInt("minversion", Integer.parseInt(xmlParser.nextText()));
                break;
            case "mediasize":
                String mediasize = xmlParser.nextText();
                // Uses isEmpty instead of equals(""), which behaves the same; an empty media size
                // is stored as 0.
                if(mediasize.isEmpty())
                    bundle.putInt("mediasize", 0);
                else
                    bundle.putInt("mediasize", Integer.parseInt(mediasize));
                break;
            case "kastedby":
                bundle.putString("kastedby", xmlParser.nextText());
                break;
            case "subkasttype":
                bundle.putInt("subkasttype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "status":
                bundle.putInt("status", Integer.parseInt(xmlParser.nextText()));
                break;
            case "actionby":
                bundle.putString("actionby", xmlParser.nextText());
                break;
            case "reason":
                bundle.putString("reason", xmlParser.nextText());
                break;
            case "sent":
                bundle.putLong("sent", Long.parseLong(xmlParser.nextText()));
                break;
            case "deliverd":
                bundle.putLong("deliverd", Long.parseLong(xmlParser.nextText()));
                break;
            case "read":
                bundle.putLong("read", Long.parseLong(xmlParser.nextText()));
                break;
            case "callback":
                bundle.putLong("callback", Long.parseLong(xmlParser.nextText()));
                break;
            case "urlack":
                bundle.putLong("urlack", Long.parseLong(xmlParser.nextText()));
                break;
            case "location":
                bundle.putLong("location", Long.parseLong(xmlParser.nextText()));
                break;
            case "mediaplayed":
                bundle.putLong("mediaplayed", Long.parseLong(xmlParser.nextText()));
                break;
            case "scheduledtime":
                bundle.putString("scheduledtime", xmlParser.nextText());
                break;
            case "requestid":
                bundle.putLong("requestid", Long.parseLong(xmlParser.nextText()));
                break;
            case "haskast":
                bundle.putInt("haskast", Integer.parseInt(xmlParser.nextText()));
                break;
            case "isshareable":
                bundle.putInt("isshareable", Integer.parseInt(xmlParser.nextText()));
                break;
            case "ocn":
                bundle.putString("ocn", xmlParser.nextText());
                break;
            case "ch":
                bundle.putString("ch", xmlParser.nextText());
                break;
            case "cnm":
                bundle.putString("cnm", xmlParser.nextText());
                break;
            case "ipass":
                bundle.putInt("ipass", Integer.parseInt(xmlParser.nextText()));
                break;
            case "mvr":
                bundle.putInt("mvr", Integer.parseInt(xmlParser.nextText()));
                break;
            case "sar":
                bundle.putInt("sar", Integer.parseInt(xmlParser.nextText()));
                break;
            case "issub":
                bundle.putInt("issub", Integer.parseInt(xmlParser.nextText()));
                break;
            case "authtyp":
                bundle.putInt("authtyp", Integer.parseInt(xmlParser.nextText()));
                break;
            case "pwd":
                bundle.putString("pwd", xmlParser.nextText());
                break;
            case "caticon":
                bundle.putString("caticon", xmlParser.nextText());
                break;
            case "islocr":
                bundle.putInt("islocr", Integer.parseInt(xmlParser.nextText()));
                break;
            case "intro":
                bundle.putInt("intro", Integer.parseInt(xmlParser.nextText()));
                break;
            case "intro_details":
                // URL-decoded as UTF-8, so "+" becomes a space and percent escapes are expanded,
                // for example "Hi%20there+!" becomes "Hi there !". A malformed escape throws
                // IllegalArgumentException, which parseXml catches and turns into an error Bundle.
                bundle.putString("intro_details", URLDecoder.decode(xmlParser.nextText(),"UTF-8"));
                break;
            case "loadmorekast":
                bundle.putInt("loadmorekast", Integer.parseInt(xmlParser.nextText()));
                break;
            case "mandtype":
                bundle.putInt("mandtype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "rate":
                bundle.putInt("rate", Integer.parseInt(xmlParser.nextText()));
                break;
            case "geopref":
                bundle.putInt("geopref", Integer.parseInt(xmlParser.nextText()));
                break;
            case "catid":
                bundle.putInt("catid", Integer.parseInt(xmlParser.nextText()));
                break;
            case "icontext":
                bundle.putString("icontext", xmlParser.nextText());
                break;
            case "iconcolor":
                bundle.putString("iconcolor", xmlParser.nextText());
                break;
            case "isurlicon":
                bundle.putInt("isurlicon", Integer.parseInt(xmlParser.nextText()));
                break;
            case "uniquemsgid":
                bundle.putInt("uniquemsgid", Integer.parseInt(xmlParser.nextText()));
                break;
            case "kastchattype":
                bundle.putInt("kastchattype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "ctid":
                bundle.putString("ctid", xmlParser.nextText());
                break;
            case "ctt":
                // "ctt" selects between "cmdid" and "ctid" as the thread key in
                // showChatNotification and broadcastMessage, and picks the alert rules in
                // broadcastMessage.
                bundle.putInt("ctt", Integer.parseInt(xmlParser.nextText()));
                break;
            case "cmct":
                bundle.putInt("cmct", Integer.parseInt(xmlParser.nextText()));
                break;
            case "cmc":
                // The chat text is URL-decoded like intro_details, and showChatNotification shows
                // the decoded text for content type 0.
                bundle.putString("cmc", URLDecoder.decode(xmlParser.nextText(),"UTF-8"));
                break;
            case "cmrf":
                bundle.putString("cmrf", URLDecoder.decode(xmlParser.nextText(),"UTF-8"));
                break;
            case "cmrt":
                bundle.putString("cmrt", URLDecoder.decode(xmlParser.nextText(),"UTF-8"));
                break;
            case "cmrtt":
                bundle.putString("cmrtt", URLDecoder.decode(xmlParser.nextText(),"UTF-8"));
                break;
            case "cmrid":
                bundle.putString("cmrid", xmlParser.nextText());
                break;
            case "cmfn":
                bundle.putString("cmfn", xmlParser.nextText());
                break;
            case "cmfp":
                bundle.putString("cmfp", xmlParser.nextText());
                break;
            case "cmfu":
                bundle.putString("cmfu", xmlParser.nextText());
                break;
            case "cmdt":
                bundle.putString("cmdt", xmlParser.nextText());
                break;
            case "cutp":
                bundle.putInt("cutp", Integer.parseInt(xmlParser.nextText()));
                break;
            case "cmuid":
                bundle.putString("cmuid", xmlParser.nextText());
                break;
            case "cmst":
                bundle.putInt("cmst", Integer.parseInt(xmlParser.nextText()));
                break;
            case "cms":
                bundle.putInt("cms", Integer.parseInt(xmlParser.nextText()));
                break;
            case "cmtdid":
                bundle.putString("cmtdid", xmlParser.nextText());
                break;
            case "cmdid":
                bundle.putString("cmdid", xmlParser.nextText());
                break;
            case "cmgc":
                bundle.putInt("cmgc", Integer.parseInt(xmlParser.nextText()));
                break;
            case "cmbc":
                bundle.putInt("cmbc", Integer.parseInt(xmlParser.nextText()));
                break;
            case "cmurl":
                bundle.putString("cmurl", xmlParser.nextText());
                break;
            case "channeltype":
                bundle.putInt("channeltype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "srvcode":
                bundle.putString("srvcode", xmlParser.nextText());
                break;
            case "cmrto":
                bundle.putString("cmrto", xmlParser.nextText());
                break;
            case "cmrtp":
                bundle.putInt("cmrtp", Integer.parseInt(xmlParser.nextText()));
                break;
            case "sortorder":
                bundle.putInt("sortorder", Integer.parseInt(xmlParser.nextText()));
                break;
            case "deviceid":
                bundle.putString("deviceid", xmlParser.nextText());
                break;
            case "kastto":
                bundle.putLong("kastto", Long.parseLong(xmlParser.nextText()));
                break;
            case "notify":
                bundle.putInt("notify", Integer.parseInt(xmlParser.nextText()));
                break;
            case "expdate":
                bundle.putString("expdate", xmlParser.nextText());
                break;
            case "candelete":
                bundle.putInt("candelete", Integer.parseInt(xmlParser.nextText()));
                break;
            case "clsid":
                bundle.putLong("clsid", Long.parseLong(xmlParser.nextText()));
                break;
            case "stateid":
                bundle.putLong("stateid", Long.parseLong(xmlParser.nextText()));
                break;
            case "statename":
                bundle.putString("statename", xmlParser.nextText());
                break;
            case "classification":
                bundle.putString("classification", xmlParser.nextText());
                break;
            case "state":
                bundle.putString("state", xmlParser.nextText());
                break;
            case "clsstate":
                bundle.putLong("clsstate", Long.parseLong(xmlParser.nextText()));
                break;
            case "createnew":
                bundle.putInt("createnew", Integer.parseInt(xmlParser.nextText()));
                break;
            case "type":
                bundle.putInt("type", Integer.parseInt(xmlParser.nextText()));
                break;
            case "id":
                bundle.putLong("id", Long.parseLong(xmlParser.nextText()));
                break;
            case "kastdeltype":
                bundle.putInt("kastdeltype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "filters":
                bundle.putString("filters", xmlParser.nextText());
                break;
            case "filterid":
                bundle.putLong("filterid", Long.parseLong(xmlParser.nextText()));
                break;
            case "filtername":
                bundle.putString("filtername", xmlParser.nextText());
                break;
            case "selectionstatus":
                bundle.putInt("selectionstatus", Integer.parseInt(xmlParser.nextText()));
                break;
            case "hasgroups":
                bundle.putInt("hasgroups", Integer.parseInt(xmlParser.nextText()));
                break;
            case "groupalias":
                bundle.putString("groupalias", xmlParser.nextText());
                break;
            case "regstatus":
                bundle.putInt("regstatus", Integer.parseInt(xmlParser.nextText()));
                break;
            case "statusmsg":
                bundle.putString("statusmsg", xmlParser.nextText());
                break;
            case "actedby":
                bundle.putString("actedby", xmlParser.nextText());
                break;
            case "parentid":
                bundle.putLong("parentid", Long.parseLong(xmlParser.nextText()));
                break;
            case "foldername":
                bundle.putString("foldername", xmlParser.nextText());
                break;
            case "folders":
                bundle.putString("folders", xmlParser.nextText());
                break;
            case "folderid":
                bundle.putLong("folderid", Long.parseLong(xmlParser.nextText()));
                break;
            case "folderurl":
                bundle.putString("folderurl", xmlParser.nextText());
                break;
            case "kasts":
                bundle.putString("kasts", xmlParser.nextText());
                break;
            case "updatedon":
                bundle.putString("updatedon", xmlParser.nextText());
                break;
            case "subfolders":
                bundle.putString("subfolders", xmlParser.nextText());
                break;
            case "subkasts":
                bundle.putString("subkasts", xmlParser.nextText());
                break;
            case "formid":
                String formid = xmlParser.nextText();
                if(formid.equals(""))
                    bundle.putLong("formid", 0);
                else
                    bundle.putLong("formid", Long.parseLong(formid));
                break;
            case "totalfolders":
                bundle.putInt("totalfolders", Integer.parseInt(xmlParser.nextText()));
                break;
            case "totalkasts":
                bundle.putInt("totalkasts", Integer.parseInt(xmlParser.nextText()));
                break;
            case "haschild":
                bundle.putInt("haschild", Integer.parseInt(xmlParser.nextText()));
                break;
            case "lastfolderid":
                bundle.putLong("lastfolderid", Long.parseLong(xmlParser.nextText()));
                break;
            case "lastkastid":
                bundle.putLong("lastkastid", Long.parseLong(xmlParser.nextText()));
                break;
            case "pending":
                bundle.putInt("pending", Integer.parseInt(xmlParser.nextText()));
                break;
            case "formname":
                bundle.putString("formname", xmlParser.nextText());
                break;
            case "formhtml":
                bundle.putString("formhtml", xmlParser.nextText());
                break;
            case "viewhtml":
                bundle.putString("viewhtml", xmlParser.nextText());
                break;
            case "formfieldsxml":
                bundle.putString("formfieldsxml", xmlParser.nextText());
                break;
            case "formthumbnail":
                bundle.putString("formthumbnail", xmlParser.nextText());
                break;
            case "editor":
                bundle.putString("editor", xmlParser.nextText());
                break;
            case "editortype":
                bundle.putInt("editortype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "formmode":
                bundle.putInt("formmode", Integer.parseInt(xmlParser.nextText()));
                break;
            case "summaryfields":
                bundle.putString("summaryfields", xmlParser.nextText());
                break;
            case "sortablefields":
                bundle.putString("sortablefields", xmlParser.nextText());
                break;
            case "sortablealias":
                bundle.putString("sortablealias", xmlParser.nextText());
                break;
            case "version":
                bundle.putString("version", xmlParser.nextText());
                break;
            case "chatmobilenumber":
                bundle.putString("chatmobilenumber", xmlParser.nextText());
                break;
            case "formids":
                bundle.putString("formids", xmlParser.nextText());
                break;
            case "isavailable":
                bundle.putInt("isavailable", Integer.parseInt(xmlParser.nextText()));
                break;
            case "dirtype":
                bundle.putInt("dirtype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "statustxt":
                bundle.putString("statustxt", xmlParser.nextText());
                break;
            case "initiatesync":
                bundle.putInt("initiatesync", Integer.parseInt(xmlParser.nextText()));
                break;
            case "zipurl":
                bundle.putString("zipurl", xmlParser.nextText());
                break;
            case "channelids":
                // The plural "channelids" tag is kept as a string under "serverchannelids" and is
                // not split into numbers here.
                bundle.putString("serverchannelids", xmlParser.nextText());
                break;
            case "channelsortorder":
                bundle.putString("channelsortorder", xmlParser.nextText());
                break;
            case "defaultsortable":
                bundle.putString("defaultsortable", xmlParser.nextText());
                break;
            case "updatetype":
                bundle.putInt("updatetype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "hasexpiry":
                bundle.putInt("hasexpiry", Integer.parseInt(xmlParser.nextText()));
                break;
            case "expirydate":
                bundle.putString("expirydate", xmlParser.nextText());
                break;
            case "surveyid":
                bundle.putLong("surveyid", Long.parseLong(xmlParser.nextText()));
                break;
            case "settings":
                bundle.putString("settings", xmlParser.nextText());
                break;
            case "approle_form_mapping":
                bundle.putString("approle_form_mapping", xmlParser.nextText());
                break;
            case "approlecat":
                bundle.putString("approlecat", xmlParser.nextText());
                break;
            case "xmldata":
                bundle.putString("xmldata", xmlParser.nextText());
                break;
            case "roleid":
                bundle.putLong("roleid", Long.parseLong(xmlParser.nextText()));
                break;
            case "fields":
                bundle.putString("fields", xmlParser.nextText());
                break;
            case "editor_email":
                bundle.putString("editor_email", xmlParser.nextText());
                break;
            case "editor_countrycode":
                bundle.putString("editor_countrycode", xmlParser.nextText());
                break;
            case "editor_mobilenumber":
                bundle.putString("editor_mobilenumber", xmlParser.nextText());
                break;
            case "showsubscriberlisttype":
                bundle.putInt("showsubscriberlisttype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "reqsubscriberlocation":
                bundle.putInt("reqsubscriberlocation", Integer.parseInt(xmlParser.nextText()));
                break;
            case "introformid":
                bundle.putLong("introformid", Long.parseLong(xmlParser.nextText()));
                break;
            case "devicestatus":
                String devicestatus = xmlParser.nextText();
                if(devicestatus.equals(""))
                    bundle.putInt("devicestatus", 0);
                else
                    bundle.putInt("devicestatus", Integer.parseInt(devicestatus));
                break;
        }
        // Returns the same Bundle it was given, now with the new entry, so parseXml keeps adding
        // to one object.
        return bundle;
    }

    /**
     * Parses the payload through the XmppService instance, and when "isenc" is 1 decrypts the
     * "msg" field with messageId and parses the decrypted text instead. The second parse builds a
     * new Bundle, so fields from the outer payload are not carried over. It returns null when
     * decryption yields null or throws. Payloads without "isenc" set to 1 are returned as first
     * parsed, including error Bundles.
     */
    public Bundle decryptMessage(String data, long messageId) {
        Bundle b = XmppService.getInstance(KastApplication.app).parseXml(data);
        // containsKey is checked first, although getInt would also read 0 for a missing key;
        // either way only the value 1 triggers decryption.
        if (b.containsKey("isenc") && b.getInt("isenc") == 1) {
            try {
                MessageDecryptor decryptor = new MessageDecryptor();
                // messageId is passed to the decryptor along with the encrypted text, so the same
                // payload text can decrypt differently for different message ids.
                String decrypted = decryptor.decrypt(b.getString("msg"), messageId);
                if (decrypted != null) {
                    // This parse also overwrites that instance's rawXml with the decrypted text,
                    // which is what a later queueAck on that instance would store.
                    b = XmppService.getInstance(KastApplication.app).parseXml(decrypted);
                } else
                    b = null;
            } catch (Exception ex) {
                b = null;
            }
        }
        // Callers must handle a null result, which means the encrypted payload could not be
        // decrypted.
        return b;
    }
}
