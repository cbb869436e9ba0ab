/*
 * Reacts to Smack connection events for one handler. After a fresh login it registers the
 * handler's stanza listener. When the connection closes with an error and auto-reconnect is on, it
 * broadcasts onXmppConnectionLost.
 */
package com.renbefen.icp.core.basecore;

import android.content.Intent;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

class ConnectionStateListener extends AbstractConnectionListener
{
    private final XmppMessageHandler handler;

    ConnectionStateListener(XmppMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        // A resumed session skips this, so a resume does not call registerStanzaListener a second
        // time.
        if (!resumed) {
            handler.registerStanzaListener();
        }
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        if (handler.accountSettings.isAutoReconnect()) {
            Intent intent = new Intent();
            intent.setAction("onXmppConnectionLost");
            intent.putExtra("From", "ConnectionClosedOnError");
            // Not sticky, so only receivers registered at this moment get the notice.
            KastApplication.app.sendIntent(intent, false);
        }
    }
}
