/*
 * Runs a two-step exchange with the WS_OutDoor service through SOAPHelper. send calls GEN_Register
 * with an identifier built from the current UTC time and passed through Encryption.encrypt.
 * handleToken adds the returned token as sJeton to the caller's parameter map and calls the
 * configured function. handleData hands a non-empty result to the caller's Receiver, and
 * handleError reports failures from either step. Each step gets its own SOAPReceiver, whose
 * callbacks run on the Handler created when that step starts.
 */
package com.miverel.wsoutdoor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

public class WSOutDoor {

    private static final String TAG = WSOutDoor.class.getSimpleName();

    public interface Receiver {
        void onDataReceived(String data);
        void onErrorReceived(String error);
    }

    private Context context;
    private String server;
    private String function;
    private HashMap<String, String> params;
    private Receiver receiver;

    public WSOutDoor(Context context, String server, String function, HashMap<String, String> params, Receiver receiver) {
        this.context = context;
        this.server = server;
        this.function = function;
        this.params = params;
        this.receiver = receiver;
    }

    public void send() {
        // 1. Get the registration token
        HashMap<String, String> params = new HashMap<>();
        String identifier = getIdentifier();
        String encryptedIdentifier = Encryption.encrypt(identifier);
        params.put("sIdentifiant", encryptedIdentifier);
        // new Handler() binds to the calling thread's Looper and throws if there is none, so send
        // must run on a Looper thread such as the main thread.
        SOAPReceiver receiver = new SOAPReceiver(new Handler());
        receiver.setReceiver(new SOAPReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 0: // OnSendSOAP
                       break;
                    case 1: // OnReceiveSOAP
                        handleToken(resultData);
                        break;
                    case 2: // OnErrorSOAP
                        handleError(resultData);
                        break;
                }
            }
        });
        SOAPHelper.startService(context, server, "GEN_Register", params, receiver);
    }

    private void handleToken(Bundle resultData) {
        if (resultData != null) {
            String token = resultData.getString("data");
            // An empty or missing token ends the exchange without calling either Receiver method.
            if (!TextUtils.isEmpty(token)) {
                // 2. Send the request
                this.params.put("sJeton", token);
                SOAPReceiver receiver = new SOAPReceiver(new Handler());
                receiver.setReceiver(new SOAPReceiver.Receiver() {
                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {
                        switch (resultCode) {
                            case 0: // OnSendSOAP
                                break;
                            case 1: // OnReceiveSOAP
                                handleData(resultData);
                                break;
                            case 2: // OnErrorSOAP
                                handleError(resultData);
                                break;
                        }
                    }
                });
                SOAPHelper.startService(context, server, function, params, receiver);
            }
        }
    }

    private void handleData(Bundle resultData) {
        if (resultData != null) {
            String data = resultData.getString("data");
            // Empty data also produces no callback at all.
            if (!TextUtils.isEmpty(data)) {
                // 3. Notify success
                if (receiver != null) {
                    receiver.onDataReceived(data);
                }
            }
        }
    }

    private void handleError(Bundle resultData) {
        if (resultData != null) {
            String error = resultData.getString("response");
            // Notify error
            if (receiver != null) {
                receiver.onErrorReceived(error);
            }
        }
    }

    private String getIdentifier() {
        // We start by calculating the numerical identifier
        // The minutes are UTC's too: a zone such as UTC+05:30 shifts them.
        SimpleDateFormat minutes = new SimpleDateFormat("mm");
        minutes.setTimeZone(TimeZone.getTimeZone("UTC"));
        int nIdentifiant = Integer.parseInt(minutes.format(System.currentTimeMillis()));

        // The string identifier is the welcome text, the UTC date and hour, then the minutes rounded down to ten
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd - HH");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Division binds before concatenation, so at 14:37 UTC the text ends with "- 14" followed
        // by "30": 37 / 10 is 3, then a literal 0 is appended.
        return "Bienvenue chez EXEMPLECORP le " + sdf.format(System.currentTimeMillis()) + nIdentifiant / 10 + "0";
    }
}
