/*
 * Stand-in for ksoap2, which no reachable registry serves: only the members that
 * com.miverel.wsoutdoor.SOAPHelper calls, on top of kxml2.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Writes a SoapObject request and reads the reply: the first child of the body's response
 * element becomes the response, and a Fault throws.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /** When set, the properties are qualified with the request's namespace. */
    public boolean dotNet;

    private SoapObject bodyOut;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    public Object getResponse() {
        return response;
    }

    public void write(OutputStream out) throws IOException {
        KXmlSerializer xml = new KXmlSerializer();
        xml.setOutput(out, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.setPrefix("soap", ENV);
        xml.startTag(ENV, "Envelope");
        xml.startTag(ENV, "Header");
        if (headerOut != null) {
            for (Element element : headerOut) {
                element.write(xml);
            }
        }
        xml.endTag(ENV, "Header");
        xml.startTag(ENV, "Body");
        xml.setPrefix("n", bodyOut.namespace);
        xml.startTag(bodyOut.namespace, bodyOut.name);
        String propertyNamespace = dotNet ? bodyOut.namespace : "";
        for (Map.Entry<String, Object> property : bodyOut.properties.entrySet()) {
            xml.startTag(propertyNamespace, property.getKey());
            xml.text(String.valueOf(property.getValue()));
            xml.endTag(propertyNamespace, property.getKey());
        }
        xml.endTag(bodyOut.namespace, bodyOut.name);
        xml.endTag(ENV, "Body");
        xml.endTag(ENV, "Envelope");
        xml.endDocument();
    }

    public void parse(InputStream in) throws IOException, XmlPullParserException {
        KXmlParser parser = new KXmlParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        Document document = new Document();
        document.parse(parser);
        Element envelope = document.getRootElement();
        int header = envelope.indexOf(ENV, "Header", 0);
        headerIn = header < 0 ? null : children(envelope.getElement(header));
        Element[] body = children(envelope.getElement(ENV, "Body"));
        if (body.length == 0) {
            throw new IOException("SOAP reply with an empty body");
        }
        // This stub throws a Fault as IOException from parse, while ksoap2 keeps it as a SoapFault
        // that getResponse throws.
        if (ENV.equals(body[0].getNamespace()) && "Fault".equals(body[0].getName())) {
            int reason = body[0].indexOf(null, "faultstring", 0);
            throw new IOException("SOAP Fault: " + (reason < 0 ? "" : text(body[0].getElement(reason))));
        }
        Element[] result = children(body[0]);
        // Only the direct text of the first result element is kept, as a SoapPrimitive; ksoap2
        // gives a SoapObject for an element that has child elements.
        response = result.length == 0 ? null : new SoapPrimitive(text(result[0]));
    }

    private static Element[] children(Element parent) {
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getType(i) == Node.ELEMENT) {
                elements.add(parent.getElement(i));
            }
        }
        return elements.toArray(new Element[0]);
    }

    private static String text(Element element) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < element.getChildCount(); i++) {
            if (element.isText(i)) {
                text.append(element.getText(i));
            }
        }
        return text.toString();
    }
}
