/*
 * Forwards a broadcast to one listener without looking at the intent.
 */
package dorrilor.billing.mmandroidbillingplugin.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the billing service's "purchases updated" broadcast and tells its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    /**
     * Set once; a null listener would make every broadcast throw.
     */
    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any intent the receiver is registered for triggers the listener, on the thread the
        // broadcast is delivered on, and nothing from the intent is passed along.
        mListener.receivedBroadcast();
    }
}
