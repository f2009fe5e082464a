/*
 * Forwards connectivity broadcasts to one DownloadCallback, turning each into
 * NetworkUtils.getNetworkType for the context that delivered it.
 */
package com.mitanor.downloadzip.recevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mitanor.downloadzip.listener.DownloadCallback;
import com.mitanor.downloadzip.util.NetworkUtils;

/**
 * Passes each connectivity change to the listener as the current network type.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {
    /**
     * Null until setListener is called, and broadcasts arriving before then are dropped; a later
     * call replaces the listener.
     */
    private DownloadCallback listener;

    public void setListener(DownloadCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && listener != null) {
            listener.onNetworkChanged(NetworkUtils.getNetworkType(context));
        }
    }
}
