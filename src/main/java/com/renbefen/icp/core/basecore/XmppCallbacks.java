/*
 * Holds the callback interface that MessageAckListener calls when a sent message is acknowledged.
 */
package com.renbefen.icp.core.basecore;

public class XmppCallbacks
{
    // Called when the server acknowledges a sent stanza
    public interface AckCallback
    {
        void onAcknowledged(long threadID, String message, int ackType, String cmuid, String ctid);
    }
}
