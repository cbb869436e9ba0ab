/*
 * Wraps one item's XML. toXML strips the outer item tag to return the payload, or returns the text
 * unchanged when it is not an item.
 */
package com.renbefen.icp.core.basecore;

import org.jivesoftware.smack.packet.Element;

// A pubsub <item>, whose XML is its payload (the <lkkast> element) out of the item envelope
class PubSubItemWrapper implements Element
{
    private final XmppMessageHandler handler;
    private final String xml;

    PubSubItemWrapper(XmppMessageHandler handler, String xml) {
        this.handler = handler;
        this.xml = xml;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        // For <item id='1'><lkkast/></item>, start falls just after the first '>' and end at
        // </item>, which yields <lkkast/>.
        int start = xml.indexOf('>') + 1;
        int end = xml.lastIndexOf("</item>");
        if (!xml.startsWith("<item") || end < start) {
            return xml;
        }
        return xml.substring(start, end);
    }
}
