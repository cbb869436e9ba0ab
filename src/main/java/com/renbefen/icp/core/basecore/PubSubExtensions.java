/*
 * Wraps an empty subclass of Smack's EventProvider, so the pubsub event provider is named within
 * this package.
 */
package com.renbefen.icp.core.basecore;

import org.jivesoftware.smackx.pubsub.provider.EventProvider;

public class PubSubExtensions
{
    // Provider of <event xmlns='http://jabber.org/protocol/pubsub#event'>: Smack's own EventProvider does the work
    public static class EventExtensionProvider extends EventProvider
    {
    }
}
