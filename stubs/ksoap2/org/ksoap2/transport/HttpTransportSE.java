/*
 * Stand-in for ksoap2, which no reachable registry serves: only the members that
 * com.miverel.wsoutdoor.SOAPHelper calls.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * POSTs an envelope over HTTP(S) with its SOAPAction and reads the reply into it. A SOAP Fault or
 * an HTTP error throws.
 */
public class HttpTransportSE {

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", soapAction);
            try (OutputStream out = connection.getOutputStream()) {
                envelope.write(out);
            }
            int status = connection.getResponseCode();
            // SOAP 1.1 sends a Fault with status 500: parse reads and throws it.
            if (status == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                try (InputStream in = connection.getErrorStream()) {
                    envelope.parse(in);
                }
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                envelope.parse(in);
            }
        }
        finally {
            connection.disconnect();
        }
    }
}
