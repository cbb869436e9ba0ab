/*
 * Filter for the stanza listener. A stanza passes only if it is a Message carrying an event
 * element in the pubsub#event namespace, so IQ and presence stanzas never pass.
 */
package com.renbefen.icp.core.basecore;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

// Accepts the messages that carry a pubsub event
class StanzaListenerConfig implements StanzaFilter
{
    private final XmppMessageHandler handler;

    StanzaListenerConfig(XmppMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean accept(Stanza stanza) {
        return stanza instanceof Message && stanza.hasExtension("event", "http://jabber.org/protocol/pubsub#event");
    }
}
