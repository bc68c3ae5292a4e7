/*
 * Stand-in shop server: the SOAP API (SOAP 1.1), its login and the calls made with its session.
 */
package shopstub;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

final class Soap {

    static final Set<String> SESSIONS = new HashSet<>();

    private Soap() {
    }

    static String answer(ShopServer server, String body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        String xml = body.substring(body.indexOf("<", body.indexOf("-->") + 1));
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element call = firstElement(document.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0));
        String method = call.getLocalName();
        Map<String, String> args = new HashMap<>();
        for (Node child = call.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                args.put(child.getLocalName(), child.getTextContent());
            }
        }
        if ("login".equals(method)) {
            if (!args.get("username").equals(server.data.getJSONObject("soapUser").getString("username"))
                    || !args.get("apiKey").equals(server.data.getJSONObject("soapUser").getString("apiKey"))) {
                return fault("Client", "Access denied.");
            }
            String sessionId = UUID.randomUUID().toString().replace("-", "");
            SESSIONS.add(sessionId);
            return reply(method, sessionId);
        }
        if (!SESSIONS.contains(args.get("sessionId"))) {
            return fault("5", "Session expired. Try to relogin.");
        }
        if ("mobikulCustomerGetreviewDetail".equals(method)) {
            return reply(method, Products.reviewDetail(server, args));
        }
        return fault("Client", "Unknown method " + method);
    }

    static String reply(String method, String value) throws JSONException {
        return envelope("<ns1:" + method + "Response xmlns:ns1=\"urn:Shop\"><" + method + "Return>"
                + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</" + method + "Return></ns1:" + method + "Response>");
    }

    private static String fault(String code, String message) {
        return envelope("<SOAP-ENV:Fault><faultcode>" + code + "</faultcode><faultstring>" + message + "</faultstring></SOAP-ENV:Fault>");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static Element firstElement(Node parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        throw new IllegalArgumentException("empty SOAP body");
    }
}
