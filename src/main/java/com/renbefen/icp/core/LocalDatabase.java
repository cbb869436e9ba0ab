/*
 * Keeps everything the app receives from the backend in one SQLite file, kast.db, with one table
 * per kind of record. Most savers take a message's Bundle and copy chosen keys into same-named
 * columns through values, then either update by a key column or insert-or-replace by primary key
 * through store. Small settings such as versions, flags and payment pages live as name and value
 * text rows in AppState, written by setState and saveState and read by getState. Methods that
 * return a Cursor hand it to the caller, who must close it; the others open and close their own
 * cursors.
 */
package com.renbefen.icp.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import base.data.api.model.AppRole;

import com.renbefen.icp.core.basecore.KastApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

// The app's local data: one table per kind of record, its columns named after the message keys
public class LocalDatabase extends SQLiteOpenHelper
{
    /**
     * Each entry's third word is its table name; onUpgrade and clearAccountData split on spaces to
     * find it, so a new entry must keep the form "CREATE TABLE Name (...".
     */
    private static final String[] TABLES = {
            "CREATE TABLE Messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, Xml TEXT, Processed INTEGER DEFAULT 0)",
            "CREATE TABLE PendingMessages (_id INTEGER PRIMARY KEY AUTOINCREMENT, ToJID TEXT, Content TEXT, AckType INTEGER, UID TEXT, ExtraInfo TEXT, Sent INTEGER DEFAULT 0)",
            "CREATE TABLE PendingAcks (_id INTEGER PRIMARY KEY AUTOINCREMENT, EntityID INTEGER, Type INTEGER, Xml TEXT, UID TEXT)",
            "CREATE TABLE Channels (serverchannelid INTEGER PRIMARY KEY, channelname TEXT, channelhandle TEXT, channeldescription TEXT, channellogo TEXT, channeltype INTEGER, category TEXT, acl TEXT, subcount INTEGER, sortorder INTEGER, issub INTEGER, haskast INTEGER, dirtype INTEGER, showsubscriberlisttype INTEGER, reqsubscriberlocation INTEGER, introformid INTEGER, SubState TEXT, AlertFlag INTEGER DEFAULT 1, GroupAlertFlag INTEGER DEFAULT 1, MuteState INTEGER DEFAULT 0, SyncTime INTEGER)",
            "CREATE TABLE ChannelAuthors (serverchannelid INTEGER PRIMARY KEY, status INTEGER, actionby TEXT, authtype INTEGER)",
            "CREATE TABLE ChannelStatistics (serverchannelid INTEGER PRIMARY KEY, subcount INTEGER, sent INTEGER, deliverd INTEGER, read INTEGER)",
            "CREATE TABLE SubRequests (serverchannelid INTEGER PRIMARY KEY, requestid INTEGER, status INTEGER)",
            "CREATE TABLE Kasts (_id INTEGER PRIMARY KEY AUTOINCREMENT, serverkastid INTEGER, serverchannelid INTEGER, msgtype TEXT, uid TEXT, title TEXT, question TEXT, description TEXT, url TEXT, createdon TEXT, kastedby TEXT, kastto INTEGER, formid INTEGER, stateid INTEGER, statename TEXT, clsstate INTEGER, forXml TEXT, Status TEXT, IsRead INTEGER DEFAULT 0, AlertFlag INTEGER DEFAULT 1)",
            "CREATE TABLE Polls (serverkastid INTEGER PRIMARY KEY, serverchannelid INTEGER, question TEXT, optionnos INTEGER, option1 TEXT, option2 TEXT, option3 TEXT, option4 TEXT, option5 TEXT, optionserverid1 INTEGER, optionserverid2 INTEGER, optionserverid3 INTEGER, optionserverid4 INTEGER, optionserverid5 INTEGER, optioncount1 INTEGER, optioncount2 INTEGER, optioncount3 INTEGER, optioncount4 INTEGER, optioncount5 INTEGER, endson TEXT, Closed INTEGER DEFAULT 0)",
            "CREATE TABLE KastUpdates (_id INTEGER PRIMARY KEY AUTOINCREMENT, serverkastid INTEGER, serverchannelid INTEGER, msgtype TEXT, status INTEGER, updatetype INTEGER, formid INTEGER, updtdon TEXT)",
            "CREATE TABLE KastStatistics (serverkastid INTEGER PRIMARY KEY, sent INTEGER, deliverd INTEGER, read INTEGER, callback INTEGER, urlack INTEGER, location INTEGER, mediaplayed INTEGER)",
            "CREATE TABLE Approvals (serverkastid INTEGER PRIMARY KEY, status INTEGER, actionby TEXT, reason TEXT)",
            "CREATE TABLE SocialInfo (serverkastid INTEGER PRIMARY KEY, Type INTEGER, socialtype INTEGER, \"like\" INTEGER, dislike INTEGER, rating TEXT, average TEXT, peoplerated INTEGER, commentscount INTEGER)",
            "CREATE TABLE ChatThreads (_id INTEGER PRIMARY KEY AUTOINCREMENT, CTID TEXT UNIQUE, KastID INTEGER, ChannelID INTEGER, ThreadType INTEGER, ThreadCreatorName TEXT, ThreadCreatorDID TEXT, ThreadCreatorNo TEXT, ChatThreadOneToOneStatus INTEGER DEFAULT 0)",
            "CREATE TABLE ChatMessages (cmuid TEXT PRIMARY KEY, CTID TEXT, serverkastid INTEGER, serverchannelid INTEGER, ctt INTEGER, cmc TEXT, cmct INTEGER, cmfn TEXT, cmfp TEXT, cmdid TEXT, cmdt TEXT, cmurl TEXT, Status INTEGER DEFAULT 0)",
            "CREATE TABLE ChatMembers (ctid TEXT, cmdid TEXT, cmfn TEXT, cmfp TEXT, cutp INTEGER, PRIMARY KEY (ctid, cmdid))",
            "CREATE TABLE ChatStatuses (cmdid TEXT PRIMARY KEY, ctid TEXT, cmst INTEGER)",
            "CREATE TABLE Devices (cmdid TEXT PRIMARY KEY, cmfn TEXT, cmfp TEXT, chatmobilenumber TEXT, devicekey TEXT)",
            "CREATE TABLE AppRoles (roleid INTEGER PRIMARY KEY, rolename TEXT)",
            "CREATE TABLE RoleForms (roleid INTEGER, formid INTEGER)",
            "CREATE TABLE AppRoleForms (formid INTEGER PRIMARY KEY, roleid INTEGER, formname TEXT, formhtml TEXT, version TEXT)",
            "CREATE TABLE UserRoles (roleid INTEGER PRIMARY KEY)",
            "CREATE TABLE CustomFields (_id INTEGER PRIMARY KEY AUTOINCREMENT, Field TEXT)",
            "CREATE TABLE AppState (Name TEXT PRIMARY KEY, Value TEXT)",
            "CREATE TABLE Categories (catid INTEGER PRIMARY KEY, category TEXT, caticon TEXT, categoryweight INTEGER, icontext TEXT, iconcolor TEXT, isurlicon INTEGER)",
            "CREATE TABLE SubFilters (filterid INTEGER PRIMARY KEY, serverchannelid INTEGER, filtername TEXT, filters TEXT, filterfields TEXT, selectionstatus INTEGER)",
            "CREATE TABLE Classifications (clsid INTEGER PRIMARY KEY, serverchannelid INTEGER, classification TEXT, state TEXT)",
            "CREATE TABLE ClassificationStates (stateid INTEGER PRIMARY KEY, clsid INTEGER, statename TEXT, clsstate INTEGER)",
            "CREATE TABLE SysFields (fieldname TEXT PRIMARY KEY, fieldvalue TEXT)",
            "CREATE TABLE Folders (serverchannelid INTEGER, folderid INTEGER, parentid INTEGER, type INTEGER, foldername TEXT, updatedon TEXT, haschild INTEGER, iconurl TEXT, defaultstate INTEGER, PRIMARY KEY (serverchannelid, folderid))",
            "CREATE TABLE Forms (formid INTEGER PRIMARY KEY, formname TEXT, formhtml TEXT, viewhtml TEXT, formfieldsxml TEXT, formthumbnail TEXT, version TEXT)",
            "CREATE TABLE CabinetRequests (requestid INTEGER PRIMARY KEY, serverchannelid INTEGER, status INTEGER)",
            "CREATE TABLE Scripts (type INTEGER PRIMARY KEY, url TEXT, version TEXT)",
            "CREATE TABLE Payments (txnid TEXT PRIMARY KEY, status INTEGER, txmessage TEXT, gtxnid TEXT, payurl TEXT)",
            "CREATE TABLE EncKeys (keyid INTEGER PRIMARY KEY, method TEXT, enckey TEXT, Active INTEGER DEFAULT 0)"
    };
    /**
     * Only columns the backend sends; the local AlertFlag, GroupAlertFlag, MuteState, SubState and
     * SyncTime are absent, so updating a known channel keeps them.
     */
    private static final String[] CHANNEL_KEYS = {"serverchannelid", "channelname", "channelhandle", "channeldescription",
            "channellogo", "channeltype", "category", "acl", "subcount", "sortorder", "issub"};
    /**
     * Leaves out Status, IsRead and AlertFlag, which a new row gets as NULL, 0 and 1.
     */
    private static final String[] KAST_KEYS = {"serverkastid", "serverchannelid", "msgtype", "uid", "title", "question",
            "description", "url", "createdon", "kastedby", "kastto", "formid", "forXml"};
    // Messages about a subscription, whose state is kept on the channel
    private static final List<String> SUBSCRIPTION_TYPES = Arrays.asList("USER_UNSUBSCRIBE", "OWNER_UNSUBSCRIBE",
            "CHANNEL_SUBAPPROVAL", "CHANNEL_SUBREJECT", "CHANNEL_SUBAPPROVAL_WAITING", "CHANNEL_NOOPERATION");

    public LocalDatabase(Context context) {
        // Database version 1; raising it runs onUpgrade.
        super(context, "kast.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String sql : TABLES) {
            // Drops every table by name and recreates them empty, so an upgrade loses all stored
            // data.
            db.execSQL("DROP TABLE IF EXISTS " + sql.split(" ")[2]);
        }
        onCreate(db);
    }

    // Helpers: the given keys of a bundle as the values of the columns of the same names

    private static ContentValues values(Bundle bundle, String... keys) {
        // Keys are double-quoted so a key that is an SQL keyword, such as like, can still name a
        // column; Long and Integer stay numbers, any other non-null value is stored as its
        // toString text, and missing keys are left out, so an update keeps those columns.
        ContentValues v = new ContentValues();
        for (String key : keys) {
            Object value = bundle.get(key);
            if (value instanceof Long) {
                v.put("\"" + key + "\"", (Long) value);
            } else if (value instanceof Integer) {
                v.put("\"" + key + "\"", (Integer) value);
            } else if (value != null) {
                v.put("\"" + key + "\"", value.toString());
            }
        }
        return v;
    }

    private int update(String table, String key, Bundle bundle, String... keys) {
        // The key's value is matched as text; a Bundle without the key matches the text null,
        // updates nothing and returns 0.
        return getWritableDatabase().update(table, values(bundle, keys), key + "=?", args(bundle.get(key)));
    }

    // Updates the row whose key matches, or else inserts one; without a key, replaces the row of the same primary key
    private void store(String table, String key, Bundle bundle, String... keys) {
        // With key null the replace deletes any row with the same primary key first, so columns
        // not in keys return to their defaults; with a key, an update keeps them.
        if (key == null || update(table, key, bundle, keys) == 0) {
            getWritableDatabase().insertWithOnConflict(table, null, values(bundle, keys), SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private static String[] args(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // String.valueOf turns null into the text null.
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    private long number(long none, String sql, Object... values) {
        Cursor c = getReadableDatabase().rawQuery(sql, args(values));
        try {
            // none is returned both when no row matches and when the value is NULL, so the flag
            // getters give 0 for an unknown channel or Kast.
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : none;
        } finally {
            c.close();
        }
    }

    private String text(String sql, Object... values) {
        Cursor c = getReadableDatabase().rawQuery(sql, args(values));
        try {
            // Null both when no row matches and when the stored value is NULL.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private void exec(String sql, Object... values) {
        getWritableDatabase().execSQL(sql, values);
    }

    public String getState(String name) {
        return text("SELECT Value FROM AppState WHERE Name=?", name);
    }

    private void setState(String name, Object value) {
        // Every value is stored as text; a boolean true becomes "true", which isSyncPending
        // compares against.
        exec("INSERT OR REPLACE INTO AppState (Name, Value) VALUES (?, ?)", name, String.valueOf(value));
    }

    private void saveState(Bundle bundle, String... keys) {
        for (String key : keys) {
            // Only keys present in the Bundle are written, so an absent key keeps its old value.
            if (bundle.containsKey(key)) {
                setState(key, bundle.get(key));
            }
        }
    }

    // Incoming messages

    public long saveItemXml(String xml) {
        ContentValues v = new ContentValues();
        v.put("Xml", xml);
        // Returns the new row id, or -1 when the insert fails.
        return getWritableDatabase().insert("Messages", null, v);
    }

    public void markMessageProcessed(long id) {
        exec("UPDATE Messages SET Processed=1 WHERE _id=?", id);
    }

    public Cursor getUnprocessedMessages() {
        // Oldest first by insertion id; the caller owns and closes the cursor.
        return getReadableDatabase().rawQuery("SELECT _id, Xml FROM Messages WHERE Processed=0 ORDER BY _id", null);
    }

    // Messages for the backend, kept until sent

    public void savePendingMessage(String toJid, String content, int ackType, String uid, String extraInfo) {
        exec("INSERT INTO PendingMessages (ToJID, Content, AckType, UID, ExtraInfo) VALUES (?, ?, ?, ?, ?)", toJid, content, ackType, uid, extraInfo);
    }

    public Cursor getPendingMessages() {
        return getReadableDatabase().rawQuery("SELECT * FROM PendingMessages WHERE Sent=0 ORDER BY _id", null);
    }

    public void deletePendingMessage(long id) {
        // Only marks the row as sent; getPendingMessages then skips it and clearPendingMessages
        // removes it.
        exec("UPDATE PendingMessages SET Sent=1 WHERE _id=?", id);
    }

    public void clearPendingMessages() {
        exec("DELETE FROM PendingMessages WHERE Sent=1");
    }

    // Keeps a message about something not yet known
    public void queueAck(long id, int type, String rawXml, String uid) {
        exec("INSERT INTO PendingAcks (EntityID, Type, Xml, UID) VALUES (?, ?, ?, ?)", id, type, rawXml, uid);
    }

    // Channels

    public void saveChannel(Bundle bundle) {
        store("Channels", "serverchannelid", bundle, CHANNEL_KEYS);
    }

    public boolean isChannelKnown(long id) {
        return number(0, "SELECT COUNT(*) FROM Channels WHERE serverchannelid=?", id) > 0;
    }

    // Removes the channel with its Kasts and chats
    public void removeChannel(long id) {
        for (String table : new String[]{"Channels", "Kasts", "Polls", "ChatMessages"}) {
            exec("DELETE FROM " + table + " WHERE serverchannelid=?", id);
        }
        // ChatThreads keeps the channel in ChannelID, not serverchannelid, so it needs its own
        // statement.
        exec("DELETE FROM ChatThreads WHERE ChannelID=?", id);
    }

    public int getChannelType(long id) {
        return (int) number(0, "SELECT channeltype FROM Channels WHERE serverchannelid=?", id);
    }

    public int getChannelAlertFlag(long id) {
        // The column defaults to 1, but an unknown channel reads as 0.
        return (int) number(0, "SELECT AlertFlag FROM Channels WHERE serverchannelid=?", id);
    }

    public int getGroupAlertFlag(long id) {
        return (int) number(0, "SELECT GroupAlertFlag FROM Channels WHERE serverchannelid=?", id);
    }

    public int getChannelMuteState(long id) {
        return (int) number(0, "SELECT MuteState FROM Channels WHERE serverchannelid=?", id);
    }

    // A property update carries the channel's new properties
    public void saveChannelProperty(Bundle bundle) {
        saveChannel(bundle);
    }

    public void saveAuthorUpdate(Bundle bundle) {
        // One author row per channel, replaced whole on each update.
        store("ChannelAuthors", null, bundle, "serverchannelid", "status", "actionby", "authtype");
    }

    public void saveSubCountChange(Bundle bundle) {
        // Changes only subcount, and only for a channel already stored.
        update("Channels", "serverchannelid", bundle, "subcount");
    }

    // The channels take the order of the list of their ids
    public void saveSortOrder(Bundle bundle) {
        // The list position becomes sortorder: "7, 3" gives channel 7 order 0 and channel 3 order
        // 1; channels not listed keep theirs.
        String[] ids = bundle.getString("serverchannelids", "").split(",");
        for (int i = 0; i < ids.length; i++) {
            exec("UPDATE Channels SET sortorder=? WHERE serverchannelid=?", i, ids[i].trim());
        }
    }

    public void savePrevKastStatus(Bundle bundle) {
        update("Channels", "serverchannelid", bundle, "haskast");
    }

    public void updateChannelSyncTime(long id, long time) {
        exec("UPDATE Channels SET SyncTime=? WHERE serverchannelid=?", time, id);
    }

    public void saveDirAdvProperties(Bundle bundle) {
        update("Channels", "serverchannelid", bundle, "dirtype", "showsubscriberlisttype", "reqsubscriberlocation", "introformid");
    }

    public void saveChannelStatistics(Bundle bundle) {
        store("ChannelStatistics", null, bundle, "serverchannelid", "subcount", "sent", "deliverd", "read");
    }

    public void saveSubRequestAck(Bundle bundle) {
        store("SubRequests", null, bundle, "serverchannelid", "requestid", "status");
    }

    // Kasts and polls

    // A message not meant for another user and not stored already
    private boolean isNewMessage(Bundle bundle, long userId) {
        long kastto = bundle.getLong("kastto", 0);
        // kastto 0 addresses every user; duplicates are found by the full forXml text, since Kasts
        // has no unique column besides _id.
        return (kastto == 0 || kastto == userId)
                && number(0, "SELECT COUNT(*) FROM Kasts WHERE forXml=?", bundle.getString("forXml")) == 0;
    }

    // Stores the message and says true, or false for a message to another user or one stored already
    public boolean isValidKastMessage(Bundle bundle, long userId) {
        if (!isNewMessage(bundle, userId)) {
            return false;
        }
        // Without a key and without _id in the values this always inserts, so the check above is
        // what keeps one row per message.
        store("Kasts", null, bundle, KAST_KEYS);
        if (SUBSCRIPTION_TYPES.contains(bundle.getString("msgtype"))) {
            // The message type itself becomes the channel's SubState, for example
            // CHANNEL_SUBREJECT.
            exec("UPDATE Channels SET SubState=? WHERE serverchannelid=?", bundle.getString("msgtype"), bundle.getLong("serverchannelid"));
        }
        return true;
    }

    public boolean isValidPollMessage(Bundle bundle, long userId) {
        if (!isNewMessage(bundle, userId)) {
            return false;
        }
        // Both a Kasts row and a Polls row are written; the Polls row replaces any earlier one
        // with the same serverkastid.
        store("Kasts", null, bundle, KAST_KEYS);
        store("Polls", null, bundle, "serverkastid", "serverchannelid", "question", "optionnos", "option1", "option2", "option3",
                "option4", "option5", "optionserverid1", "optionserverid2", "optionserverid3", "optionserverid4", "optionserverid5");
        return true;
    }

    // False for an unknown poll
    public boolean savePollResult(Bundle bundle) {
        // update changes 0 rows for an unknown serverkastid.
        if (update("Polls", "serverkastid", bundle, "optioncount1", "optioncount2", "optioncount3", "optioncount4", "optioncount5") == 0) {
            return false;
        }
        if ("POLL_CLOSE".equals(bundle.getString("msgtype"))) {
            // Only POLL_CLOSE closes the poll; other results change the counts alone.
            exec("UPDATE Polls SET Closed=1 WHERE serverkastid=?", bundle.getLong("serverkastid"));
        }
        return true;
    }

    public void saveMessage(Bundle bundle) {
        // Changes title, description and url of every row with that serverkastid.
        update("Kasts", "serverkastid", bundle, "title", "description", "url");
    }

    public void saveKastMessageUpdate(Bundle bundle) {
        store("KastUpdates", null, bundle, "serverkastid", "serverchannelid", "msgtype", "status", "updatetype", "formid", "updtdon");
    }

    public int getKastAlertFlag(long id) {
        return (int) number(0, "SELECT AlertFlag FROM Kasts WHERE serverkastid=?", id);
    }

    public void setKastStatus(long id, String status) {
        exec("UPDATE Kasts SET Status=? WHERE serverkastid=?", status, id);
    }

    public void saveKastStatistics(Bundle bundle) {
        store("KastStatistics", null, bundle, "serverkastid", "sent", "deliverd", "read", "callback", "urlack", "location", "mediaplayed");
    }

    public void saveApprovalAck(Bundle bundle) {
        store("Approvals", null, bundle, "serverkastid", "status", "actionby", "reason");
    }

    public void saveSocialInfo(int type, Bundle bundle) {
        // The replace leaves Type NULL, as it is not among the keys, so it is set right after.
        store("SocialInfo", null, bundle, "serverkastid", "socialtype", "like", "dislike", "rating", "average", "peoplerated", "commentscount");
        exec("UPDATE SocialInfo SET Type=? WHERE serverkastid=?", type, bundle.getLong("serverkastid"));
    }

    public Cursor getUnreadCursor() {
        // LEFT JOIN keeps Kasts of channels not stored, shown with an empty channel name; Title
        // falls back to question when title is NULL; newest first.
        return getReadableDatabase().rawQuery("SELECT IFNULL(c.channelname, '') AS ChannelName, IFNULL(k.title, k.question) AS Title"
                + " FROM Kasts k LEFT JOIN Channels c ON c.serverchannelid=k.serverchannelid WHERE k.IsRead=0 ORDER BY k._id DESC", null);
    }

    public String getNotificationTitle() {
        // For example, 3 unread rows give "3 unread Kasts".
        return number(0, "SELECT COUNT(*) FROM Kasts WHERE IsRead=0") + " unread Kasts";
    }

    // Type 2 deletes the channel of that id, any other the Kast
    public void deleteEntity(Bundle bundle) {
        if (bundle.getInt("type") == 2) {
            removeChannel(bundle.getLong("id"));
        } else {
            exec("DELETE FROM Kasts WHERE serverkastid=?", bundle.getLong("id"));
            exec("DELETE FROM Polls WHERE serverkastid=?", bundle.getLong("id"));
        }
    }

    public boolean saveKastStateUpdate(Bundle bundle) {
        // True when at least one Kast row changed.
        return update("Kasts", "serverkastid", bundle, "stateid", "statename", "clsstate") > 0;
    }

    // Chats

    // 1: a receipt of a message this device sent, now delivered; 2: a new message of a known Kast, or a private chat,
    // stored; 0: its Kast is unknown
    public int processChatReceipt(Bundle bundle) {
        String deviceId = KastApplication.app.settings.deviceId;
        // A cmdid equal to this device's id marks the device's own message, so only its status
        // changes.
        if (deviceId != null && deviceId.equals(bundle.getString("cmdid"))) {
            markDelivered(bundle.getString("cmuid"), 2);
            return 1;
        }
        if (bundle.getInt("ctt") == 5 || number(0, "SELECT COUNT(*) FROM Kasts WHERE serverkastid=?", bundle.getLong("serverkastid")) > 0) {
            // Stored now, so that the notification shown before the handler's saveChatMessage finds its thread
            saveChatMessage(bundle);
            return 2;
        }
        return 0;
    }

    // A private thread's id is the other device's
    private static ContentValues thread(String ctid, int type, Bundle bundle) {
        ContentValues v = new ContentValues();
        v.put("CTID", ctid);
        v.put("ThreadType", type);
        v.put("KastID", bundle.getLong("serverkastid"));
        v.put("ChannelID", bundle.getLong("serverchannelid"));
        v.put("ThreadCreatorName", bundle.getString("cmfn"));
        // A private thread's creator is that other device, also when a request (without cmdid) opened it
        v.put("ThreadCreatorDID", type == 5 ? ctid : bundle.getString("cmdid"));
        v.put("ThreadCreatorNo", bundle.getString("cmfp"));
        return v;
    }

    // Stores the message and, when new, its thread
    public void saveChatMessage(Bundle bundle) {
        // For ctt 5 the thread id is the sending device's id; any other type uses the Bundle's
        // ctid.
        String ctid = bundle.getInt("ctt") == 5 ? bundle.getString("cmdid") : bundle.getString("ctid");
        // Keyed by cmuid, so a repeated message updates its row instead of adding one.
        store("ChatMessages", "cmuid", bundle, "cmuid", "serverkastid", "serverchannelid", "ctt", "cmc", "cmct", "cmfn", "cmfp", "cmdid", "cmdt", "cmurl");
        // CTID is set separately because for ctt 5 its value is not the Bundle's ctid.
        exec("UPDATE ChatMessages SET CTID=? WHERE cmuid=?", ctid, bundle.getString("cmuid"));
        // CTID is UNIQUE and conflicts are ignored, so an existing thread keeps its creator
        // fields.
        getWritableDatabase().insertWithOnConflict("ChatThreads", null, thread(ctid, bundle.getInt("ctt"), bundle), SQLiteDatabase.CONFLICT_IGNORE);
    }

    // The thread, on its first row
    public Cursor getChatThread(String ctid) {
        Cursor c = getReadableDatabase().rawQuery("SELECT t._id, t.KastID, t.ChannelID, t.ThreadType, t.ThreadCreatorName, k.title AS Title,"
                + " ch.channelname AS ChannelName, ch.channelhandle AS ChannelHandle, t.ThreadCreatorDID, t.ThreadCreatorNo, t.ChatThreadOneToOneStatus"
                + " FROM ChatThreads t LEFT JOIN Kasts k ON k.serverkastid=t.KastID LEFT JOIN Channels ch ON ch.serverchannelid=t.ChannelID"
                + " WHERE t.CTID=?", args(ctid));
        // On an unknown ctid the cursor is empty and stays unpositioned; the caller closes it.
        c.moveToFirst();
        return c;
    }

    public long getThreadId(int type, String ctid) {
        // 0 when no thread of that type and id exists.
        return number(0, "SELECT _id FROM ChatThreads WHERE ThreadType=? AND CTID=?", type, ctid);
    }

    // The title of the thread with the latest message
    public String getLatestTitle() {
        // Threads rank by the highest rowid among their messages, the last inserted; a thread
        // without messages ranks NULL, which sorts last here; without a Kast title the creator's
        // name is used.
        String title = text("SELECT IFNULL(k.title, t.ThreadCreatorName) FROM ChatThreads t LEFT JOIN Kasts k ON k.serverkastid=t.KastID"
                + " ORDER BY (SELECT MAX(m.rowid) FROM ChatMessages m WHERE m.CTID=t.CTID) DESC LIMIT 1");
        return title == null ? "" : title;
    }

    public void markDelivered(String cmuid, int status) {
        // The codes used here: 2 from processChatReceipt, 4 from getOtoReceiptThreadId, 1 by
        // default in saveChatAck.
        exec("UPDATE ChatMessages SET Status=? WHERE cmuid=?", status, cmuid);
    }

    // Stores the private thread's request status; false when it is the one stored
    public boolean handleOneToOneStatus(Bundle bundle) {
        String ctid = bundle.getString("ctid");
        // -1 stands for an unknown thread, so a new thread is stored unless cmrtp is -1.
        if (number(-1, "SELECT ChatThreadOneToOneStatus FROM ChatThreads WHERE CTID=?", ctid) == bundle.getInt("cmrtp")) {
            return false;
        }
        // The thread row is rebuilt as type 5 from this Bundle, updated when present and inserted
        // otherwise.
        ContentValues v = thread(ctid, 5, bundle);
        v.put("ChatThreadOneToOneStatus", bundle.getInt("cmrtp"));
        if (getWritableDatabase().update("ChatThreads", v, "CTID=?", args(ctid)) == 0) {
            getWritableDatabase().insert("ChatThreads", null, v);
        }
        return true;
    }

    // The thread of the receipted message, which is now read; "" when unknown
    public String getOtoReceiptThreadId(Bundle bundle) {
        String ctid = text("SELECT CTID FROM ChatMessages WHERE cmuid=?", bundle.getString("cmuid"));
        if (ctid == null) {
            return "";
        }
        // Status 4 marks the message read.
        markDelivered(bundle.getString("cmuid"), 4);
        return ctid;
    }

    public int processMemberUpdate(Bundle bundle) {
        // Member updates take the same path as chat receipts.
        return processChatReceipt(bundle);
    }

    public void saveMemberInitialUpdate(Bundle bundle) {
        // Keyed by ctid and cmdid together, so the same member in the same thread is replaced.
        store("ChatMembers", null, bundle, "ctid", "cmdid", "cmfn", "cmfp", "cutp");
    }

    public void saveChatAck(Bundle bundle) {
        // A missing cms stores status 1.
        markDelivered(bundle.getString("cmuid"), bundle.getInt("cms", 1));
    }

    public void saveChatStatus(Bundle bundle) {
        // One status row per device, keyed by cmdid.
        store("ChatStatuses", null, bundle, "cmdid", "ctid", "cmst");
    }

    public void saveDeviceDetails(Bundle bundle) {
        store("Devices", null, bundle, "cmdid", "cmfn", "cmfp", "chatmobilenumber", "devicekey");
    }

    // Deletes the message or the thread of that id
    public void deleteChat(Bundle bundle, String id) {
        // The id is matched both ways: a message uid removes one message, a thread id removes all
        // its messages and then the thread.
        exec("DELETE FROM ChatMessages WHERE cmuid=? OR CTID=?", id, id);
        exec("DELETE FROM ChatThreads WHERE CTID=?", id);
    }

    // Drops what holds for one connection only
    public void resetSession() {
        exec("DELETE FROM ChatStatuses");
    }

    // App, roles and device

    public ArrayList<AppRole> getRoleList() {
        ArrayList<AppRole> roles = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT roleid, rolename FROM AppRoles", null);
        // Each AppRoles row becomes one AppRole; an empty table gives an empty list.
        while (c.moveToNext()) {
            AppRole role = new AppRole();
            role._id = c.getLong(0);
            role.name = c.getString(1);
            roles.add(role);
        }
        c.close();
        return roles;
    }

    public void saveAppRoles(JSONArray roles) throws JSONException {
        // The whole list is replaced; roleid is required, as getLong throws when it is missing,
        // while rolename defaults to "".
        exec("DELETE FROM AppRoles");
        for (int i = 0; i < roles.length(); i++) {
            exec("INSERT INTO AppRoles (roleid, rolename) VALUES (?, ?)", roles.getJSONObject(i).getLong("roleid"), roles.getJSONObject(i).optString("rolename"));
        }
    }

    public void saveRoleFormMapping(JSONArray mapping) throws JSONException {
        exec("DELETE FROM RoleForms");
        for (int i = 0; i < mapping.length(); i++) {
            exec("INSERT INTO RoleForms (roleid, formid) VALUES (?, ?)", mapping.getJSONObject(i).getLong("roleid"), mapping.getJSONObject(i).getLong("formid"));
        }
    }

    public void saveAppRoleForm(Bundle bundle) {
        store("AppRoleForms", null, bundle, "formid", "roleid", "formname", "formhtml", "version");
    }

    // The user's role
    public void saveRoleChange(Bundle bundle) {
        exec("DELETE FROM UserRoles");
        // At most one user role is kept, so AccountSettings' roleCount is 0 or 1.
        exec("INSERT INTO UserRoles (roleid) VALUES (?)", bundle.getLong("roleid"));
    }

    public List<Long> getUserRoles() {
        List<Long> roles = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT roleid FROM UserRoles", null);
        while (c.moveToNext()) {
            roles.add(c.getLong(0));
        }
        c.close();
        return roles;
    }

    public void saveCustomFields(JSONArray fields) throws JSONException {
        exec("DELETE FROM CustomFields");
        for (int i = 0; i < fields.length(); i++) {
            // Each item is stored as its JSON text, objects included.
            exec("INSERT INTO CustomFields (Field) VALUES (?)", fields.get(i).toString());
        }
    }

    public void savePrivacyPolicyUrl(String url) {
        setState("privacypolicyurl", url);
    }

    public void saveUpgradeInfo(Bundle bundle) {
        // currentversion is read back as an int by AccountSettings.refreshState.
        saveState(bundle, "currentversion", "appupdatetype", "appupgradeurl", "verexpdate");
    }

    public void handleMinVersion(Bundle bundle) {
        saveState(bundle, "minversion", "verexpdate");
    }

    public void saveDeviceBlock(Bundle bundle) {
        // devicestatus is read back as an int by AccountSettings.refreshState.
        saveState(bundle, "devicestatus", "info");
    }

    // Stores the registration status and gives the Bundle to broadcast
    public Bundle getDeviceRegStatus(Bundle bundle) {
        saveState(bundle, "regstatus");
        Bundle b = new Bundle();
        b.putString("msgtype", "DEVICE_REG_STATUS");
        // getInt gives 0 when regstatus is missing.
        b.putInt("regstatus", bundle.getInt("regstatus"));
        return b;
    }

    public void saveDeviceRegAck(Bundle bundle) {
        setState("deviceregack", bundle.getInt("status"));
    }

    public void saveCategory(Bundle bundle) {
        store("Categories", null, bundle, "catid", "category", "caticon", "categoryweight", "icontext", "iconcolor", "isurlicon");
    }

    public void saveCategorySearch(Bundle bundle) {
        saveState(bundle, "isfulltextsearch");
    }

    public void saveSubFilterMaster(Bundle bundle) {
        // Replaces the whole row by filterid, so selectionstatus goes back to NULL.
        store("SubFilters", null, bundle, "filterid", "serverchannelid", "filtername", "filters", "filterfields");
    }

    public void saveSubFilterUpdate(Bundle bundle) {
        // Updates by filterid first, so an existing selectionstatus survives.
        store("SubFilters", "filterid", bundle, "filterid", "serverchannelid", "filtername", "filters", "filterfields");
    }

    public void saveSubFilterSelection(Bundle bundle) {
        update("SubFilters", "filterid", bundle, "selectionstatus");
    }

    public void saveClsMaster(Bundle bundle) {
        // Replaces by clsid; saveClsMasterUpdate instead updates first and inserts only for an
        // unknown clsid.
        store("Classifications", null, bundle, "clsid", "serverchannelid", "classification", "state");
    }

    public void saveClsMasterUpdate(Bundle bundle) {
        store("Classifications", "clsid", bundle, "clsid", "serverchannelid", "classification", "state");
    }

    public void updateClassificationState(Bundle bundle) {
        store("ClassificationStates", null, bundle, "stateid", "clsid", "statename", "clsstate");
    }

    public void saveSysFieldChange(Bundle bundle) {
        store("SysFields", null, bundle, "fieldname", "fieldvalue");
    }

    public void saveSysFields(Bundle bundle) {
        saveState(bundle, "fields");
    }

    public void saveSyncAvailable(Bundle bundle) {
        saveState(bundle, "initiatesync");
    }

    public boolean isSyncPending() {
        // Compares with "true" because setState stores a boolean as its text.
        return "true".equals(getState("syncpending"));
    }

    public void setSyncPending(boolean pending) {
        setState("syncpending", pending);
    }

    public void saveFolder(long folderId, long parentId, int type, long channelId, String folderName, String updatedOn, int hasChild, String iconUrl, int defaultState) {
        // Keyed by channel and folder id together, so the same pair replaces the old row.
        exec("INSERT OR REPLACE INTO Folders (serverchannelid, folderid, parentid, type, foldername, updatedon, haschild, iconurl, defaultstate)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", channelId, folderId, parentId, type, folderName, updatedOn, hasChild, iconUrl, defaultState);
    }

    public void deleteFolder(long channelId, long folderId) {
        exec("DELETE FROM Folders WHERE serverchannelid=? AND folderid=?", channelId, folderId);
    }

    // True when the form is new or its version changed
    public boolean saveFormMaster(Bundle bundle) {
        String version = text("SELECT version FROM Forms WHERE formid=?", bundle.getLong("formid"));
        // With stored version "3", a sent "3" writes nothing and gives false, a "4" replaces the
        // form; an unknown form reads null and is stored.
        if (version != null && version.equals(bundle.getString("version"))) {
            return false;
        }
        store("Forms", null, bundle, "formid", "formname", "formhtml", "viewhtml", "formfieldsxml", "formthumbnail", "version");
        return true;
    }

    // 2: the request waits for its zip; 3: done; 0: unknown
    public int getCabinetSyncStatus(long channelId, long requestId) {
        return (int) number(0, "SELECT status FROM CabinetRequests WHERE serverchannelid=? AND requestid=?", channelId, requestId);
    }

    public void setCabinetSyncStatus(long channelId, long requestId, int status) {
        // requestid is the primary key, so one row per request, replacing channel and status.
        exec("INSERT OR REPLACE INTO CabinetRequests (requestid, serverchannelid, status) VALUES (?, ?, ?)", requestId, channelId, status);
    }

    public boolean shouldUpdateScript(String url, String version, int type) {
        // True unless this exact type, url and version is stored; saveScript keeps one row per
        // type.
        return number(0, "SELECT COUNT(*) FROM Scripts WHERE type=? AND url=? AND version=?", type, url, version) == 0;
    }

    public void saveScript(String url, String version, int type) {
        exec("INSERT OR REPLACE INTO Scripts (type, url, version) VALUES (?, ?, ?)", type, url, version);
    }

    // Drops all the account's data but the message log
    public void clearAccountData() {
        for (String sql : TABLES) {
            // The trailing space makes only the Messages entry match.
            if (!sql.startsWith("CREATE TABLE Messages ")) {
                // Deletes rows but keeps the tables.
                exec("DELETE FROM " + sql.split(" ")[2]);
            }
        }
    }

    // Payments

    public void savePaymentSettings(Bundle bundle) {
        saveState(bundle, "payurl", "paysurl", "payfurl", "ptype", "pd", "pa", "pc");
    }

    public void updatePaymentStatus(String txnid, int status) {
        // Changes only a stored payment; an unknown txnid changes nothing.
        exec("UPDATE Payments SET status=? WHERE txnid=?", status, txnid);
    }

    public void savePaymentStatus(Bundle bundle) {
        // Updates by txnid first and inserts only for a new transaction.
        store("Payments", "txnid", bundle, "txnid", "status", "txmessage", "gtxnid", "payurl");
    }

    // The payment's page, or else the one of the payment settings
    public String getPaymentUrl(String txnid) {
        String url = text("SELECT payurl FROM Payments WHERE txnid=?", txnid);
        // Null when neither the payment nor the settings hold a page.
        return url != null ? url : getState("payurl");
    }

    // Encryption keys

    // Stores the announced key; true when it is not the active one
    public boolean isEncryptionChanged(Bundle bundle) {
        // Keyed by keyid, so a known key keeps its Active flag; a new key is inserted with Active
        // 0 and the method returns true.
        store("EncKeys", "keyid", bundle, "keyid", "method", "enckey");
        return number(0, "SELECT Active FROM EncKeys WHERE keyid=?", bundle.getLong("keyid")) != 1;
    }

    public void updateEncryptionKey(long keyid) {
        // (keyid=?) is 1 on the matching row and 0 on all others, so one statement leaves at most
        // that key active; an unknown keyid deactivates every key.
        exec("UPDATE EncKeys SET Active=(keyid=?)", keyid);
    }

    // The active key's method and key, or null
    public String[] getActiveKey() {
        Cursor c = getReadableDatabase().rawQuery("SELECT method, enckey FROM EncKeys WHERE Active=1", null);
        try {
            // Takes the first active row; null when no key is active.
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)} : null;
        } finally {
            c.close();
        }
    }
}
