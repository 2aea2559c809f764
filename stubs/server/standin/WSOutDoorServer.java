/*
 * Stand-in for the WS_OutDoor SOAP server that the app reports its events to, which can't be had
 * here. JDK only: java stubs/server/standin/WSOutDoorServer.java [port], from the project's root.
 * It serves HTTPS for localhost with the committed self-signed keystore stubs/server/localhost.p12.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * GEN_Register answers a fresh token to an identifier of the current or the previous ten-minute
 * UTC slot, encrypted with the key shared with the app. EVENT_SetEventToDB_JSON takes a token once
 * and stores its sEve, a JSON object with nType and sSerial. Anything else gets a SOAP Fault.
 */
public class WSOutDoorServer {

    public static final String PATH = "/WS_OUTDOOR_WEB/awws/WS_OutDoor.awws";
    private static final String NAMESPACE = "urn:WS_OutDoor";
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final byte[] KEY = "NeoCare-OutDoor!".getBytes(StandardCharsets.UTF_8);
    private static final long SLOT = 10 * 60 * 1000;
    private static final String STRING = "\"(?:[^\"\\\\]|\\\\.)*\"";
    private static final Pattern MEMBER = Pattern.compile(
            "\\s*(" + STRING + ")\\s*:\\s*(" + STRING + "|-?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?|true|false|null)\\s*(,|$)");

    private final HttpsServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<String> events = new CopyOnWriteArrayList<>();

    public WSOutDoorServer(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The sEve of every event stored, oldest first. */
    public List<String> getEvents() {
        return events;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
            Element call = firstElement(envelope.getElementsByTagNameNS(ENV, "Body").item(0));
            String function = call.getLocalName();
            if (!NAMESPACE.equals(call.getNamespaceURI())
                    || !(NAMESPACE + "/" + function).equals(exchange.getRequestHeaders().getFirst("SOAPAction"))) {
                throw new IllegalArgumentException("unknown SOAPAction or namespace for " + function);
            }
            Map<String, String> arguments = new HashMap<>();
            for (Node node = call.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    arguments.put(node.getLocalName(), node.getTextContent());
                }
            }
            String result;
            if ("GEN_Register".equals(function)) {
                result = register(arguments.get("sIdentifiant"));
            }
            else if ("EVENT_SetEventToDB_JSON".equals(function)) {
                result = storeEvent(arguments.get("sJeton"), arguments.get("sEve"));
            }
            else {
                throw new IllegalArgumentException("unknown function " + function);
            }
            body = "<n:" + function + "Response xmlns:n=\"" + NAMESPACE + "\"><n:" + function + "Result>"
                    + escape(result) + "</n:" + function + "Result></n:" + function + "Response>";
        }
        catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></soap:Fault>";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + ENV
                + "\"><soap:Header/><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private String register(String encryptedIdentifier) throws Exception {
        byte[] message = Base64.getDecoder().decode(encryptedIdentifier);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, message, 0, 12));
        String identifier = new String(cipher.doFinal(Arrays.copyOfRange(message, 12, message.length)), StandardCharsets.UTF_8);
        long now = System.currentTimeMillis();
        if (!identifier.equals(identifier(now)) && !identifier.equals(identifier(now - SLOT))) {
            throw new IllegalArgumentException("identifier out of date: " + identifier);
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private String storeEvent(String token, String event) {
        if (token == null || !tokens.remove(token)) {
            throw new IllegalArgumentException("unknown or used token");
        }
        Map<String, String> members = jsonObject(event);
        if (!members.getOrDefault("nType", "").matches("-?\\d+") || !members.getOrDefault("sSerial", "").startsWith("\"")) {
            throw new IllegalArgumentException("sEve needs a whole nType and a string sSerial");
        }
        events.add(event);
        System.out.println("WS_OutDoor event " + events.size() + ": " + event);
        return "event " + events.size() + " of type " + members.get("nType") + " stored";
    }

    /** The members of a flat JSON object, each value as written. */
    private static Map<String, String> jsonObject(String json) {
        String text = json == null ? "" : json.trim();
        if (!text.startsWith("{") || !text.endsWith("}")) {
            throw new IllegalArgumentException("sEve is not a JSON object");
        }
        Map<String, String> members = new HashMap<>();
        Matcher matcher = MEMBER.matcher(text).region(1, text.length() - 1);
        while (matcher.regionStart() < matcher.regionEnd()) {
            if (!matcher.lookingAt() || (matcher.group(3).equals(",") && matcher.end() == text.length() - 1)) {
                throw new IllegalArgumentException("sEve is not a flat JSON object");
            }
            members.put(matcher.group(1).substring(1, matcher.group(1).length() - 1), matcher.group(2));
            matcher.region(matcher.end(), text.length() - 1);
        }
        return members;
    }

    /** The identifier of the ten-minute UTC slot that holds the given time, as the app builds it. */
    private static String identifier(long millis) {
        SimpleDateFormat hour = new SimpleDateFormat("yyyyMMdd - HH");
        hour.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "Bienvenue chez EXEMPLECORP le " + hour.format(millis) + (millis / SLOT) % 6 + "0";
    }

    private static Element firstElement(Node parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        throw new IllegalArgumentException("empty SOAP body");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws Exception {
        WSOutDoorServer server = new WSOutDoorServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("WS_OutDoor stand-in on https://localhost:" + server.getPort() + PATH);
    }
}
