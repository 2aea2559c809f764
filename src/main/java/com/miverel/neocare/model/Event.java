/*
 * Models one event to report, carrying its type, the system time, a GPS fix, a binary payload and
 * a destination code. The constructor stamps both the event time and the GPS time with the current
 * clock and zeroes or empties everything else, so a new event is usable before any setter runs.
 * JSONSerialize turns a subset of the fields, plus the licence serial from Preferences and fixed
 * app values, into a JSON object; the payload and the destination are not part of that output.
 */
package com.miverel.neocare.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.miverel.neocare.app.Preferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class Event {
    /**
     * Type codes: START_CARE is 76 and STOP_CARE is 77, both offsets from CARE.
     */
    public static final int CARE = 75;
    public static final int START_CARE = CARE + 1;
    public static final int STOP_CARE = CARE + 2;

    private int type;                       // Type d'évènement
    private long sysDate;                   // Date système ms format epoch
    private byte[] data;                    // Données binaires à transmettre aux portails
    private int validGps;                   // Validité des informations GPS
    private long gpsDate;                   // Date GPS ms format epoch
    private float latitude;                 // Latitude en degrés
    private float longitude;                // Longitude en degrés
    private double altitude;                // Altitude WGS84 en mètres
    private float speed;                    // Vitesse en m/s
    private float bearing;                  // Cap en degrés
    private String dest;                    // Code eMA destinataire ou vide

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getSysDate() {
        return sysDate;
    }

    public void setSysDate(long sysDate) {
        this.sysDate = sysDate;
    }

    public int getValidGps() {
        return validGps;
    }

    public void setValidGps(int validGps) {
        this.validGps = validGps;
    }

    public long getGpsDate() {
        return gpsDate;
    }

    public void setGpsDate(long gpsDate) {
        this.gpsDate = gpsDate;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public String getDest() {
        return dest;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }

    public Event(int type) {
        this.type = type;
        this.sysDate = (new Date()).getTime();
        // An empty array rather than null, so getData returns a non-null value until setData is
        // called.
        this.data = "".getBytes();
        // The GPS flag starts at 0 alongside zeroed coordinates, and it is serialized as that
        // integer, not as a boolean.
        this.validGps = 0;
        this.gpsDate = (new Date()).getTime();
        this.latitude = 0;
        this.longitude = 0;
        this.altitude = 0;
        this.speed = 0;
        this.bearing = 0;
        this.dest = "";
    }

    public String JSONSerialize() {
        // UTC, with milliseconds after the seconds dot.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // A HashMap gives no fixed key order, so anything reading this JSON must match keys by
        // name.
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("sSerial", Preferences.getLicense());
        jsonMap.put("nType", type);
        jsonMap.put("moLatitude", latitude);
        jsonMap.put("moLongitude", longitude);
        jsonMap.put("nAltitude", altitude);
        jsonMap.put("nVitesse", speed);
        jsonMap.put("nCap", bearing);
        jsonMap.put("bGPSValide", validGps);
        jsonMap.put("sTagID", "");
        // DateFormat.format accepts a Number as epoch milliseconds, so the long is boxed and
        // formatted directly; 1500 ms past a whole UTC minute prints the seconds as 01.500.
        jsonMap.put("dhDateHeureGPS", sdf.format(getGpsDate()));
        jsonMap.put("dhDateHeureEve", sdf.format(getSysDate()));
        jsonMap.put("sFromApp", "NEOCARE");
        jsonMap.put("sMetaData", "");

        // Default Gson settings write compact JSON, with the floats and the double altitude as
        // plain numbers.
        Gson gson = new GsonBuilder().create();
        return gson.toJson(jsonMap);
    }

    public void send() {

    }

}
