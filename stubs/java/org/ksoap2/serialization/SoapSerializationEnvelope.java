/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope: writes the request body as SOAP 1.1 XML
 * and reads the first value of the reply, or its fault.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The text of the first element inside the reply's method element; throws the reply's fault. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        for (Node child = ((Element) bodyIn).getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return child.getTextContent();
            }
        }
        return null;
    }

    /** The request as an XML document. */
    public String write() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder();
        xml.append("<v:Envelope xmlns:v=\"").append(ENV).append("\" xmlns:c=\"").append(enc)
                .append("\" xmlns:d=\"").append(xsd).append("\"><v:Header/><v:Body>");
        xml.append("<n0:").append(request.name).append(" xmlns:n0=\"").append(escape(request.namespace)).append("\">");
        for (PropertyInfo property : request.properties) {
            xml.append('<').append(property.name).append('>')
                    .append(escape(property.value == null ? "" : property.value.toString()))
                    .append("</").append(property.name).append('>');
        }
        xml.append("</n0:").append(request.name).append("></v:Body></v:Envelope>");
        return xml.toString();
    }

    /** Takes the reply's body: its fault, or its first element. */
    public void read(Element body) {
        for (Node child = body.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element element = (Element) child;
                if ("Fault".equals(element.getLocalName())) {
                    bodyIn = new SoapFault(text(element, "faultcode"), text(element, "faultstring"));
                } else {
                    bodyIn = element;
                }
                return;
            }
        }
    }

    private static String text(Element parent, String name) {
        Node node = parent.getElementsByTagName(name).item(0);
        return node == null ? null : node.getTextContent();
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
