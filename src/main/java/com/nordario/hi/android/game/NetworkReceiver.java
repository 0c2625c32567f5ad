/*
 * Tracks whether Wi-Fi and mobile data are connected and passes that to the view's game thread. It
 * reads the state once when built and again on each broadcast, then asks the view to re-check and
 * start the connection.
 */
package com.nordario.hi.android.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReceiver extends BroadcastReceiver {

    final GameView view;

    private boolean wifiConnected = false;

    private boolean mobileConnected = false;

    public NetworkReceiver(GameView view, Context context) {
        super();
        this.view = view;
        updateNetworkState(context);
    }

    private void updateNetworkState(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        wifiConnected = wifiInfo != null && wifiInfo.isConnected();
        mobileConnected = mobileInfo != null && mobileInfo.isConnected();
        // Connecting is enabled when either network is up and disabled when both are down.
        view.gameApp.setConnectEnabled(wifiConnected || mobileConnected);
    }

    public boolean isMobileConnected() {
        return mobileConnected;
    }

    public boolean isWifiConnected() {
        return wifiConnected;
    }

    public boolean isConnected() {
        return wifiConnected || mobileConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        updateNetworkState(context);
        // The flags are refreshed first, since checkNetworkAndStart reads them.
        view.checkNetworkAndStart();
    }

}
