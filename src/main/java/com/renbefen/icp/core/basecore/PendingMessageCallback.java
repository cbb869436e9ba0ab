/*
 * Routes a message acknowledgement to handler.handleAckType; threadID is dropped because
 * handleAckType does not take it.
 */
package com.renbefen.icp.core.basecore;

class PendingMessageCallback implements XmppCallbacks.AckCallback
{
    private final XmppMessageHandler handler;

    PendingMessageCallback(XmppMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onAcknowledged(long threadID, String message, int ackType, String cmuid, String ctid) {
        handler.handleAckType(message, ackType, cmuid, ctid);
    }
}
