/*
 * Lazily creates one XmppMessageHandler per process; getInstance is synchronized, so two first
 * calls cannot create two instances.
 */
package com.renbefen.icp.core;

import android.content.Context;

import com.renbefen.icp.core.basecore.XmppMessageHandler;

// The app's one XMPP message handler
public class XmppService extends XmppMessageHandler
{
    private static XmppService instance;

    private XmppService(Context context) {
        super(context);
    }

    public static synchronized XmppService getInstance(Context context) {
        if (instance == null) {
            // The application context is passed so the long-lived instance does not hold the
            // caller's screen.
            instance = new XmppService(context.getApplicationContext());
        }
        return instance;
    }
}
