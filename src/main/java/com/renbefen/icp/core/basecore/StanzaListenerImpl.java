/*
 * Runs for each stanza the filter admits. Every item of an items event is unwrapped to its payload
 * and stored. Then every stored message not yet processed, including rows left from earlier
 * stanzas, is decrypted and passed to handleMessage.
 */
package com.renbefen.icp.core.basecore;

import android.database.Cursor;
import android.os.Bundle;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.NamedElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.ItemsExtension;

// Stores each item of an incoming pubsub event, then processes every stored message not yet processed
class StanzaListenerImpl implements StanzaListener
{
    private final XmppMessageHandler handler;

    StanzaListenerImpl(XmppMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public synchronized void processStanza(Stanza stanza) {
        EventElement event = EventElement.from(stanza);
        // Other event kinds store nothing but still trigger the processing of pending rows below.
        if (event.getEvent() instanceof ItemsExtension) {
            for (NamedElement item : ((ItemsExtension) event.getEvent()).getItems()) {
                String xml = item.toXML(null).toString();
                // The payload, not the whole item, is stored, e.g. <lkkast>…</lkkast> without the
                // item envelope.
                handler.database.saveItemXml(new PubSubItemWrapper(handler, xml).toXML(null).toString());
            }
        }
        Cursor c = handler.database.getUnprocessedMessages();
        while (c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex("_id"));
            // Each row's stored Xml and its _id go to decryptMessage, and the resulting bundle
            // goes with the same id to handleMessage.
            Bundle bundle = handler.decryptMessage(c.getString(c.getColumnIndex("Xml")), id);
            handler.handleMessage(bundle, id);
        }
        c.close();
    }
}
