/*
 * Two network checks. One probes a server by sending a POST to its login/ path on a worker thread
 * while the caller polls a static flag. The other asks ConnectivityManager whether an active
 * network is connected. The probe's two volatile flags are static, so every call to
 * canConnectToHost shares them.
 */
package com.beldelia.app.rest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkHelper {

    private static volatile boolean _testedHost = false;
    private static volatile boolean _testedHostResult = false;

    /** Check if host could be found on network. */
    public static boolean canConnectToHost(String url) {
        // return false immediately if url is invalid
        if (url == null || url.length() < 3) return false;

        // fix the URL if we need to
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "https://" + url;
        if (!url.endsWith("/"))
            url = url + "/";

        final String _url = url;
        // Cleared before the thread starts so that the wait loop below blocks until this probe
        // sets it again.
        _testedHost = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL u = new URL(_url + "login/");
                    HttpURLConnection huc = (HttpURLConnection) u.openConnection();

                    huc.setRequestMethod("POST");
                    huc.setDoOutput(true);
                    huc.connect();

                    huc.getOutputStream();

                    int code = huc.getResponseCode();
                    huc.disconnect();

                    // Only status 200 counts as reachable; any other code, or any exception such
                    // as a bad URL or unknown host, gives false.
                    _testedHostResult = code == 200;
                }
                catch (Exception e) {
                    _testedHostResult = false;
                }
                // Set after the result is written, so a caller that sees true on this volatile
                // flag also sees that result.
                _testedHost = true;
            }
        }).start();

        // wait till we finish checking host
        while (!_testedHost) {
            try {
                // Polls every 100 ms. An interrupt is only printed and the loop goes on, so the
                // caller stays blocked until the worker finishes.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return _testedHostResult;
    }




    /** Check if internet connection exists. */
    public static boolean isInternetConnectionActive(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, and that case counts
        // as no connection.
        return networkInfo != null && networkInfo.isConnected();
    }

}
