/*
 * Relays results posted through the ResultReceiver to a replaceable callback, which runs on the
 * thread of the Handler given to the constructor.
 */
package com.miverel.wsoutdoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries SOAPHelper's results back to the thread of the given Handler.
 */
public class SOAPReceiver extends ResultReceiver {

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private Receiver receiver;

    public SOAPReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive before a receiver is set, or after it is set to null, are dropped.
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }
}
