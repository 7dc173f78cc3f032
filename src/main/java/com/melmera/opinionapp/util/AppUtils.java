/*
 * Static helpers that hold no state between calls. They check text, hash strings, show toasts and
 * coloured snackbars, read device data and start dialler or map intents. They also write answer
 * lists and survey maps to the Firebase Realtime Database under a new pushed key on each call. The
 * three public snackbar variants all go through one private builder, which colours the bar,
 * whitens the text and can resize it. The location permission request uses request code 1, so the
 * screen that handles the result must check for that same code.
 */
package com.melmera.opinionapp.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Patterns;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.FirebaseDatabase;
import com.melmera.opinionapp.R;
import com.melmera.opinionapp.entity.Feedback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

/**
 * Static helpers shared by the screens: text checks, hashing, messages, device data and the copies
 * of answers kept in the Firebase Realtime Database.
 */
public class AppUtils {

    /**
     * Null, empty and whitespace-only text all count as blank, because trim strips characters up
     * to U+0020; so " " is blank here.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Null is rejected before the Android e-mail pattern is run on the text; a bare word such as
     * "totem", with no @ and domain, fails the match.
     */
    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Lowercase hex of the SHA-256 digest of the UTF-8 text.
     */
    public static String sha256(String text) {
        try {
            // Encoding as UTF-8 makes the same text give the same hash on any device charset; a
            // null text throws NullPointerException on getBytes.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes exactly two lowercase hex digits: formatting a negative Byte
                // with %x prints its unsigned value, so -1 gives "ff". A 32-byte digest therefore
                // gives a 64-character string.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this branch only fires on a
            // broken runtime; it is rethrown unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    public static Spanned fromHtml(String html) {
        // Null input becomes an empty Spanned instead of being passed to Html.fromHtml.
        return Html.fromHtml(html == null ? "" : html);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showRedSnackbar(Activity activity, String message) {
        // A textSize of 0 tells showSnackbar to keep the Material default size.
        showSnackbar(activity, message, R.color.redStrong, 0);
    }

    /**
     * textSize in sp, for the large kiosk screens.
     */
    public static void showRedSnackbar(Activity activity, String message, int textSize) {
        showSnackbar(activity, message, R.color.redStrong, textSize);
    }

    public static void showGreenSnackbar(Activity activity, String message) {
        showSnackbar(activity, message, R.color.greenStrong, 0);
    }

    /**
     * color is a colour resource id, which ContextCompat resolves for the activity's theme. The
     * bar is attached to the activity's content root, so the activity must already have its
     * content view set.
     */
    private static void showSnackbar(Activity activity, String message, int color, int textSize) {
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(activity, color));
        // The message view is found by the Material library's snackbar_text id, the same id the
        // tests search for to read the text and colour.
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        text.setTextColor(ContextCompat.getColor(activity, R.color.white));
        // Only positive sizes are applied; setTextSize with one argument takes sp units.
        if (textSize > 0) {
            text.setTextSize(textSize);
        }
        snackbar.show();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void dialPhone(Context context, String phone) {
        // Uri.fromParts keeps the number as given, parentheses and spaces included. ACTION_DIAL
        // only fills in the dialler and places no call.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
    }

    public static boolean hasFineLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request code 1, which SobreActivity.onRequestPermissionsResult receives.
     */
    public static void requestLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    /**
     * The newest last known location of the enabled providers, or null when none has one.
     */
    @SuppressLint("MissingPermission")
    public static Location getCurrentLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // getProviders(true) lists only enabled providers. With none enabled, or with no provider
        // holding a fix, the loop leaves best as null.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // A strictly later fix time wins, so an older fix from another provider never replaces
            // a newer one; on equal times the provider seen first is kept.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public static void openMapsRoute(Context context, double fromLatitude, double fromLongitude,
                                     double toLatitude, double toLongitude) {
        // Double concatenation uses Double.toString, which is not localised, so -23.5 is written
        // "-23.5". The URL reads origin=-23.5,-46.6&destination=lat,lng, as the route test
        // expects.
        Uri uri = Uri.parse("https://www.google.com/maps/dir/?api=1&origin=" + fromLatitude + "," + fromLongitude
                + "&destination=" + toLatitude + "," + toLongitude);
        // The VIEW intent goes to whichever installed app handles the maps URL.
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void uploadFeedback(Context context, List<Feedback> feedbacks) {
        // push() makes a new child key on each call, so repeated sends add entries instead of
        // overwriting. The write runs asynchronously, and this method returns without its outcome.
        FirebaseDatabase.getInstance().getReference("feedbacks").push().setValue(feedbacks);
    }

    public static void uploadSurvey(Context context, Map<String, String> params) {
        // Same pattern under "surveys": each vote's parameter map becomes its own pushed child.
        FirebaseDatabase.getInstance().getReference("surveys").push().setValue(params);
    }
}
