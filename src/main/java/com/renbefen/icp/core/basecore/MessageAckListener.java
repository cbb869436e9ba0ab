/*
 * Each listener is bound to one sent message. Its fields keep the values that message was sent
 * with, and processStanza passes them to the AckCallback.
 */
package com.renbefen.icp.core.basecore;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

// Hands the server's stream-management acknowledgement of a sent message to its callback
class MessageAckListener implements StanzaListener
{
    private final long threadID;
    private final XmppCallbacks.AckCallback callback;
    private final String message;
    private final int ackType;
    private final String cmuid;
    private final String ctid;

    MessageAckListener(long threadID, XmppCallbacks.AckCallback callback, String message, int ackType, String cmuid, String ctid) {
        this.threadID = threadID;
        this.callback = callback;
        this.message = message;
        this.ackType = ackType;
        this.cmuid = cmuid;
        this.ctid = ctid;
    }

    @Override
    public void processStanza(Stanza stanza) {
        // The acknowledging stanza is not read; only the captured values reach the callback.
        callback.onAcknowledged(threadID, message, ackType, cmuid, ctid);
    }
}
