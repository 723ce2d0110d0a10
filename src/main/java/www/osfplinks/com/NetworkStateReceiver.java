/*
 * Tracks whether the device has an active or connecting network and tells listeners when that
 * changes. Constructing it registers it for connectivity broadcasts and records the current state.
 * Each broadcast recomputes the state, and only a change triggers callbacks. A newly added
 * listener is told the current state at once.
 */
package www.osfplinks.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver {
    private ConnectivityManager connectivityManager;
    private boolean connected;
    private List<ConnectionListener> listeners = new ArrayList<>();
    /**
     * Registration happens against the given context, and the first check only records the state,
     * since no listeners exist yet.
     */
    public NetworkStateReceiver(Context context) {
        this.connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, intentFilter);
        checkConnectionChanged();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with no extras are ignored and do not update the recorded state.
        if(intent == null || intent.getExtras() == null){
            return;
        }

        if(checkConnectionChanged()){
            notifyListeners();
        }
    }

    /**
     * Returns true only on a transition, for example false to true. Repeated broadcasts with an
     * unchanged state notify no one.
     */
    private boolean checkConnectionChanged(){
        boolean previousStatus = connected;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        connected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        return previousStatus != connected;
    }

    private void notifyListeners(){
        for (ConnectionListener l : listeners){
            notifyListener(l);
        }
    }

    /**
     * Null entries in the list are skipped.
     */
    private void notifyListener(ConnectionListener l){
        if(l != null){
            if(connected){
                l.onConnected();
            } else {
                l.onDisconnected();
            }
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice on each change.
     */
    public void addListener(ConnectionListener l){
        listeners.add(l);
        notifyListener(l);
    }

    public void removeListener(ConnectionListener l){
        listeners.remove(l);
    }

    public interface ConnectionListener{
        void onConnected();
        void onDisconnected();
    }

}
