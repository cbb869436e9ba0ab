/*
 * Feeds lkkast messages of each msgtype through TestSupport.receive into a freshly registered
 * XmppService. The tests then check database rows, broadcasts, notifications and preferences. rx
 * and chat build the message bodies; eq, n, last, ex, nt and opens read the outcome back.
 * Broadcasts and notifications accumulate within a test, so counts include everything that test's
 * earlier messages produced. Each test depends only on its own messages, since up re-registers the
 * account and replaces the handler.
 */
package com.renbefen.icp.core.basecore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Bundle;
import com.renbefen.icp.core.XmppService;
import com.renbefen.icp.start.HostRunner;
import java.io.*;
import java.util.List;
import java.util.zip.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

// Each msgtype case of handleMessage, fed in as the app receives it, then its rules
@RunWith(HostRunner.class)
public class HandleMessageTest
{
    XmppService h;
    KastApplication app;

    @Before
    public void up() throws Exception {
        // register rewrites the account preferences and discards any earlier handler instance, so
        // each test starts with no connection left over.
        h = TestSupport.register();
        app = KastApplication.app;
    }

    @After
    public void down() { KastApplication.activeKastId = 0; }

    /**
     * kv alternates tag name and value; an odd count makes tags read past the end of the array and
     * throw.
     */
    void rx(String type, Object... kv) throws Exception {
        raw(type, tags(kv));
    }

    void raw(String type, String body) throws Exception {
        TestSupport.receive(h, "<lkkast><msgtype>" + type + "</msgtype>" + body + "</lkkast>");
    }

    /**
     * Values are inserted without escaping, e.g. tags("channelid", 3, "kastid", 5) gives
     * <channelid>3</channelid><kastid>5</kastid>.
     */
    static String tags(Object... kv) {
        String s = "";
        for (int i = 0; i < kv.length; i += 2) {
            s += "<" + kv[i] + ">" + kv[i + 1] + "</" + kv[i] + ">";
        }
        return s;
    }

    void chat(String type, Object... kv) throws Exception {
        // Adds the chat defaults (channel 3, kast 5, cmct 0, sender name and number) before kv.
        // Repeating a name such as kastid therefore puts two tags of that name into the message.
        raw(type, tags("channelid", 3, "kastid", 5, "cmct", 0, "cmfn", "Bob", "cmfp", "+911234567890") + tags(kv));
    }

    void eq(String expected, String sql) {
        // Compares the List's string form, so one row reads "[Hi|3]", two rows "[1, 0]", and no
        // rows "[]".
        assertEquals(expected, TestSupport.column(h, sql).toString());
    }

    int n(String action) {
        // Counts every broadcast of that action sent so far in this test, not just those from the
        // latest message.
        return TestSupport.broadcasts(action).size();
    }

    Bundle last(String action) {
        List<Intent> all = TestSupport.broadcasts(action);
        // Throws IndexOutOfBoundsException when no broadcast of that action has been sent.
        return all.get(all.size() - 1).getExtras();
    }

    // An extra of the latest broadcast of that action
    void ex(Object expected, String action, String key) {
        // Comparing string forms lets an int expectation match an extra stored as a long or as
        // text.
        assertEquals(String.valueOf(expected), String.valueOf(last(action).get(key)));
    }

    Notification no(int id) {
        // Returns null when no notification with that id has been posted.
        return shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(id);
    }

    String nt(int id) {
        Notification x = no(id);
        // Gives the notification text, plus "|" and the sound URI when a sound is set; gives null
        // when there is no notification.
        return x == null ? null : x.extras.getCharSequence(Notification.EXTRA_TEXT) + (x.sound == null ? "" : "|" + x.sound);
    }

    // The screen that notification opens, and its extras
    String opens(int id, String... keys) {
        // Reads the Intent saved inside the notification's PendingIntent.
        Intent i = shadowOf(no(id).contentIntent).getSavedIntent();
        // The greedy pattern removes everything up to the last dot, so a fully qualified name
        // ending in .UnreadActivity becomes UnreadActivity.
        String s = i.getComponent().getClassName().replaceAll(".*\\.", "");
        for (String k : keys) {
            // Appends each named extra after a "|"; a missing key appends "null".
            s += "|" + i.getExtras().get(k);
        }
        return s;
    }

    void chan() throws Exception {
        // Channel 3, named News; most kast tests need it to exist first.
        rx("WHITELABEL_CHANNEL", "channelid", 3, "channelname", "News");
    }

    void kast() throws Exception {
        // Kast 5 in channel 3, titled Hi.
        rx("KAST", "channelid", 3, "kastid", 5, "title", "Hi");
    }

    @Test
    public void kastGroup() throws Exception {
        chan();
        kast();
        eq("[Hi|3]", "SELECT title||'|'||Status FROM Kasts");
        ex("KAST", "NewMsg", "messagetype");
        ex(3, "NewMsg", "serverchannelid");
        assertEquals(1, n("LKAPP.DATA.CHANGE"));
        assertEquals(1, app.updateFlag);
        // The text ends with the display_name that register stores.
        assertEquals("New Kast from Kast", nt(1));
        // A KAST also queues one outgoing message carrying the kast id and status 1.
        eq("[1]", "SELECT COUNT(*) FROM PendingMessages WHERE Content LIKE '%<kastid>5</kastid>%<status>1</status>%'");
        rx("KAST", "channelid", 3, "kastid", 6, "title", "Yo");
        // A second unread kast turns notification 1 into a summary: the count comes first, then
        // each kast newest first, prefixed with the upper-cased channel name.
        assertEquals("2 unread Kasts\nNEWS:- Yo\nNEWS:- Hi\n", no(1).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("UnreadActivity|Notification", opens(1, "requestFrom"));
    }

    @Test
    public void kastSyncOfCabinetChannel() throws Exception {
        // Channel type 6 is needed for a KAST_SYNC to be handled as this test expects.
        rx("WHITELABEL_CHANNEL", "channelid", 3, "channeltype", 6);
        rx("KAST_SYNC", "channelid", 3, "kastid", 5, "title", "Hi");
        eq("[Hi]", "SELECT title FROM Kasts");
        eq("[1]", "SELECT SyncTime > 0 FROM Channels");
        // Unlike a KAST in kastGroup, a KAST_SYNC stores the kast and stamps SyncTime but queues
        // no outgoing message.
        eq("[]", "SELECT _id FROM PendingMessages");
    }

    @Test
    public void subscriptionStartsAndStopsSync() throws Exception {
        chan();
        rx("USER_UNSUBSCRIBE", "channelid", 3, "kastid", 6);
        eq("[true]", "SELECT Value FROM AppState WHERE Name='syncpending'");
        eq("[USER_UNSUBSCRIBE]", "SELECT SubState FROM Channels");
        rx("CHANNEL_SUBAPPROVAL", "channelid", 3, "kastid", 7);
        eq("[false]", "SELECT Value FROM AppState WHERE Name='syncpending'");
        eq("[CHANNEL_SUBAPPROVAL]", "SELECT SubState FROM Channels");
        // Each subscription change queues a message of AckType 9; only one of the two carries sync
        // 1.
        eq("[1, 0]", "SELECT Content LIKE '%<sync>1</sync>%' FROM PendingMessages WHERE AckType=9");
    }

    @Test
    public void polls() throws Exception {
        chan();
        rx("POLL_NEW", "channelid", 3, "kastid", 8, "question", "Q", "optionnos", 2, "option1", "A", "option2", "B", "optionid1", 81, "optionid2", 82);
        eq("[Q|2|B|82]", "SELECT question||'|'||optionnos||'|'||option2||'|'||optionserverid2 FROM Polls");
        assertEquals(2, n("NewMsg"));
        eq("[1]", "SELECT COUNT(*) FROM PendingMessages WHERE Content LIKE '%<kastid>8</kastid>%'");
        // Makes kast 8 the open one, which the LKPOLLRESULT broadcast checked below relies on.
        KastApplication.activeKastId = 8;
        rx("POLL_RESULT", "channelid", 3, "kastid", 8, "optioncount1", 4, "optioncount2", 1);
        eq("[4|1|0]", "SELECT optioncount1||'|'||optioncount2||'|'||Closed FROM Polls");
        ex(8, "LKPOLLRESULT", "serverKastID");
        rx("POLL_CLOSE", "channelid", 3, "kastid", 8, "optioncount1", 5, "optioncount2", 1);
        eq("[5|1]", "SELECT optioncount1||'|'||Closed FROM Polls");
        // Four NewMsg in all: the channel, the new poll, the result and the close.
        assertEquals(4, n("NewMsg"));
    }

    @Test
    public void kastUpdates() throws Exception {
        chan();
        kast();
        rx("KAST_MESSAGE_UPDATE", "channelid", 3, "kastid", 5, "title", "New", "updatetype", 1);
        rx("FORM_KAST_UPDATE", "channelid", 3, "kastid", 5, "formid", 9);
        eq("[New]", "SELECT title FROM Kasts");
        // Both updates are recorded; only the form update has a formid, and IFNULL drops the "|"
        // when it is null.
        eq("[KAST_MESSAGE_UPDATE, FORM_KAST_UPDATE|9]", "SELECT msgtype||IFNULL('|'||formid,'') FROM KastUpdates");
        assertEquals(4, n("NewMsg"));
        ex(5, "NewMsg", "serverkastid");
    }

    @Test
    public void classifications() throws Exception {
        kast();
        rx("KAST_CLS_MASTER", "clsid", 1, "channelid", 3, "classification", "Status", "state", "open");
        // The master update replaces the name but keeps the state set by the first message, giving
        // Stage|open.
        rx("KAST_CLS_MASTER_UPDATE", "clsid", 1, "channelid", 3, "classification", "Stage");
        rx("KAST_CLS_STATE_UPDATE", "stateid", 2, "clsid", 1, "statename", "Done", "clsstate", 1);
        rx("KAST_STATE_UPDATE", "kastid", 5, "stateid", 2, "statename", "Done", "clsstate", 1);
        eq("[Stage|open]", "SELECT classification||'|'||state FROM Classifications");
        eq("[1|Done]", "SELECT clsid||'|'||statename FROM ClassificationStates");
        eq("[2|Done]", "SELECT stateid||'|'||statename FROM Kasts");
        ex(5, "LK.KAST.CLASSIFICATION.UPDATE", "serverkastid");
    }

    @Test
    public void kastRecords() throws Exception {
        rx("KAST_STATISTICS", "kastid", 5, "sent", 10, "deliverd", 9, "read", 8);
        rx("APPROVAL_ACK", "kastid", 5, "status", 1, "actionby", "Ann");
        rx("KAST_SOCIAL_INFO", "kastid", 5, "st", 1, "like", 3);
        eq("[10|9|8]", "SELECT sent||'|'||deliverd||'|'||read FROM KastStatistics");
        eq("[1|Ann]", "SELECT status||'|'||actionby FROM Approvals");
        // "like" is quoted because LIKE is an SQL keyword.
        eq("[1|3|2]", "SELECT socialtype||'|'||\"like\"||'|'||Type FROM SocialInfo");
        // The social data arrives as a Bundle nested under socialbundle.
        assertEquals(5, ((Bundle) last("KAST_SOCIAL_INFO").get("socialbundle")).getLong("serverkastid"));
    }

    @Test
    public void deleteRequests() throws Exception {
        chan();
        kast();
        // Type 1 deletes the kast with that server id; type 2 deletes a channel.
        rx("DELETE_REQUEST", "type", 1, "id", 5);
        eq("[]", "SELECT _id FROM Kasts");
        rx("DELETE_REQUEST", "type", 2, "id", 3);
        eq("[]", "SELECT serverchannelid FROM Channels");
        ex(3, "DELETE_REQUEST", "id");
    }

    @Test
    public void channel() throws Exception {
        chan();
        // A second channel, so the sort order "4,3" gives channel 3 position 1.
        rx("WHITELABEL_CHANNEL", "channelid", 4, "channelname", "B");
        rx("CHANNEL_PROPERTYUPDATE", "channelid", 3, "channelname", "Daily");
        rx("CHANNEL_SUBCOUNTCHANGE", "channelid", 3, "subcount", 12);
        rx("PREV_KAST_STATUS", "channelid", 3, "haskast", 1);
        rx("DIR_ADV_PROPERTIES", "channelid", 3, "dirtype", 2);
        rx("WHITELABEL_CHANNEL_SORT_ORDER", "channelids", "4,3");
        eq("[Daily|12|1|2|1]", "SELECT channelname||'|'||subcount||'|'||haskast||'|'||dirtype||'|'||sortorder FROM Channels WHERE serverchannelid=3");
        assertEquals(3, n("NewMsg"));
        ex(1, "PreviousKastStatus", "haskast");
        ex(3, "DIR_ADV_PROP", "serverchannelid");
        // Only the sort order message, of the six sent, produces LKAPP.UI.CHANGE.
        assertEquals(1, n("LKAPP.UI.CHANGE"));
    }

    @Test
    public void channelRecords() throws Exception {
        rx("CHANNEL_AUTHORUPDATE", "channelid", 3, "status", 1, "actionby", "Ann", "authtype", 2);
        rx("CHANNEL_STATISTICS", "channelid", 3, "subcount", 12, "sent", 5);
        rx("CHANNEL_SUB_REQUEST_ACK", "channelid", 3, "requestid", 4, "status", 1);
        rx("CHANNEL_CATEGORY_UPDATE", "catid", 2, "category", "Sport", "cat_sortorder", 3);
        rx("ENABLE_CATEGORY_SEARCH", "isfulltextsearch", 1);
        eq("[Ann|2]", "SELECT actionby||'|'||authtype FROM ChannelAuthors");
        eq("[12|5]", "SELECT subcount||'|'||sent FROM ChannelStatistics");
        eq("[4|1]", "SELECT requestid||'|'||status FROM SubRequests");
        // cat_sortorder is stored in the categoryweight column.
        eq("[Sport|3]", "SELECT category||'|'||categoryweight FROM Categories");
        eq("[1]", "SELECT Value FROM AppState WHERE Name='isfulltextsearch'");
        ex("Sport", "CHANNEL_CATEGORY_UPDATE", "category");
    }

    @Test
    public void channelDelete() throws Exception {
        chan();
        kast();
        chat("KAST_CHAT", "ctid", "t1", "ctt", 1, "cmuid", "m1", "cmdid", "device-2", "cmc", "Hey");
        rx("WHITELABEL_CHANNEL_DELETE", "channelid", 3);
        // Deleting the channel also removes its kasts, chat messages and chat threads.
        eq("[0|0|0|0]", "SELECT (SELECT COUNT(*) FROM Channels)||'|'||(SELECT COUNT(*) FROM Kasts)||'|'||(SELECT COUNT(*) FROM ChatMessages)||'|'||(SELECT COUNT(*) FROM ChatThreads)");
        ex("WHITELABEL_CHANNEL_DELETE", "NewMsg", "messagetype");
    }

    @Test
    public void kastChat() throws Exception {
        chan();
        kast();
        chat("KAST_CHAT", "ctid", "t1", "ctt", 1, "cmuid", "m1", "cmdid", "device-2", "cmc", "Hey%20you");
        // The URL-encoded content Hey%20you is stored decoded, with status 0.
        eq("[t1|Hey you|0]", "SELECT CTID||'|'||cmc||'|'||Status FROM ChatMessages");
        eq("[1|5|3|Bob]", "SELECT ThreadType||'|'||KastID||'|'||ChannelID||'|'||ThreadCreatorName FROM ChatThreads");
        ex("m1", "KAST.CHAT.NEWMSG", "cmuid");
        ex("t1", "KAST.CHAT.NEWMSG", "ctid");
        assertEquals("Bob:Hey you", nt(2));
        // The chat notification (id 2) opens KastChatActivity with thread 1, kast 5, channel 3,
        // thread type 1, the sender's name as title and the kast title as subtitle.
        assertEquals("KastChatActivity|1|5|3|1|Bob|Hi", opens(2, "pthreadid", "kastid", "channelid", "threadtype", "title", "titlesub"));
    }

    @Test
    public void privateChat() throws Exception {
        rx("ONE_TO_ONE_CHAT_REQ_STATUS", "ctid", "device-2", "cmrtp", 1, "cmfn", "Bob", "cmfp", "+911234567890");
        eq("[5|1]", "SELECT ThreadType||'|'||ChatThreadOneToOneStatus FROM ChatThreads WHERE CTID='device-2'");
        ex(1, "KAST.CHAT.NEWMSG", "reloadadapter");
        assertEquals("Bob:Request for private chat", nt(2));
        // The subtitle masks the sender's number, keeping the first four and the last two
        // characters.
        assertEquals("KastChatActivity|1|5|Bob|+911XXXXXXX90", opens(2, "pthreadid", "threadtype", "title", "titlesub"));
        // Thread type 5 with kast 0 is a one-to-one message. It gives no ctid and is stored under
        // the sender's device id as CTID.
        chat("KAST_CHAT", "kastid", 0, "ctt", 5, "cmuid", "m2", "cmdid", "device-2", "cmc", "Yo");
        eq("[device-2|Yo]", "SELECT CTID||'|'||cmc FROM ChatMessages");
        // The message notification carries a sound, unlike the request notification before it.
        assertEquals("Bob:Yo|android.resource://com.renbefen.icp/2131689474", nt(2));
        assertEquals("KastChatActivity|+911XXXXXXX90|device-2", opens(2, "titlesub", "onetoonedestdid"));
        rx("OTO_RECEIPT", "cmuid", "m2");
        // The receipt sets the message's status to 4 and broadcasts the status together with the
        // thread.
        eq("[4]", "SELECT Status FROM ChatMessages");
        ex(4, "KAST.CHAT.MSG_STAT", "status");
        ex("device-2", "KAST.CHAT.MSG_STAT", "ctid");
    }

    @Test
    public void chatRecords() throws Exception {
        kast();
        chat("KAST_CHAT_MEMBER_UPDATE", "ctid", "t1", "ctt", 3, "cmuid", "m3", "cmdid", "device-3", "cmc", "joined");
        eq("[t1|joined]", "SELECT CTID||'|'||cmc FROM ChatMessages");
        ex("m3", "KAST.CHAT.NEWMSG", "cmuid");
        rx("KAST_CHAT_MEMBER_INITIAL_UPDATE", "ctid", "t1", "cmdid", "device-3", "cmfn", "Cy", "cutp", 1);
        // The ack's cms of 3 becomes the message status checked below.
        rx("KAST_CHAT_ACK", "cmuid", "m3", "cms", 3);
        rx("KAST_CHAT_STATUS_UPDATE", "cmdid", "device-3", "ctid", "t1", "cmst", 1);
        rx("KAST_CHAT_DEVICE_DETAILS", "cmdid", "device-3", "cmfn", "Cy", "chatmobilenumber", "555");
        eq("[Cy|1]", "SELECT cmfn||'|'||cutp FROM ChatMembers");
        eq("[3]", "SELECT Status FROM ChatMessages");
        eq("[t1|1]", "SELECT ctid||'|'||cmst FROM ChatStatuses");
        eq("[555]", "SELECT chatmobilenumber FROM Devices");
        // CHAT_DELETE removes the message by cmuid and broadcasts the same cmuid.
        rx("CHAT_DELETE", "cmuid", "m3");
        eq("[]", "SELECT cmuid FROM ChatMessages");
        ex("m3", "CHAT_DELETE", "cmuid");
    }

    @Test
    public void subFilters() throws Exception {
        rx("SUB_FILTER_MASTER", "filterid", 1, "channelid", 3, "filtername", "City", "filters", "a");
        rx("SUB_FILTER_UPDATE", "filterid", 1, "channelid", 3, "filtername", "Town");
        rx("SUB_FILTER_SELECTION_STATUS", "filterid", 1, "selectionstatus", 1);
        eq("[Town|3|1]", "SELECT filtername||'|'||serverchannelid||'|'||selectionstatus FROM SubFilters");
        assertEquals(1, n("LK.SUB.FILTER.UPDATE"));
        ex(3, "LK.SUB.FILTER.UPDATE", "serverchannelid");
    }

    @Test
    public void folders() throws Exception {
        chan();
        // A folder sync also stamps the channel's SyncTime.
        rx("FOLDER_SYNC", "channelid", 3, "folderid", 2, "parentid", 1, "foldername", "Docs", "haschild", 0, "defaultstate", 1);
        eq("[1|Docs|1]", "SELECT parentid||'|'||foldername||'|'||defaultstate FROM Folders WHERE serverchannelid=3 AND folderid=2");
        eq("[1]", "SELECT SyncTime > 0 FROM Channels");
        rx("FOLDER_DELETE", "channelid", 3, "folderid", 2);
        eq("[]", "SELECT folderid FROM Folders");
        ex(3, "CHANNEL.DATA.CABINET.SYNC", "serverchannelid");
    }

    @Test
    public void downloads() throws Exception {
        File zip = File.createTempFile("cab", ".zip");
        // A zip with a single one-byte entry at d/a.txt.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("d/a.txt"));
            z.write(1);
        }
        // Records a request for channel 3 only, with request id 4. The zip for channel 4, request
        // 5, therefore must not be unpacked.
        h.database.setCabinetSyncStatus(3, 4, 2);
        rx("BULK_CABINET_DIR_SYNC", "channelid", 4, "requestid", 5, "zipurl", zip.toURI());
        rx("BULK_CABINET_DIR_SYNC", "channelid", 3, "requestid", 4, "zipurl", zip.toURI());
        // The unpacking runs off the handler's thread, so the test waits for its broadcast;
        // exactly one broadcast means only channel 3 was handled.
        assertTrue(TestSupport.await(() -> n("CHANNEL.DATA.CABINET.SYNC") == 1));
        eq("[3]", "SELECT status FROM CabinetRequests");
        assertTrue(new File(app.getFilesDir(), "cabinet/3/d/a.txt").exists());
        assertFalse(new File(app.getFilesDir(), "cabinet/4").exists());
    }

    @Test
    public void payments() throws Exception {
        rx("PAYMENT_SETTINGS", "payurl", "http://pay", "surl", "http://ok");
        rx("PAYMENT_STATUS", "txnid", "t9", "status", 1, "txmessage", "Paid");
        // The payment success URL is stored under paysurl.
        eq("[paysurl=http://ok, payurl=http://pay]", "SELECT Name||'='||Value FROM AppState WHERE Name LIKE 'pay%' ORDER BY Name");
        eq("[t9|1|Paid]", "SELECT txnid||'|'||status||'|'||txmessage FROM Payments");
        ex("Paid", "PAYMENT_STATUS", "txmessage");
        // PAYMENT_SETTINGS also opens an activity on the pay URL.
        assertEquals("http://pay", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void settings() throws Exception {
        rx("APP_SETTINGS", "settings", "{\"color\":\"red\"}");
        rx("ACK_USERS", "ackuserjson", "[1,2]");
        rx("ADMIN_PROFILE_DATA_UPDATE", "xmldata", "p1");
        rx("DEVICE_PROFILE_CUSTOM_FIELD", "fields", "[\"a\",\"b\"]");
        rx("SYS_FIELD_UPDATE", "fields", "f1");
        rx("SYS_FIELDCHANGE", "fieldname", "f", "fieldvalue", "v");
        rx("SYNC_AVAILABLE", "initiatesync", 1);
        rx("PRIVACY_POLICY", "url", "http://pp");
        // Each key of the APP_SETTINGS JSON is stored as a preference prefixed with app_setting_.
        assertEquals("red", KastApplication.prefs.getString("app_setting_color", null));
        assertEquals(1, n("LKAPP.UI.CHANGE"));
        assertEquals("[1,2]", KastApplication.prefs.getString("ack_users", null));
        assertEquals("p1", KastApplication.prefs.getString("profile_xml", null));
        eq("[a, b]", "SELECT Field FROM CustomFields");
        // The whole AppState table holds only these three rows, so the other messages here write
        // only to preferences or other tables.
        eq("[fields=f1, initiatesync=1, privacypolicyurl=http://pp]", "SELECT Name||'='||Value FROM AppState ORDER BY Name");
        eq("[v]", "SELECT fieldvalue FROM SysFields WHERE fieldname='f'");
        assertEquals("http://pp", PrivacyPolicy.url);
    }

    @Test
    public void versionAndDeviceState() throws Exception {
        rx("VERSION_UPGRADE_INFO", "android_current", 12, "update_type", 1, "android_download", "http://u");
        rx("MIN_VERSION_SUPPORTED", "android_min", 10);
        rx("DEVICE_BLOCK", "devicestatus", 1, "info", "x");
        rx("DEVICE_REG_STATUS", "regstatus", 2);
        rx("DEVICE_REG_APPROVAL_ACK", "status", 1);
        assertEquals(12, app.settings.latestVersion);
        assertEquals(10, app.settings.minVersion);
        assertEquals(1, app.settings.deviceStatus);
        eq("[appupgradeurl=http://u, deviceregack=1, regstatus=2]", "SELECT Name||'='||Value FROM AppState WHERE Name IN ('appupgradeurl','regstatus','deviceregack') ORDER BY Name");
        ex(2, "LK.DEVICE.APPROVAL.UPDATE", "regstatus");
    }

    @Test
    public void multipleDeviceBlock() throws Exception {
        chan();
        kast();
        rx("MULTIPLE_DEVICE_BLOCK", "devicestatus", 3, "info", "Blocked");
        eq("[0|0]", "SELECT (SELECT COUNT(*) FROM Channels)||'|'||(SELECT COUNT(*) FROM Kasts)");
        assertTrue(KastApplication.prefs.getBoolean("device_blocked", false));
        assertFalse(app.settings.isAutoReconnect());
        // The toast shows the info text but appears asynchronously, so the test waits for it.
        assertTrue(TestSupport.await(() -> "Blocked".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void rolesAndForms() throws Exception {
        rx("APP_ROLES", "approle_form_mapping", "[{\"roleid\":1,\"formid\":9}]", "approlecat", "[{\"roleid\":1,\"rolename\":\"A\"},{\"roleid\":2,\"rolename\":\"B\"}]");
        rx("APP_ROLE_FORM_UPDATE", "formid", 9, "roleid", 1, "formname", "F");
        rx("ROLE_CHANGE", "roleid", 2);
        eq("[1|9]", "SELECT roleid||'|'||formid FROM RoleForms");
        eq("[A, B]", "SELECT rolename FROM AppRoles ORDER BY roleid");
        eq("[F]", "SELECT formname FROM AppRoleForms");
        eq("[2]", "SELECT roleid FROM UserRoles");
        rx("FORM_MASTER", "formid", 9, "formname", "F", "version", 1);
        // Repeating the same form and version does not count as a change.
        rx("FORM_MASTER", "formid", 9, "formname", "F", "version", 1);
        rx("FORM_MASTER", "formid", 9, "formname", "G", "version", 2);
        eq("[G|2]", "SELECT formname||'|'||version FROM Forms");
        // Two changes: the first FORM_MASTER and the version 2 one.
        assertEquals(2, n("LKAPP.PROFILE.FORM.CHANGE"));
    }

    @Test
    public void relayed() throws Exception {
        rx("DEVICE_INFO", "cmdid", "device-2", "cmfn", "Bob");
        rx("INVITED_APP_ROLE", "requestid", 4, "roleid", 2);
        rx("SUB_LOCATION_HISTORY", "requestid", 5, "track_id", "tr", "locationdata", "ld");
        rx("AVAILABLE_TRACKS", "requestid", 6, "trackinfo", "ti");
        assertEquals("Bob", ((Bundle) last("KAST.CHAT.DIV.INFO").get("DATA")).getString("cmfn"));
        ex(2, "INVITED_APP_ROLE", "roleid");
        ex("tr", "LOCATION_HISTORY", "trackid");
        ex("ti", "AVAILABLE_TRACKS", "trackinfo");
    }

    @Test
    public void backendRequests() throws Exception {
        rx("PING", "date", "d1");
        rx("VERSION", "date", "d2");
        // PING and VERSION each queue a reply to the backend JID, of AckType 7 and 8, that echoes
        // the date in dater. The "_" in the LIKE matches one character, so it matches both d1 and
        // d2.
        eq("[7|PING_PONG|backend@localhost, 8|APP_VER|backend@localhost]", "SELECT AckType||'|'||UID||'|'||ToJID FROM PendingMessages WHERE Content LIKE '%<dater>d_</dater>%'");
    }

    @Test
    public void encryptionSettings() throws Exception {
        rx("ENC_SETTINGS", "keyid", 1, "method", "AES/ECB/PKCS5Padding", "enckey", "a2V5");
        rx("ENC_SETTINGS", "keyid", 2, "method", "AES/ECB/PKCS5Padding", "enckey", "a2V6");
        // The later key becomes the active one and the earlier key is marked inactive.
        eq("[1|0, 2|1]", "SELECT keyid||'|'||Active FROM EncKeys ORDER BY keyid");
    }

    @Test
    public void duplicateKast() throws Exception {
        chan();
        kast();
        kast();
        eq("[1]", "SELECT COUNT(*) FROM Kasts");
        // The channel and the first kast give the two NewMsg; the duplicate adds neither a row, a
        // broadcast nor an outgoing message.
        assertEquals(2, n("NewMsg"));
        eq("[1]", "SELECT COUNT(*) FROM PendingMessages");
    }

    @Test
    public void kastForAnotherUserOrExpired() throws Exception {
        chan();
        // kastto 8 is not USER_ID 7, so this kast is dropped.
        rx("KAST", "channelid", 3, "kastid", 5, "kastto", 8);
        // An expiry date in the past drops the kast.
        rx("KAST", "channelid", 3, "kastid", 6, "hasexpiry", 1, "expirydate", "2000-01-01 00:00:00");
        rx("KAST", "channelid", 3, "kastid", 7, "kastto", 7);
        eq("[7]", "SELECT serverkastid FROM Kasts");
        assertEquals(2, n("NewMsg"));
    }

    @Test
    public void channelForAnotherDeviceOrRole() throws Exception {
        // Dropped, because deviceid is not DEVICE_ID.
        rx("WHITELABEL_CHANNEL", "channelid", 3, "deviceid", "device-2");
        // Dropped, because the device does not yet hold role 2 when this message arrives.
        rx("WHITELABEL_CHANNEL", "channelid", 4, "acl", "2");
        rx("ROLE_CHANGE", "roleid", 2);
        // Kept, because role 2 has been assigned by now and deviceid matches this device.
        rx("WHITELABEL_CHANNEL", "channelid", 5, "acl", "1,2", "deviceid", "device-1");
        eq("[5]", "SELECT serverchannelid FROM Channels");
    }

    @Test
    public void chatForUnknownKast() throws Exception {
        chat("KAST_CHAT", "kastid", 9, "ctid", "t1", "ctt", 1, "cmuid", "m1", "cmdid", "device-2", "uid", "u1");
        eq("[]", "SELECT cmuid FROM ChatMessages");
        // A chat for an unknown kast is parked in PendingAcks with entity 9, type 3, its uid and
        // the full message XML, instead of being shown.
        eq("[9|3|u1|1]", "SELECT EntityID||'|'||Type||'|'||UID||'|'||(Xml LIKE '%>m1</cmuid>%') FROM PendingAcks");
        assertEquals(0, n("KAST.CHAT.NEWMSG"));
    }

    @Test
    public void receiptOfOwnMessage() throws Exception {
        chan();
        kast();
        Bundle sent = new Bundle();
        sent.putString("cmuid", "m1");
        sent.putString("ctid", "t1");
        sent.putInt("ctt", 1);
        // Stores the chat message as this device's own outgoing message.
        h.database.saveChatMessage(sent);
        // The same cmuid coming back from this device's own id counts as a receipt: status 2, and
        // no new message or notification.
        chat("KAST_CHAT", "ctid", "t1", "ctt", 1, "cmuid", "m1", "cmdid", "device-1", "cmc", "Hey");
        eq("[2]", "SELECT Status FROM ChatMessages");
        ex(2, "KAST.CHAT.MSG_STAT", "status");
        assertEquals(0, n("KAST.CHAT.NEWMSG"));
        assertNull(nt(2));
    }

    @Test
    public void unknownChannelDelete() throws Exception {
        rx("WHITELABEL_CHANNEL_DELETE", "channelid", 9, "uid", "u1");
        rx("DELETE_REQUEST", "type", 2, "id", 8, "uid", "u2");
        rx("CHANNEL_PROPERTYUPDATE", "channelid", 7, "channelname", "X", "uid", "u3");
        // Each message about a missing channel is parked in PendingAcks with its own type (5, 6 or
        // 1), its uid and its XML.
        eq("[9|5|u1|1, 8|6|u2|1, 7|1|u3|1]", "SELECT EntityID||'|'||Type||'|'||UID||'|'||(Xml LIKE '%>'||UID||'</uid>%') FROM PendingAcks ORDER BY _id");
        eq("[]", "SELECT serverchannelid FROM Channels");
        assertEquals(0, n("DELETE_REQUEST"));
    }

    @Test
    public void deviceBlockWhileUnregistered() throws Exception {
        // Makes the device unregistered for this test.
        KastApplication.prefs.edit().putInt("registration_status", 0).commit();
        app.settings.reloadSettings();
        kast();
        rx("DEVICE_BLOCK", "devicestatus", 2, "info", "Blocked");
        eq("[2]", "SELECT Value FROM AppState WHERE Name='devicestatus'");
        assertEquals(2, app.settings.deviceStatus);
        eq("[]", "SELECT _id FROM Kasts");
        // The kast is stored but left unprocessed (0), while the device block is processed (1).
        eq("[0, 1]", "SELECT Processed FROM Messages ORDER BY _id");
    }

    @Test
    public void searchResultsAreBroadcast() throws Exception {
        rx("CHANNEL_SEARCH_RESULT", "type", 8, "channelid", 3);
        // Type 8 results go to the text search broadcast; type 2 results go to the special search
        // broadcast.
        rx("CHANNEL_SEARCH_RESULT", "type", 2);
        ex(3, "lk.textsearchresult", "serverchannelid");
        assertEquals(1, n("lk.specialsearchresult"));
    }
}
