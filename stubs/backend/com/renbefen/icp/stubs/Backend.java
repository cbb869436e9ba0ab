// A stand-in for the app's backend, used by the tests and the README's start: it logs in to
// prosody, sends lkkast XML to the device as pubsub events (and publishes them on the pubsub
// service), prints what the device sends back, and answers the API and file requests over HTTP.
package com.renbefen.icp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.EventElementType;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;

public class Backend implements Closeable
{
    public static final String NODE = "lkkast";

    private final XMPPTCPConnection connection;
    private final HttpServer http;
    private final List<String> received = new ArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Long> roles = new ConcurrentHashMap<>();

    public Backend(String domain, int port, String user, String password) throws Exception
    {
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(domain)
                .setHostAddress(InetAddress.getLoopbackAddress())
                .setPort(port)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(user, password)
                .setResource("backend")
                .build();
        connection = new XMPPTCPConnection(config);
        connection.addAsyncStanzaListener(stanza -> {
            String body = ((Message) stanza).getBody();
            System.out.println("backend received: " + body);
            synchronized (received) {
                received.add(body);
                received.notifyAll();
            }
        }, MessageWithBodiesFilter.INSTANCE);
        connection.connect().login();
        connection.sendStanza(new Presence(Presence.Type.available));

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/files/", this::handleFile);
        http.createContext("/api", this::handleApi);
        http.start();
    }

    private String baseUrl()
    {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public String apiUrl()
    {
        return baseUrl() + "/api";
    }

    public String fileUrl(String name)
    {
        return baseUrl() + "/files/" + name;
    }

    public void serveFile(String name, byte[] data)
    {
        files.put(name, data);
    }

    public String send(String deviceJid, String lkkastXml) throws Exception
    {
        String id = UUID.randomUUID().toString();
        // SimplePayload wants a namespace on the root element; <lkkast> has none, so write it as is
        ExtensionElement payload = new ExtensionElement() {
            public String getElementName()
            {
                return "lkkast";
            }

            public String getNamespace()
            {
                return "";
            }

            public CharSequence toXML(String enclosingNamespace)
            {
                return lkkastXml;
            }
        };
        PayloadItem<ExtensionElement> eventItem = new PayloadItem<>(Item.ItemNamespace.event, id, NODE, payload);
        ItemsExtension items = new ItemsExtension(ItemsExtension.ItemsElementType.items, NODE,
                Collections.singletonList(eventItem));
        Message message = new Message(JidCreate.from(deviceJid));
        message.setType(Message.Type.normal);
        message.addExtension(new EventElement(EventElementType.items, items));
        System.out.println("backend sent: " + message.toXML(null));
        connection.sendStanza(message);

        LeafNode node = PubSubManager.getInstance(connection).getOrCreateLeafNode(NODE);
        node.publish(new PayloadItem<>(id, payload));
        return id;
    }

    public String awaitReceived(String contains, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        synchronized (received) {
            while (true) {
                for (String body : received) {
                    if (body.contains(contains)) {
                        return body;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    public Long recordedRole(String deviceId)
    {
        return roles.get(deviceId);
    }

    private void handleFile(HttpExchange exchange) throws IOException
    {
        byte[] data = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        } else {
            respond(exchange, data);
        }
    }

    private void handleApi(HttpExchange exchange) throws IOException
    {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("backend api: " + request);
        String answer;
        try {
            answer = answer(new JSONObject(request)).toString();
        } catch (Exception ex) {
            answer = "{\"status\":0,\"message\":\"not JSON\"}";
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        respond(exchange, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void respond(HttpExchange exchange, byte[] data) throws IOException
    {
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }

    private JSONObject answer(JSONObject json) throws Exception
    {
        JSONObject answer = new JSONObject();
        JSONObject param = json.optJSONObject("MobParam");
        String deviceId = param == null ? "" : param.optString("deviceid");
        long roleId = param == null ? 0 : param.optLong("roleid");
        if (!"AppRoleUpdateUserSelectedRole".equals(json.optString("_mob_command"))) {
            return answer.put("status", 0).put("message", "unknown command");
        }
        if (deviceId.isEmpty()) {
            return answer.put("status", 0).put("message", "no deviceid");
        }
        if (roleId <= 0) {
            return answer.put("status", 0).put("message", "no roleid");
        }
        roles.put(deviceId, roleId);
        return answer.put("status", 1).put("roleid", roles.get(deviceId));
    }

    public void close()
    {
        connection.disconnect();
        http.stop(0);
    }
}
