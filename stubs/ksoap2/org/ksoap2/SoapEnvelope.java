/*
 * Stand-in for ksoap2, which no reachable registry serves: only the members that
 * com.miverel.wsoutdoor.SOAPHelper calls, on top of kxml2.
 */
package org.ksoap2;

import org.kxml2.kdom.Element;

/**
 * A SOAP 1.1 envelope: the header elements to send and those received.
 */
public class SoapEnvelope {

    public static final int VER10 = 100;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Element[] headerIn;
    public Element[] headerOut;

    public SoapEnvelope(int version) {
    }
}
