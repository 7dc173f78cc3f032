/*
 * Robolectric tests that drive the app's session screens (the start screen, login, register,
 * password recovery, home and the boot broadcast) through helpers inherited from AppTest, against
 * the test server held in `server`. Each test sets up stored data, server state or connectivity,
 * opens a screen, and fills and taps its views. It then checks which activity the app asked for
 * next, what AppStorage holds, the snackbar text and colour, and whether any API call was made.
 * Tests that open SplashActivity with a stored user call settle() before reading results, because
 * the screen's outcome (next activity, toast, dialog) is only checked after that call.
 */
package com.melmera.opinionapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.melmera.opinionapp.about.SobreActivity;
import com.melmera.opinionapp.entity.PushNotification;
import com.melmera.opinionapp.login.LoginActivity;
import com.melmera.opinionapp.profile.ProfileActivity;
import com.melmera.opinionapp.rating.RatingActivity;
import com.melmera.opinionapp.register.PasswordRecoverActivity;
import com.melmera.opinionapp.register.RegisterActivity;
import com.melmera.opinionapp.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Start, log in, register, recover password, home, start on boot, log out. */
public class SessionTest extends AppTest {

    /**
     * Types both fields and taps the button even when they are blank, so the validation tests can
     * reach the snackbar; the activity is returned for reading it.
     */
    private LoginActivity login(String username, String password) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.textViewUsername, username);
        type(login, R.id.textViewPassword, password);
        click(login, R.id.btnLogin);
        return login;
    }

    /**
     * The confirmation is typed on its own so a test can make it differ from the password; the
     * activity is returned so its snackbar can be read.
     */
    private RegisterActivity register(String name, String email, String password, String confirmation) {
        RegisterActivity register = open(RegisterActivity.class);
        type(register, R.id.editTextName, name);
        type(register, R.id.editTextEmail, email);
        type(register, R.id.editTextPassword, password);
        type(register, R.id.editTextConfirmPassword, confirmation);
        click(register, R.id.btnRegister);
        return register;
    }

    /** What logoutAndClearSession leaves: no user, token, ads, questions or surveys; the institution stays. */
    private void assertSessionAndCachesCleared() {
        assertNull(AppStorage.getUser(app));
        assertNull(AppStorage.getAccessToken(app));
        assertNull(AppStorage.getAds(app));
        assertNull(AppStorage.getFeedbackQuestions(app));
        assertNull(AppStorage.getSurveys(app));
        assertEquals("Centro de Atendimento Exemplo", AppStorage.getInstitutional(app).getTitle());
    }

    @Test
    public void startOnEmptyDeviceOpensLogin() {
        // No settle() before next(): with empty storage the login screen is expected to be
        // requested already by the time open returns.
        open(SplashActivity.class);
        assertEquals(LoginActivity.class.getName(), next());
    }

    @Test
    public void startWithStoredUserStoresInitialDataAndOpensMain() {
        AppStorage.saveUser(app, serverUser(TOTEM));
        // These two extras become the PushNotification that the test finds under "notification" in
        // the intent for MainActivity, with entityType "survey" carried over.
        Intent push = new Intent(app, SplashActivity.class).putExtra("entityId", "5").putExtra("entityType", "survey");
        // The controller is kept, instead of using open(), so the test can later pause, stop and
        // destroy the start screen and check that the wake lock is released.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, push).setup();
        settle();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("survey", ((PushNotification) main.getSerializableExtra("notification")).getEntityType());
        // The closed start screen gives back the wake lock and the keyguard it took.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        splash.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(
                app.getSystemService(KeyguardManager.class).newKeyguardLock("test"))).isEnabled());
        // After the start screen's load, storage holds what the server returned: 3 ads, 3 feedback
        // questions, the institution's title, the latest survey's question and 2 surveys.
        assertEquals(3, AppStorage.getAds(app).size());
        assertEquals(3, AppStorage.getFeedbackQuestions(app).size());
        assertEquals("Centro de Atendimento Exemplo", AppStorage.getInstitutional(app).getTitle());
        assertEquals("Como você soube de nós?", AppStorage.getLastSurvey(app).getQuestion());
        assertEquals(2, AppStorage.getSurveys(app).size());
    }

    @Test
    public void refusedTokenClearsSessionAndCachesAndOpensLogin() {
        signIn();
        // The token is stored only after signIn(), so the start screen reaches the server with a
        // session that the server refuses.
        storeExpiredToken();
        open(SplashActivity.class);
        settle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Masking keeps only the CLEAR_TASK bit, so the check passes whatever other flags the
        // intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertSessionAndCachesCleared();
    }

    @Test
    public void unreachableServerShowsErrorAndOpensLogin() {
        AppStorage.saveUser(app, serverUser(TOTEM));
        // With the server stopped, requests fail at the connection; this differs from offline()
        // below, where no request is made at all.
        server.stop();
        open(SplashActivity.class);
        settle();
        assertEquals(app.getString(R.string.rest_msg_error_call_service), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), next());
    }

    @Test
    public void offlineStartShowsDialogAndAsksNothing() {
        AppStorage.saveUser(app, serverUser(TOTEM));
        offline();
        open(SplashActivity.class);
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.no_internet_connection), shadowOf(dialog).getMessage().toString());
        // next() giving null means no activity was started, so the offline dialog stays as the
        // only outcome.
        assertNull(next());
        assertTrue(apiCalls().isEmpty());
    }

    @Test
    public void loginChecksBlankUsernameThenPasswordWithoutRequest() {
        // With both fields blank only the username message appears; the password message shows
        // only once a username is filled in, so the username is checked first.
        LoginActivity login = login("", "");
        assertEquals(app.getString(R.string.login_msg_empty_username), snackbarText(login));
        assertEquals(ContextCompat.getColor(app, R.color.redStrong), snackbarColor(login));
        type(login, R.id.textViewUsername, TOTEM);
        click(login, R.id.btnLogin);
        assertEquals(app.getString(R.string.login_msg_empty_password), snackbarText(login));
        // Both failures are caught before any request is sent.
        assertTrue(apiCalls().isEmpty());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndGivesFormBack() {
        LoginActivity login = login(TOTEM, "wrong");
        // The snackbar shows the server's own error text as received, not a string resource.
        assertEquals("Usuário ou senha inválidos.", snackbarText(login));
        // The login button must be visible again after the refused request, so the user can try
        // once more.
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
        assertNull(AppStorage.getUser(app));
    }

    @Test
    public void loginStoresUserAndTokenAndRestartsAtSplash() {
        login(TOTEM, TOTEM_PASSWORD);
        // A successful login does not open the home directly; it asks for SplashActivity, which
        // loads the data and then opens MainActivity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(TOTEM, AppStorage.getUser(app).getUsername());
        assertEquals(server.user(TOTEM).get("token").getAsString(), AppStorage.getAccessToken(app));
        // Opening the start screen with the very intent the login asked for follows the path the
        // app itself would take.
        open(SplashActivity.class, intent);
        settle();
        assertEquals(MainActivity.class.getName(), next());
    }

    @Test
    public void registerChecksItsSixRulesInOrder() {
        // Each row fills one more field than the one before it, so each row fails the next rule.
        // For example, "ana" passes the empty check but fails the email format, and "abc" against
        // "abd" fails only the match.
        String[][] forms = {
                {"", "", "", "", app.getString(R.string.register_msg_empty_name)},
                {"Ana", "", "", "", app.getString(R.string.register_msg_empty_email)},
                {"Ana", "ana", "", "", app.getString(R.string.register_msg_invalid_email)},
                {"Ana", "ana@exemplo.com", "", "", app.getString(R.string.register_msg_empty_password)},
                {"Ana", "ana@exemplo.com", "abc", "", app.getString(R.string.register_msg_empty_confirm_password)},
                {"Ana", "ana@exemplo.com", "abc", "abd", app.getString(R.string.register_msg_password_not_match)},
        };
        for (String[] form : forms) {
            // Every row gets a fresh RegisterActivity, so no text typed for one row carries into
            // the next.
            RegisterActivity register = register(form[0], form[1], form[2], form[3]);
            assertEquals(form[4], snackbarText(register));
        }
        // None of the six failed forms reached the server.
        assertTrue(apiCalls().isEmpty());
    }

    @Test
    public void registerCreatesSignedInUserAndOpensMain() {
        register("Ana", "ana@exemplo.com", "segredo", "segredo");
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // A new task's root: login and register are not left behind it.
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(newTask, home.getFlags() & newTask);
        // The server holds the SHA-256 of "segredo" for the new account, not the typed text.
        assertEquals(AppUtils.sha256("segredo"), server.user("ana@exemplo.com").get("password").getAsString());
        // A newly registered account gets the ROLE_USER profile.
        assertEquals("ROLE_USER", AppStorage.getUser(app).getProfile().getSlug());
        // Nothing was loaded yet: the home goes through the start screen's load, which opens it again.
        assertTrue(open(MainActivity.class).isFinishing());
        assertEquals(SplashActivity.class.getName(), next());
        open(SplashActivity.class);
        settle();
        assertEquals(MainActivity.class.getName(), next());
        MainActivity main = open(MainActivity.class);
        assertFalse(main.isFinishing());
        assertEquals("Ana", text(main, R.id.textViewName));
    }

    @Test
    public void registerWithTakenEmailShowsServerMessage() {
        // TOTEM is also the email of an existing account, so registering with it collides on the
        // server.
        RegisterActivity register = register("Outro", TOTEM, "x", "x");
        assertEquals("Este e-mail já está cadastrado.", snackbarText(register));
        // After the refusal no activity is started; the form stays open.
        assertNull(next());
    }

    @Test
    public void recoverMarksBlankThenInvalidEmailWithoutRequest() {
        PasswordRecoverActivity recover = open(PasswordRecoverActivity.class);
        TextInputLayout field = recover.findViewById(R.id.textInputLayoutEmail);
        // On this screen the send button has the id btnRegister; tapping it with the field blank
        // sets a field error and shows a snackbar.
        click(recover, R.id.btnRegister);
        assertEquals(app.getString(R.string.msg_error_required_field), field.getError().toString());
        assertEquals(app.getString(R.string.msg_empty_fields), snackbarText(recover));
        type(recover, R.id.editTextEmail, "totem");
        click(recover, R.id.btnRegister);
        // "totem" has no @ part, so the field error changes to the invalid-email message and still
        // no request is sent.
        assertEquals(app.getString(R.string.msg_erro_email_invalido), field.getError().toString());
        assertTrue(apiCalls().isEmpty());
    }

    @Test
    public void recoverKnownEmailShowsGreenMessageAndClosesAfterDelay() {
        PasswordRecoverActivity recover = open(PasswordRecoverActivity.class);
        type(recover, R.id.editTextEmail, TOTEM);
        click(recover, R.id.btnRegister);
        assertEquals("Enviamos as instruções para o seu e-mail.", snackbarText(recover));
        assertEquals(ContextCompat.getColor(app, R.color.greenStrong), snackbarColor(recover));
        // The server records the email of each reset request; the first one must be the email
        // typed here.
        assertEquals(TOTEM, server.resetRequests.get(0));
        // At 3000 ms the screen is still open and by 3600 ms it is finishing, so its close delay
        // lies between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(recover.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(recover.isFinishing());
    }

    @Test
    public void recoverUnknownEmailShowsRedMessage() {
        PasswordRecoverActivity recover = open(PasswordRecoverActivity.class);
        type(recover, R.id.editTextEmail, "ninguem@exemplo.com");
        click(recover, R.id.btnRegister);
        assertEquals("E-mail não encontrado.", snackbarText(recover));
        assertEquals(ContextCompat.getColor(app, R.color.redStrong), snackbarColor(recover));
    }

    @Test
    public void homeOpensRatingAboutProfileAndLogsOutClearingCaches() {
        signIn();
        // The controller is kept so the home can be stopped while the profile is edited and then
        // restarted.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        assertEquals("Totem Recepção", text(main, R.id.textViewName));
        home.pause().stop();
        ProfileActivity profile = open(ProfileActivity.class);
        type(profile, R.id.editTextName, "Totem da Entrada");
        type(profile, R.id.editTextEstado, "SP");
        type(profile, R.id.editTextCidade, "São Paulo");
        click(profile, R.id.btnUpdate);
        // The new name appears after restart and resume, so the home reloads the name when it
        // returns to the front, not only when it is created.
        home.restart().resume();
        assertEquals("Totem da Entrada", text(main, R.id.textViewName));
        // Each button's target is read with next() straight after the tap, so every check sees
        // only that tap's activity.
        click(main, R.id.btnRating);
        assertEquals(RatingActivity.class.getName(), next());
        click(main, R.id.btnAbout);
        assertEquals(SobreActivity.class.getName(), next());
        click(main, R.id.btnProfile);
        assertEquals(ProfileActivity.class.getName(), next());
        click(main, R.id.btnLogout);
        assertEquals(LoginActivity.class.getName(), next());
        // Logging out finishes the home as well as opening the login screen.
        assertTrue(main.isFinishing());
        assertSessionAndCachesCleared();
    }

    @Test
    public void bootStartsSplashOnlyOnceATotemHasLoggedIn() {
        register("Ana", "ana@exemplo.com", "segredo", "segredo");
        login("ana@exemplo.com", "segredo");
        // Clears the activities started by register and login, so the null below can only come
        // from the boot broadcast.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        // With an ROLE_USER account stored last, the boot broadcast starts nothing.
        assertNull(next());
        // Logging in as the totem replaces the stored user; after that the same broadcast starts
        // the start screen.
        login(TOTEM, TOTEM_PASSWORD);
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        assertEquals(SplashActivity.class.getName(), next());
    }
}
