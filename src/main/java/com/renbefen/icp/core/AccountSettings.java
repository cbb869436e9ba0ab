/*
 * Holds the signed-in account's connection details and flags as public fields, read from the
 * shared preferences by reloadSettings, plus version and device state read from the AppState table
 * of LocalDatabase. The constructor opens its own LocalDatabase and loads everything at once, so
 * the fields are filled before any other call. Outgoing XML is built here as plain strings, queued
 * in PendingMessages through sendXmlMessage and handed to XmppService. Incoming message Bundles
 * are checked here for expiry, target device and role access.
 */
package com.renbefen.icp.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.renbefen.icp.core.basecore.KastApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// The device's account and settings, loaded from the app's preferences
public class AccountSettings
{
    /**
     * Shared by currentTimeString and isMessageValid, so sent timestamps and parsed expiry dates
     * use the same form.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public String xmppDomain;
    public int port;
    public String username;
    public String password;
    public String displayName;
    public String deviceId;
    public long userId;
    public boolean notificationsEnabled;
    public boolean muteSound;
    public int registrationStatus;
    // The backend's XMPP address and its API address
    public String backendJid;
    public String apiUrl;
    // The upgrade, minimum-version and device-block state that LocalDatabase holds
    public int latestVersion;
    public int minVersion;
    public int deviceStatus;
    public final Profile profile = new Profile();
    private final Context context;
    private final LocalDatabase database;

    public AccountSettings(Context context) {
        this.context = context;
        // Created before reloadSettings, which reads the user's roles and the app state from it.
        database = new LocalDatabase(context);
        reloadSettings();
    }

    public class Profile
    {
        public int roleCount;
        public String xmlData;

        public void refresh() {
            // commit writes synchronously, and the role count is recounted from the UserRoles
            // table on each refresh.
            KastApplication.prefs.edit().putString("profile_xml", xmlData).commit();
            roleCount = database.getUserRoles().size();
        }
    }

    public boolean isAutoReconnect() {
        // Reconnects only for a configured account whose device_blocked preference is not set.
        return username != null && !KastApplication.prefs.getBoolean("device_blocked", false);
    }

    // Queues the XML for the backend and, when asked, sends what is queued
    public void sendXmlMessage(String xml, int ackType, String uid, boolean sendNow, String extraInfo) {
        // The message is always queued; with sendNow false it leaves with the next
        // sendPendingMessages call made elsewhere.
        database.savePendingMessage(backendJid, xml, ackType, uid, extraInfo);
        if (sendNow) {
            XmppService.getInstance(context).sendPendingMessages();
        }
    }

    public String currentTimeString() {
        // Locale.US keeps ASCII digits whatever the device locale; the time is in the device's own
        // time zone.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    // The app-version reply to a VERSION request of that date
    public String versionReply(String date) throws PackageManager.NameNotFoundException {
        // getPackageInfo may throw NameNotFoundException, which is passed on to the caller.
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        // Echoes the request's date next to this device's current time.
        return "<lkkast><mtype>8</mtype><dater>" + date + "</dater><dates>" + currentTimeString() + "</dates><deviceid>" + deviceId + "</deviceid><version>" + version + "</version></lkkast>";
    }

    public void onMessageSent(String content, int ackType, String cmuid, String fromJid) {
        // Only the uid and the current time are recorded, in the preferences last_sent_uid and
        // last_sent_time.
        KastApplication.prefs.edit().putString("last_sent_uid", cmuid).putString("last_sent_time", currentTimeString()).commit();
    }

    // Tells the backend a Kast's delivery status
    public void recordStatus(int status, long kastId, long channelId) {
        String xml = "<lkkast><mtype>1</mtype><kastid>" + kastId + "</kastid><channelid>" + channelId + "</channelid><status>" + status + "</status><dates>" + currentTimeString() + "</dates><deviceid>" + deviceId + "</deviceid></lkkast>";
        // The uid names the Kast, so kastId 42 is queued as KAST_STATUS_42, with ackType 1, and
        // sent at once.
        sendXmlMessage(xml, 1, "KAST_STATUS_" + kastId, true, "");
    }

    // False for a message past its expiry date
    public boolean isMessageValid(Bundle bundle) {
        // Any hasexpiry other than 1, including a missing key read as 0, means the message never
        // expires.
        if (bundle.getInt("hasexpiry") != 1) {
            return true;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(bundle.getString("expirydate")).after(new Date());
        } catch (ParseException ex) {
            // An expiry date that can't be parsed counts as still valid.
            return true;
        }
    }

    // False for a channel message meant for another device
    public boolean isChannelMessageValid(Bundle bundle) {
        String id = bundle.getString("deviceid", "");
        // An empty or missing deviceid addresses every device.
        return id.isEmpty() || id.equals(deviceId);
    }

    // False when the channel's access list names roles and none of the user's
    public boolean isChannelAccessible(Bundle bundle) {
        String acl = bundle.getString("acl", "");
        // An empty or missing acl opens the channel to everyone.
        if (acl.isEmpty()) {
            return true;
        }
        List<Long> roles = database.getUserRoles();
        // The acl is a comma list of role ids: for acl "3, 7" and user roles [7], the trimmed "7"
        // matches and the channel is accessible.
        for (String role : acl.split(",")) {
            if (roles.contains(Long.parseLong(role.trim()))) {
                return true;
            }
        }
        return false;
    }

    public void refreshState() {
        // A key never stored reads as null and so becomes 0.
        latestVersion = number(database.getState("currentversion"));
        minVersion = number(database.getState("minversion"));
        deviceStatus = number(database.getState("devicestatus"));
    }

    /**
     * Clears only the in-memory copies; preferences and database rows stay, so reloadSettings
     * brings them back.
     */
    public void clearCache() {
        latestVersion = 0;
        minVersion = 0;
        deviceStatus = 0;
        profile.roleCount = 0;
        profile.xmlData = null;
    }

    public void reloadSettings() {
        SharedPreferences prefs = KastApplication.prefs;
        xmppDomain = prefs.getString("xmpp_domain", null);
        // 5222 is the usual XMPP client port.
        port = prefs.getInt("xmpp_port", 5222);
        username = prefs.getString("xmpp_username", null);
        password = prefs.getString("xmpp_password", null);
        displayName = prefs.getString("display_name", "");
        deviceId = prefs.getString("device_id", null);
        userId = prefs.getLong("user_id", 0);
        notificationsEnabled = prefs.getBoolean("notifications_enabled", true);
        muteSound = prefs.getBoolean("mute_sound", false);
        registrationStatus = prefs.getInt("registration_status", 0);
        backendJid = prefs.getString("backend_jid", null);
        apiUrl = prefs.getString("api_url", null);
        profile.xmlData = prefs.getString("profile_xml", null);
        // The role count and the version state come from the database, not from the preferences.
        profile.roleCount = database.getUserRoles().size();
        refreshState();
    }

    private static int number(String value) {
        // Null or empty values become 0; any other text must be a plain integer.
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }
}
