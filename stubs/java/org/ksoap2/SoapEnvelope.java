/*
 * Stand-in for ksoap2-android's SoapEnvelope (the library is not served by a registry here):
 * only the members the app calls. Writes a SOAP 1.1 request envelope and reads the reply body.
 */
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyIn;
    public Object bodyOut;
    public String enc = "http://schemas.xmlsoap.org/soap/encoding/";
    public String xsd = "http://www.w3.org/2001/XMLSchema";
    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
