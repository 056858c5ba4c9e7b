/*
 * Holds the logged-in session in static fields and mirrors it to the default SharedPreferences so
 * it can be rebuilt on a later start. setLoggedInSession writes both memory and disk.
 * tryToRestoreLastSession reads the disk back into memory. isValidSession and getToken read only
 * memory, so a login or a restore must run first before a token is returned. Expiry is checked
 * against the local clock, corrected by the offset between server and device time taken at login.
 * Token checks and re-login run on worker threads while the calling thread polls a volatile flag
 * every 100 ms.
 */
package com.beldelia.app.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.Date;

public class Session {

    /**
     * Null until a login or restore runs. After tryToRestoreLastSession it is always an object,
     * even if nothing was stored.
     */
    private static BeldeLiaRest.LogInResult loggedInSession = null;
    /**
     * Server time minus device time in milliseconds, taken when the session was set; 0 when there
     * is no valid session.
     */
    private static long diffTickWithServer = 0;

    public static final String LAST_LOGGED_USERNAME = "LAST_LOGGED_USERNAME";
    public static final String LAST_LOGGED_PASSWORD = "LAST_LOGGED_PASSWORD";

    private static final String TOKEN = "token";
    private static final String START_TIME = "start_time";
    private static final String VALID_TILL = "valid_till";
    private static final String DIFF_TICK = "diffTick";


    // Save session to disk so that it can be restored
    public static void setLoggedInSession(Context context, BeldeLiaRest.LogInResult loggedInSession) {
        Session.loggedInSession = loggedInSession;
        diffTickWithServer = 0;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        if (loggedInSession != null && loggedInSession.errorCode.equals(BeldeLiaRest.STATUS_CODE_OK)) {
            // For example, a server startTime of 10,000 ms and a device time of 9,000 ms gives an
            // offset of 1,000.
            diffTickWithServer = loggedInSession.startTime.getTime() - new Date().getTime();
            editor.putString(TOKEN, loggedInSession.token);
            editor.putLong(START_TIME, loggedInSession.startTime.getTime());
            editor.putLong(VALID_TILL, loggedInSession.validTill.getTime());
            editor.putLong(DIFF_TICK, diffTickWithServer);
        }
        else {
            diffTickWithServer = 0;
            editor.putString(TOKEN, "");
            // An empty token and Long.MIN_VALUE dates make a restored copy of this state fail the
            // validity check.
            editor.putLong(START_TIME, Long.MIN_VALUE);
            editor.putLong(VALID_TILL, Long.MIN_VALUE);
            editor.putLong(DIFF_TICK, 0);
        }

        // commit writes synchronously, so the data is on disk before this method returns.
        editor.commit();
    }


    // Restore session if one exists
    public static void tryToRestoreLastSession(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // With no stored data, the defaults give an empty token and Long.MIN_VALUE dates, which
        // isValidSession rejects.
        loggedInSession = new BeldeLiaRest.LogInResult();
        loggedInSession.token = sharedPref.getString(TOKEN, "");
        loggedInSession.startTime = new Date(sharedPref.getLong(START_TIME, Long.MIN_VALUE));
        loggedInSession.validTill = new Date(sharedPref.getLong(VALID_TILL, Long.MIN_VALUE));

        diffTickWithServer = sharedPref.getLong(DIFF_TICK, 0);
    }


    // Check if session is valid
    private static volatile boolean _testedToken = false;
    private static volatile boolean _testedTokenResult = false;
    public static boolean isValidSession(boolean testOnServerIfNeed) {
        // Example: with validTill 100,000 and an offset of 1,000, the session is valid while
        // device time is at most 99,000.
        boolean validOnClient = loggedInSession != null && loggedInSession.token != null
                && loggedInSession.token.length() > 0
                && loggedInSession.validTill.getTime() - diffTickWithServer >= new Date().getTime();

        boolean validOnServer = true;
        if (validOnClient && testOnServerIfNeed) {
            // Reset before the worker starts so the wait loop cannot return early with an older
            // result.
            _testedToken = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any exception from the server check counts as an invalid token.
                        _testedTokenResult = new BeldeLiaRest().checkToken(loggedInSession.token);
                    }
                    catch (Exception e) {
                        _testedTokenResult = false;
                    }
                    _testedToken = true;
                }
            }).start();

            // wait till we finish checking token
            while (!_testedToken) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            validOnServer = _testedTokenResult;
        }

        return validOnClient && validOnServer;
    }




    // Try to reconnect to server with last login/pass USED before
    private static volatile boolean _logon_wait = false;
    public static boolean tryToReconnectWithPreviousAccount(final Context context) {
        // With no connection, the method returns false at once and leaves the stored session
        // untouched.
        if (!NetworkHelper.isInternetConnectionActive(context))
            return false; // no connection
        else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            final String username = sharedPref.getString(LAST_LOGGED_USERNAME, "");
            final String password = sharedPref.getString(LAST_LOGGED_PASSWORD, "");

            // An empty stored username means there is no previous account to log in with, so the
            // method falls through and returns false.
            if (username.length() > 0) {
                // start logon
                _logon_wait = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TelephonyManager telephonyManager =
                                    ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                            // The device ID and subscriber ID from TelephonyManager are sent along
                            // with the stored username and password.
                            BeldeLiaRest.LogInResult ret = new BeldeLiaRest().logIn(
                                    telephonyManager.getDeviceId(),
                                    telephonyManager.getSubscriberId(),
                                    username,
                                    password
                            );
                            // Stores the result whether or not login succeeded. If logIn throws,
                            // finally still clears the flag, and the earlier session stays in
                            // memory.
                            Session.setLoggedInSession(context, ret);
                        } finally {
                            _logon_wait = false;
                        }
                    }
                }).start();

                // wait till done
                while (_logon_wait) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Reads the errorCode of whatever session is in memory after the worker finishes.
                return Session.loggedInSession.errorCode.equals(BeldeLiaRest.STATUS_CODE_OK);
            }
        }

        return false;
    }


    // Clean session related data on disk
    public static void clearSessionByLogOff(Context context) {
        // Clears the in-memory session and the stored token, start time, expiry and offset before
        // the saved credentials are removed.
        setLoggedInSession(context, null);

        // clear last logged user info also as a logoff
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(LAST_LOGGED_USERNAME, "");
        editor.putString(LAST_LOGGED_PASSWORD, "");
        editor.commit();
    }


    // return current token
    public static String getToken() {
        // Checks only on the client, with no network call, and returns an empty string when the
        // session is missing or expired.
        return isValidSession(false) ? loggedInSession.token : "";
    }

}
