/*
 * Reads facts about installed packages from PackageManager and shapes them for display or for
 * sending to the server, beside a dialog and a URL-decoding helper for the server's answers. The
 * two signature methods share getFirstSignature, so a package that isn't found and a package with
 * no signatures both yield "". Each lookup failure is printed and mapped to a fallback value
 * instead of being thrown.
 */
package com.mitanor.downloadzip.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppInfoUtils {
    public static Drawable getAppIcon(Context context) {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Returns this package's versionCode, or 0 when the lookup fails.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The MD5 hex of the package's first signing certificate, or "" when it has none.
     */
    public static String getSign(Context context, String packageName) {
        Signature signature = getFirstSignature(context, packageName);
        if (signature == null) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(signature.toByteArray())) {
                // MD5 gives 16 bytes and %02x prints each as two lowercase hex digits, a negative
                // byte such as -1 as "ff", so the result is 32 characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The package's first signing certificate as chars, or "" when it has none.
     */
    public static String getSignature(Context context, String packageName) {
        Signature signature = getFirstSignature(context, packageName);
        return signature == null ? "" : signature.toCharsString();
    }

    /**
     * Shows the server's refusal in a dialog that can't be cancelled; its one button finishes the
     * activity.
     */
    public static void handleError(final Activity activity, String message) {
        // With setCancelable(false) the button is the only way to dismiss it, so the user can't
        // stay on the activity past this dialog.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> activity.finish())
                .show();
    }

    public static String decodeUrl(String url) {
        try {
            // Reverses URLEncoder form encoding, so "a%2Fb+c" becomes "a/b c"; on an encoding
            // error the input comes back unchanged.
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    private static Signature getFirstSignature(Context context, String packageName) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            // Null and empty arrays both become null, so callers test just one case.
            return signatures == null || signatures.length == 0 ? null : signatures[0];
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
