/*
 * Checks whether the device has a connected network and shows a blocking no-connection dialog.
 * Screens call isConnected before a request and show the dialog when it returns false, optionally
 * closing themselves once OK is pressed.
 */
package com.melmera.opinionapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melmera.opinionapp.R;

public class NetworkUtils {

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, so null counts as
        // offline, the same as a network that is present but not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * With finishActivity the dialog's OK closes the screen as well.
     */
    public static void showNoConnectionDialog(final Activity activity, final boolean finishActivity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.no_internet_connection)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishActivity) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }
}
