/*
 * Performs SOAP 1.0 calls to the WS_OutDoor service on an IntentService worker thread and reports
 * each outcome through a ResultReceiver. startService packs the host, method name, parameters and
 * receiver into an intent. onHandleIntent rebuilds the request, posts it over HTTPS, and sends
 * code 1 with the response text under "data", or code 2 with an empty bundle on any exception. The
 * static header array carries the incoming SOAP headers of the last successful reply into later
 * requests, and IntentService handles intents one at a time, in order.
 */
package com.miverel.wsoutdoor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;

/**
 * {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SOAPHelper extends IntentService {

    private static final String TAG = SOAPHelper.class.getSimpleName();
    private static final String ACTION_SEND = "com.miverel.esafeme.launcher.action.SEND";
    private static final String EXTRA_SERVER = "com.miverel.esafeme.launcher." + TAG + ".extra.SERVER";
    private static final String EXTRA_FUNCTION = "com.miverel.esafeme.launcher." + TAG + ".extra.FUNCTION";
    private static final String EXTRA_PARAMS = "com.miverel.esafeme.launcher." + TAG + ".extra.PARAMS";
    private static final String EXTRA_RECEIVER = "com.miverel.esafeme.launcher." + TAG + ".extra.RECEIVER";
    private static final String NAMESPACE = "urn:WS_OutDoor";
    private static final String URL = "/WS_OUTDOOR_WEB/awws/WS_OutDoor.awws";

    private static Element[] header;

    public SOAPHelper() {
        super("SOAPHelper");
    }

    public static void startService(Context context, String server, String function, HashMap<String, String> params, SOAPReceiver receiver) {
        Intent intent = new Intent(context, SOAPHelper.class);
        intent.setAction(ACTION_SEND);
        intent.putExtra(EXTRA_SERVER, server);
        intent.putExtra(EXTRA_FUNCTION, function);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        // A HashMap is Serializable, so this uses the Serializable extra that onHandleIntent reads
        // back and casts.
        intent.putExtra(EXTRA_PARAMS, params);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SEND.equals(action)) {
                final String server = intent.getStringExtra(EXTRA_SERVER);
                final String function = intent.getStringExtra(EXTRA_FUNCTION);
                final HashMap<String, String> params = (HashMap<String, String>) intent.getSerializableExtra(EXTRA_PARAMS);
                final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);

                // Each parameter becomes a child property of an element named after the function
                // in the service namespace; HashMap iteration fixes no property order.
                final SoapObject request = new SoapObject(NAMESPACE, function);
                if (params != null) {
                    for (String key : params.keySet()) {
                        request.addProperty(key, params.get(key));
                    }
                }

                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
                soapEnvelope.setOutputSoapObject(request);
                soapEnvelope.dotNet = false;
                if (null != header) {
                    soapEnvelope.headerOut = header;
                }

                Bundle bundle = new Bundle();
                // The server value is inserted between the https scheme and the fixed service
                // path, so it must be a host name, optionally with a port.
                HttpTransportSE httpTransportSE = new HttpTransportSE("https://"+server+URL);
                try {
                    httpTransportSE.call(NAMESPACE + "/" + function, soapEnvelope);
                    // A reply that is not a single primitive fails this cast, and the
                    // ClassCastException lands in the error branch just as a transport failure
                    // does.
                    SoapPrimitive response = (SoapPrimitive) soapEnvelope.getResponse();
                    bundle.putString("data", response.toString());
                    // Headers are kept only after a successful parse, so a failed call leaves the
                    // previous ones in place for the next request.
                    header = soapEnvelope.headerIn;
                    receiver.send(1, bundle);
                } catch (Exception e) {
                    receiver.send(2, bundle);
                }
            }
        }
    }
}
