/*
 * Stand-in for ksoap2, which no reachable registry serves: only the members that
 * com.miverel.wsoutdoor.SOAPHelper calls.
 */
package org.ksoap2.serialization;

/**
 * A simple value of a response, its element's text.
 */
public class SoapPrimitive {

    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
