/*
 * Sends calls through WSOutDoor to the server that Phone starts and records each answer or error
 * as one string in received. send runs the started SOAPHelper services at once, so the receiver
 * has already been called by the time send returns.
 */
package com.miverel.wsoutdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miverel.neocare.Phone;
import com.miverel.neocare.app.Preferences;
import com.miverel.neocare.model.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WSOutDoorServer;

@RunWith(RobolectricTestRunner.class)
public class WSOutDoorTest {

    /**
     * Keeps the callbacks in order, each prefixed with data or error, so a single list assertion
     * covers both the kind and the text.
     */
    private final List<String> received = new ArrayList<>();
    private WSOutDoorServer server;

    @Before
    public void setUp() throws Exception {
        server = Phone.setUp();
    }

    @After
    public void tearDown() {
        Phone.tearDown();
        // null restores the JVM's own default zone, so Kolkata does not carry over into later
        // tests.
        TimeZone.setDefault(null);
    }

    private void send(String event) {
        HashMap<String, String> params = new HashMap<>();
        params.put("sEve", event);
        new WSOutDoor(Phone.app(), Preferences.getServerMiverel(), "EVENT_SetEventToDB_JSON", params, new WSOutDoor.Receiver() {
            @Override
            public void onDataReceived(String data) {
                received.add("data " + data);
            }

            @Override
            public void onErrorReceived(String error) {
                received.add("error " + error);
            }
        }).send();
        Phone.runServices();
    }

    @Test
    public void anEventReachesTheServerAndItsAnswerTheReceiver() {
        // The time identifier is UTC's in a zone a half hour off it too.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Rendered in Kolkata local time, 1234567890123 ms would read 5 h 30 min later than the
        // asserted text.
        Event care = new Event(Event.CARE);
        care.setSysDate(1234567890123L);
        String event = care.JSONSerialize();
        assertTrue(event.contains("\"dhDateHeureEve\":\"2009-02-13T23:31:30.123\""));

        send(event);

        List<String> events = server.getEvents();
        assertEquals(event, events.get(events.size() - 1));
        // The server's answer counts the stored events, so its number equals the list's size with
        // this event included.
        assertEquals(List.of("data event " + events.size() + " of type 75 stored"), received);
    }

    @Test
    public void aCallThatTheServerRefusesReachesTheErrorReceiver() {
        send("{\"nType\":75}");

        // The refused call reaches onErrorReceived with a null message, which the concatenation
        // prints as null.
        assertEquals(List.of("error null"), received);
    }
}
