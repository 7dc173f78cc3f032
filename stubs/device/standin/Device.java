/*
 * Runs the app from a plain main method under Robolectric's test runner, with a single test method
 * holding the whole session. The stack list stands for the activities the app has started, and
 * each command is followed by settle() and a printout of the top screen.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.melmera.opinionapp.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone: runs the app in Robolectric as a device would. It starts the server
 * stand-in (OpinionServer) and points the app at it through the opinionapp.api setting, gives the
 * device an Android id, launches SplashActivity on empty storage and then starts every activity the
 * app asks for, keeping a back stack (finish and CLEAR_TASK honoured, results handed back). It reads
 * one command a line from standard input and, after each, waits until the app is idle and prints the
 * screen. A permission request waits on screen for allow or deny, as the phone's permission dialog
 * would. Commands: type ID TEXT, click ID-or-shown-text, rate N STARS, menu ID, back, wait SECONDS,
 * allow, deny, location LAT LON, offline, online, boot, quit; lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {

    /**
     * JUnitCore runs the test method under RobolectricTestRunner, which builds the Android
     * environment; the exit code is 0 only if that run passed.
     */
    public static void main(String[] args) {
        // As on a phone: Retrofit and OkHttp then deliver their callbacks on the main looper.
        System.setProperty("java.vm.name", "Dalvik");
        Result result = JUnitCore.runClasses(Device.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
        boolean resumed;
    }

    private final List<Screen> stack = new ArrayList<>();
    private Application app;
    private OpinionServer server;
    private NetworkInfo network;
    private int toastsSeen;
    /** The permission request waiting for allow or deny, and the activity that asked. */
    private ShadowActivity.IntentForResult permissionRequest;
    private Activity permissionAsker;

    @Test
    public void run() throws Exception {
        // Animator duration scale off, as in the phone's developer options: Robolectric would otherwise
        // move the clock through a whole animation (the 5 s and 7 s progress rings) at once.
        ValueAnimator.setDurationScale(0f);
        server = OpinionServer.start(0);
        System.setProperty("opinionapp.api", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // The Android id is the same fixed value on every run, whereas on a phone it differs from
        // device to device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        network = connectivity().getActiveNetworkInfo();
        app.startActivity(new Intent(app, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            try {
                command(line);
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
            settle();
            print();
        }
        server.stop();
    }

    private void command(String line) {
        String[] words = line.split("\\s+", 3);
        String verb = words[0];
        String arg = line.substring(verb.length()).trim();
        if (verb.equals("type") && words.length >= 2) {
            View view = find(words[1]);
            if (!(view instanceof EditText)) {
                throw new IllegalArgumentException("no text field " + words[1]);
            }
            ((EditText) view).setText(words.length > 2 ? words[2] : "");
        } else if (verb.equals("click")) {
            click(arg);
        } else if (verb.equals("rate") && words.length == 3) {
            List<RatingBar> bars = new ArrayList<>();
            collect(content(), RatingBar.class, bars);
            bars.get(Integer.parseInt(words[1]) - 1).setRating(Float.parseFloat(words[2]));
        } else if (verb.equals("menu")) {
            menu(arg);
        } else if (verb.equals("back")) {
            Dialog dialog = dialog();
            if (dialog != null) {
                if (shadowOf(dialog).isCancelable()) {
                    dialog.cancel();
                }
            } else {
                top().onBackPressed();
            }
        } else if (verb.equals("wait")) {
            for (double left = Double.parseDouble(arg); left > 0; left -= 1) {
                // The clock moves in steps of at most one second, with settle() between them. For
                // example, "wait 2.5" idles 1000, 1000 and 500 ms, and the loop then ends at -0.5.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Math.min(left, 1) * 1000)));
                settle();
            }
        } else if ((verb.equals("allow") || verb.equals("deny")) && permissionRequest != null) {
            answerPermissions(verb.equals("allow"));
        } else if (verb.equals("location") && words.length == 3) {
            LocationManager locations = app.getSystemService(LocationManager.class);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(words[1]));
            fix.setLongitude(Double.parseDouble(words[2]));
            fix.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(fix);
        } else if (verb.equals("offline")) {
            shadowOf(connectivity()).setActiveNetworkInfo(null);
        } else if (verb.equals("online")) {
            shadowOf(connectivity()).setActiveNetworkInfo(network);
        } else if (verb.equals("boot")) {
            // Unlike a real reboot, the process and its static state live on. Only the activities
            // are destroyed and Robolectric's dialog record is reset before the broadcast is sent.
            while (!stack.isEmpty()) {
                close(stack.remove(stack.size() - 1));
            }
            ShadowDialog.reset();
            permissionRequest = null;
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        } else {
            throw new IllegalArgumentException("unknown command: " + line);
        }
    }

    /** Grants or refuses what the waiting request asked, and hands the answer to the activity as the phone does. */
    private void answerPermissions(boolean allow) {
        String[] names = permissionRequest.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(app).grantPermissions(names);
        } else {
            shadowOf(app).denyPermissions(names);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        int requestCode = permissionRequest.requestCode;
        Activity asker = permissionAsker;
        permissionRequest = null;
        // The answer goes to the activity through Robolectric's internal result dispatch under the
        // key that requestPermissions uses, not through a system dialog.
        shadowOf(asker).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, answer);
    }

    /** The dialog's list items, or null for a dialog with a message instead of a list. */
    private static CharSequence[] items(AlertDialog dialog) {
        return dialog.getListView() == null ? null : shadowOf(dialog).getItems();
    }

    private void click(String target) {
        Dialog dialog = dialog();
        if (dialog instanceof AlertDialog) {
            CharSequence[] items = items((AlertDialog) dialog);
            for (int i = 0; items != null && i < items.length; i++) {
                if (items[i].toString().equals(target)) {
                    shadowOf((AlertDialog) dialog).clickOnItem(i);
                    return;
                }
            }
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getText().toString().equals(target)) {
                    button.performClick();
                    return;
                }
            }
        }
        View view = find(target);
        if (view == null) {
            throw new IllegalArgumentException("nothing to click: " + target);
        }
        view.performClick();
    }

    private void menu(String name) {
        Activity activity = top();
        int id = name.equals("home") ? android.R.id.home : id(name);
        NavigationView drawer = first(content(), NavigationView.class);
        if (drawer != null && drawer.getMenu().findItem(id) != null) {
            drawer.getMenu().performIdentifierAction(id, 0);
        } else if (!shadowOf(activity).clickMenuItem(id)) {
            throw new IllegalArgumentException("no menu item " + name);
        }
    }

    /** Idles the main looper, starting and closing activities, until no request is under way for a while. */
    private void settle() {
        long quietSince = System.nanoTime();
        int answered = server.log.size();
        // Returns after 250 ms with no change and no server activity, and gives up after 20 s of
        // real time even if requests are still running.
        for (long start = System.nanoTime(); System.nanoTime() - start < 20_000_000_000L; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = pump();
            if (changed || server.busy() || server.log.size() != answered) {
                answered = server.log.size();
                quietSince = System.nanoTime();
            } else if (System.nanoTime() - quietSince > 250_000_000L) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private boolean pump() {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            changed = true;
            Intent intent = started.intent;
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                permissionRequest = started;
                permissionAsker = top();
                continue;
            }
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                // A phone would open another app for such an intent; here it is only printed, and
                // nothing joins the stack.
                System.out.println("started outside the app: " + intent.getAction() + " " + intent.getData());
                continue;
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) {
                    close(stack.remove(stack.size() - 1));
                }
            } else if (!stack.isEmpty() && stack.get(stack.size() - 1).resumed) {
                Screen below = stack.get(stack.size() - 1);
                below.controller.pause().stop();
                below.resumed = false;
            }
            Screen screen = new Screen();
            screen.intent = intent;
            screen.requestCode = started.requestCode;
            try {
                screen.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            screen.resumed = true;
            stack.add(screen);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            Activity activity = screen.controller.get();
            if (activity.isFinishing()) {
                stack.remove(i);
                close(screen);
                changed = true;
                // A result is handed back only to the activity directly below the finished one,
                // and only when that activity was started with a request code of 0 or more.
                if (screen.requestCode >= 0 && i > 0) {
                    shadowOf(stack.get(i - 1).controller.get()).receiveResult(screen.intent,
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
            }
        }
        if (!stack.isEmpty() && !stack.get(stack.size() - 1).resumed) {
            Screen top = stack.get(stack.size() - 1);
            top.controller.restart().resume();
            top.resumed = true;
            changed = true;
        }
        return changed;
    }

    private void close(Screen screen) {
        if (screen.resumed) {
            screen.controller.pause().stop();
        }
        screen.controller.destroy();
    }

    private void print() {
        if (stack.isEmpty()) {
            System.out.println("== (no screen)");
        } else {
            Activity activity = top();
            System.out.println("== " + activity.getClass().getSimpleName());
            List<String> snackbars = new ArrayList<>();
            ViewGroup content = (ViewGroup) content();
            for (int i = 0; i < content.getChildCount(); i++) {
                walk(content.getChildAt(i), "", snackbars);
            }
            Menu options = new PopupMenu(activity, content()).getMenu();
            // The options menu is built afresh with onCreateOptionsMenu alone;
            // onPrepareOptionsMenu is not called, so items that a phone would change there print
            // as they were created.
            activity.onCreateOptionsMenu(options);
            NavigationView drawer = first(content(), NavigationView.class);
            printMenu(options);
            if (drawer != null) {
                System.out.println("drawer:");
                walk(drawer.getHeaderView(0), "  ", snackbars);
                printMenu(drawer.getMenu());
            }
            for (String snackbar : snackbars) {
                System.out.println(snackbar);
            }
        }
        Dialog dialog = dialog();
        if (dialog instanceof AlertDialog) {
            ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
            System.out.println("dialog: " + quoted(shadow.getTitle()) + " " + quoted(shadow.getMessage()));
            CharSequence[] items = items((AlertDialog) dialog);
            for (int i = 0; items != null && i < items.length; i++) {
                System.out.println("  item " + quoted(items[i]));
            }
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    System.out.println("  button " + quoted(button.getText()));
                }
            }
        }
        if (permissionRequest != null) {
            for (String permission : permissionRequest.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) {
                System.out.println("permission: " + permission);
            }
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.flush();
    }

    private void printMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                System.out.println("menu " + name(item.getItemId()) + " " + quoted(item.getTitle()));
            }
        }
    }

    private void walk(View view, String indent, List<String> snackbars) {
        if (view.getVisibility() != View.VISIBLE || isClosedDrawer(view)) {
            return;
        }
        String id = name(view.getId());
        if (id != null && id.startsWith("textinput_")) {
            return;
        }
        if ("snackbar_text".equals(id)) {
            View bar = (View) view.getParent().getParent();
            String color = bar.getBackground() instanceof ColorDrawable
                    ? String.format(" (#%06X)", ((ColorDrawable) bar.getBackground()).getColor() & 0xFFFFFF) : "";
            snackbars.add("snackbar: " + quoted(((TextView) view).getText()) + color);
            return;
        }
        StringBuilder line = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(' ').append(quoted(((TextView) view).getText()));
        } else if (view instanceof EditText && ((EditText) view).getHint() != null) {
            line.append(" hint=").append(quoted(((EditText) view).getHint()));
        }
        if (view instanceof RatingBar) {
            line.append(" rating=").append((int) ((RatingBar) view).getRating()).append('/').append(((RatingBar) view).getNumStars());
        }
        if (view instanceof NumberProgressBar) {
            line.append(" progress=").append(((NumberProgressBar) view).getProgress()).append('/').append(((NumberProgressBar) view).getMax());
        }
        if (view instanceof CompoundButton && ((CompoundButton) view).isChecked()) {
            line.append(" [checked]");
        }
        if (!view.isEnabled()) {
            line.append(" [disabled]");
        }
        CharSequence error = view instanceof TextInputLayout ? ((TextInputLayout) view).getError()
                : view instanceof TextView ? ((TextView) view).getError() : null;
        if (error != null) {
            line.append(" error=").append(quoted(error));
        }
        boolean shown = id != null || line.length() > 0;
        if (shown) {
            System.out.println(indent + (id == null ? "-" : id) + " " + view.getClass().getSimpleName() + line);
        }
        if (view instanceof ViewGroup && !(view instanceof NavigationView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                walk(((ViewGroup) view).getChildAt(i), shown ? indent + "  " : indent, snackbars);
            }
        }
    }

    private static boolean isClosedDrawer(View view) {
        if (!(view.getParent() instanceof DrawerLayout) || !(view.getLayoutParams() instanceof DrawerLayout.LayoutParams)) {
            return false;
        }
        int gravity = ((DrawerLayout.LayoutParams) view.getLayoutParams()).gravity;
        return (gravity & (Gravity.START | Gravity.END | Gravity.LEFT | Gravity.RIGHT)) != 0
                && !((DrawerLayout) view.getParent()).isDrawerOpen(view);
    }

    /** The shown view with that id name, else the shown view with that text. */
    private View find(String target) {
        int id = id(target);
        List<View> views = new ArrayList<>();
        collect(content(), View.class, views);
        NavigationView drawer = first(content(), NavigationView.class);
        if (drawer != null) {
            collect(drawer.getHeaderView(0), View.class, views);
        }
        for (View view : views) {
            if (id != 0 && view.getId() == id) {
                return view;
            }
        }
        for (View view : views) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(target)) {
                return view;
            }
        }
        return null;
    }

    private <T extends View> void collect(View view, Class<T> type, List<? super T> found) {
        if ((view.getVisibility() != View.VISIBLE || isClosedDrawer(view)) && type != NavigationView.class) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup && !(view instanceof NavigationView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private <T extends View> T first(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private int id(String name) {
        Resources resources = app.getResources();
        int id = resources.getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : resources.getIdentifier(name, "id", "android");
    }

    private String name(int id) {
        if (id == View.NO_ID || (id >>> 24) == 0) {
            return null;
        }
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private Activity top() {
        if (stack.isEmpty()) {
            throw new IllegalStateException("no screen");
        }
        return stack.get(stack.size() - 1).controller.get();
    }

    private View content() {
        return top().findViewById(android.R.id.content);
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static String quoted(CharSequence text) {
        return text == null ? "\"\"" : "\"" + text.toString().replace("\n", "\\n") + "\"";
    }
}
