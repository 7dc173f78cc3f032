package com.melmera.opinionapp;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melmera.opinionapp.entity.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.OpinionServer;

/**
 * Runs the app's activities against the server stand-in, started afresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String TOTEM = "totem@opiniao.example";
    protected static final String TOTEM_PASSWORD = "totem123";

    protected final Gson gson = new Gson();
    protected Application app;
    protected OpinionServer server;

    @Before
    public void startServer() throws IOException {
        server = OpinionServer.start(0);
        System.setProperty("opinionapp.api", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Animations off, as Robolectric would otherwise move the clock through the progress rings.
        ValueAnimator.setDurationScale(0f);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until no request is running and the app has been quiet for a moment. */
    protected void settle() {
        long quietSince = System.nanoTime();
        while (System.nanoTime() - quietSince < 60_000_000L) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // A call's thread is named after its URL only once it runs; a dispatcher thread
                // that has just started it is already runnable.
                if (thread.getName().startsWith("OkHttp http") || server.busy()
                        || thread.getName().startsWith("OkHttp") && thread.getState() == Thread.State.RUNNABLE) {
                    quietSince = System.nanoTime();
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The requests the app sent to the server's API, images left out. */
    protected List<String> apiCalls() {
        List<String> calls = new ArrayList<>();
        for (String line : server.log) {
            if (line.contains(" /api/")) {
                calls.add(line);
            }
        }
        return calls;
    }

    protected void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    protected <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The class name of the next activity the app started, or null. */
    protected String next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Stores the seeded totem user with its token, as a login does, and runs the start screen. */
    protected void signIn() {
        AppStorage.saveUser(app, serverUser(TOTEM));
        open(SplashActivity.class);
        settle();
        shadowOf(app).clearNextStartedActivities();
        server.log.clear();
    }

    protected User serverUser(String username) {
        return gson.fromJson(server.user(username), User.class);
    }

    /** Stores the seeded totem user with a token the server does not know. */
    protected void storeExpiredToken() {
        JsonObject expired = server.user(TOTEM).deepCopy();
        expired.addProperty("token", "expired");
        AppStorage.saveUser(app, gson.fromJson(expired, User.class));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The text view of the newest snackbar on screen, or null. */
    protected TextView snackbar(Activity activity) {
        return lastSnackbar(activity.getWindow().getDecorView(), null);
    }

    private TextView lastSnackbar(View view, TextView found) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found = lastSnackbar(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** The background colour of the newest snackbar on screen. */
    protected int snackbarColor(Activity activity) {
        View bar = (View) snackbar(activity).getParent().getParent();
        return ((ColorDrawable) bar.getBackground()).getColor();
    }

    protected String snackbarText(Activity activity) {
        TextView text = snackbar(activity);
        return text == null ? null : text.getText().toString();
    }
}
