/*
 * Robolectric tests of the about, settings, contact, profile and change password screens, run
 * against the local server that AppTest starts. Most tests first call signIn, which stores the
 * seeded totem user and runs the start screen so the institution's data is in storage. Each test
 * then opens a screen, types into fields and clicks; click calls settle, which waits until
 * requests finish. Assertions read started intents through next(), the server's recorded contacts
 * and users, toasts, snackbar text and colour, and TextInputLayout errors. apiCalls().isEmpty()
 * checks that input which fails validation never reaches the server.
 */
package com.melmera.opinionapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.melmera.opinionapp.about.SobreActivity;
import com.melmera.opinionapp.contact.ContactActivity;
import com.melmera.opinionapp.login.LoginActivity;
import com.melmera.opinionapp.profile.ChangePasswordActivity;
import com.melmera.opinionapp.profile.ProfileActivity;
import com.melmera.opinionapp.settings.SettingsActivity;
import com.melmera.opinionapp.util.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** About, settings, contact, profile and change password. */
public class AccountTest extends AppTest {

    /**
     * Reads the error a TextInputLayout shows, or null when it has none, so assertNull can confirm
     * that a field passed validation.
     */
    private static String error(android.app.Activity activity, int layoutId) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void aboutShowsInstitutionAndUserAndOpensSettingsAndContact() {
        // The institution's name, texts, address and phone asserted below come from the data
        // signIn loaded from the server.
        signIn();
        SobreActivity about = open(SobreActivity.class);
        assertEquals("Centro de Atendimento Exemplo", about.getSupportActionBar().getTitle().toString());
        assertEquals("Sua opinião nos ajuda a melhorar o atendimento.", text(about, R.id.textViewAbout));
        assertEquals("Av. Paulista, 1000\nSão Paulo/SP", text(about, R.id.textViewAddress));
        assertEquals("(11) 4000-1234", text(about, R.id.textViewContact));
        NavigationView drawer = about.findViewById(R.id.nav_view);
        View header = drawer.getHeaderView(0);
        assertEquals("Totem Recepção", ((TextView) header.findViewById(R.id.textViewName)).getText().toString());
        assertEquals(TOTEM, ((TextView) header.findViewById(R.id.textViewEmail)).getText().toString());
        assertEquals("Totem", ((TextView) header.findViewById(R.id.textViewCargo)).getText().toString());
        // The drawer hides the logout entry for this signed-in totem account.
        assertFalse(drawer.getMenu().findItem(R.id.nav_logout).isVisible());
        // performIdentifierAction runs a menu item's handler as a tap would. next() then pops the
        // started intent, so each step checks only the start it caused.
        drawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingsActivity.class.getName(), next());
        drawer.getMenu().performIdentifierAction(R.id.nav_fale_conosco, 0);
        assertEquals(ContactActivity.class.getName(), next());
        click(about, R.id.fabQuote);
        assertEquals(ContactActivity.class.getName(), next());
        // Opening the about screen is expected to register two dynamic launcher shortcuts.
        assertEquals(2, app.getSystemService(ShortcutManager.class).getDynamicShortcuts().size());
    }

    @Test
    public void addressCardAsksForLocationThenRoutesFromThereToTheInstitution() {
        signIn();
        SobreActivity about = open(SobreActivity.class);
        // First tap, without the location permission: the screen must request
        // ACCESS_FINE_LOCATION. Anything started is then cleared, so the intent read later is the
        // route.
        click(about, R.id.cardViewAddress);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(about).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).clearNextStartedActivities();

        // With the permission granted, GPS enabled and a fix at -23.5,-46.6 stamped with the
        // current time, the second tap finds that fix as the newest last known location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-23.5);
        here.setLongitude(-46.6);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        click(about, R.id.cardViewAddress);
        Intent route = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The destination is the institution's position from the server's seed data. The assertion
        // message is the full URL, so a failed match shows what was built.
        assertTrue(route.getDataString(), route.getDataString().contains("origin=-23.5,-46.6&destination=-23.5614,-46.6559"));
    }

    @Test
    public void headerTapDialsTheContactWhenNoUserIsStored() {
        signIn();
        // With no stored user, tapping the drawer header must dial the institution's phone number
        // instead.
        AppStorage.saveUser(app, null);
        SobreActivity about = open(SobreActivity.class);
        ((NavigationView) about.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // getSchemeSpecificPart decodes the tel URI back to the number as written, with
        // parentheses and spaces.
        assertEquals("(11) 4000-1234", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void settingsShowDefaultsAndKeepEachToggle() {
        // Opened without signIn, so these are the defaults: auto ads off, audio and vibrate on.
        SettingsActivity settings = open(SettingsActivity.class);
        Switch autoAds = settings.findViewById(R.id.switchButtonAutoAds);
        assertFalse(autoAds.isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.switchButtonAudio)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.switchButtonVibrate)).isChecked());
        autoAds.performClick();
        assertTrue(AppStorage.getNotificationConfig(app).getAutoAds());
        // Flipping audio after auto ads must leave auto ads saved, so each switch writes only its
        // own field.
        settings.findViewById(R.id.switchButtonAudio).performClick();
        assertFalse(AppStorage.getNotificationConfig(app).getNotificacaoAudio());
        assertTrue(AppStorage.getNotificationConfig(app).getAutoAds());

        // A fresh screen reads the saved config back, so both changes show and vibrate keeps its
        // default.
        settings = open(SettingsActivity.class);
        assertTrue(((Switch) settings.findViewById(R.id.switchButtonAutoAds)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.switchButtonAudio)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.switchButtonVibrate)).isChecked());
    }

    @Test
    public void contactPrefillsTheUserAndTakesTheSubjectFromTheDialog() {
        signIn();
        ContactActivity contact = open(ContactActivity.class);
        // The form is pre-filled from the stored user's name, phone and e-mail.
        assertEquals("Totem Recepção", text(contact, R.id.editTextName));
        assertEquals("(11) 4000-1234", text(contact, R.id.editTextTelefone));
        assertEquals(TOTEM, text(contact, R.id.editTextEmail));
        click(contact, R.id.editTextTipoAssunto);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The subject dialog lists the tipo_contato_array strings, and picking index 2 must copy
        // that item's text into the field.
        assertArrayEquals(app.getResources().getStringArray(R.array.tipo_contato_array), shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(2);
        assertEquals("Elogio", text(contact, R.id.editTextTipoAssunto));
    }

    @Test
    public void contactMarksEveryBadFieldAtOnceAndListsThem() {
        signIn();
        ContactActivity contact = open(ContactActivity.class);
        // Name is only a space, phone is empty, e-mail is "totem" and no subject is chosen. All
        // four must be flagged in one pass, not stop at the first.
        type(contact, R.id.editTextName, " ");
        type(contact, R.id.editTextTelefone, "");
        type(contact, R.id.editTextEmail, "totem");
        click(contact, R.id.btnSendQuote);
        // The snackbar joins the bad fields under msg_empty_fields, one "- " line each, in the
        // order Canal, Nome, E-mail válido, Telefone.
        assertEquals(app.getString(R.string.msg_empty_fields) + ":\n- Canal\n- Nome\n- E-mail válido\n- Telefone",
                snackbarText(contact));
        // The subject field carries its error on the EditText itself, while name, e-mail and phone
        // carry theirs on the surrounding TextInputLayout.
        assertNotNull(((EditText) contact.findViewById(R.id.editTextTipoAssunto)).getError());
        assertEquals(app.getString(R.string.msg_error_required_field), error(contact, R.id.textInputLayoutName));
        assertEquals(app.getString(R.string.msg_erro_email_invalido), error(contact, R.id.textInputLayoutEmail));
        assertEquals(app.getString(R.string.msg_error_required_field), error(contact, R.id.textInputLayoutTelefone));
        assertTrue(apiCalls().isEmpty());
    }

    @Test
    public void contactReachesTheServerWithTheUserAndCloses() {
        signIn();
        ContactActivity contact = open(ContactActivity.class);
        // Name, phone and e-mail stay as pre-filled, so a subject is enough to pass validation;
        // details are sent as the message.
        type(contact, R.id.editTextTipoAssunto, "Sugestão");
        type(contact, R.id.editTextDetalhes, "Mais cadeiras");
        click(contact, R.id.btnSendQuote);
        // userId "1" is the seeded totem user's id, which shows that the send carries the stored
        // user.
        assertEquals("1", server.contacts.get(0).get("userId"));
        assertEquals("Sugestão", server.contacts.get(0).get("subject"));
        assertEquals("Mais cadeiras", server.contacts.get(0).get("message"));
        assertEquals("Mensagem enviada com sucesso.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // After the success toast the screen closes itself.
        assertTrue(contact.isFinishing());
    }

    @Test
    public void contactFormComesBackWithItsButtonAfterAFailedSend() {
        signIn();
        ContactActivity contact = open(ContactActivity.class);
        type(contact, R.id.editTextTipoAssunto, "Sugestão");
        // With the server stopped the send fails. The screen must bring back its send button, hide
        // the progress bar and stay open for another try.
        server.stop();
        click(contact, R.id.btnSendQuote);
        assertEquals(View.VISIBLE, contact.findViewById(R.id.btnSendQuote).getVisibility());
        assertEquals(View.GONE, contact.findViewById(R.id.progressBarLoading).getVisibility());
        assertFalse(contact.isFinishing());
    }

    @Test
    public void profileShowsTheUserMarksEachBlankFieldAndOpensChangePassword() {
        signIn();
        ProfileActivity profile = open(ProfileActivity.class);
        assertEquals("Totem Recepção", text(profile, R.id.editTextName));
        assertEquals("(11) 4000-1234", text(profile, R.id.editTextTelefone));
        // Name and phone are blanked, and state and city are left as opened. All four must then
        // show the required-field error at once, with the short msg_empty_fields snackbar.
        type(profile, R.id.editTextName, "");
        type(profile, R.id.editTextTelefone, " ");
        click(profile, R.id.btnUpdate);
        for (int layout : new int[]{R.id.textInputLayoutName, R.id.textInputLayoutTelefone,
                R.id.textInputLayoutEstado, R.id.textInputLayoutCidade}) {
            assertEquals(app.getString(R.string.msg_error_required_field), error(profile, layout));
        }
        assertEquals(app.getString(R.string.msg_empty_fields), snackbarText(profile));
        assertTrue(apiCalls().isEmpty());
        // clickMenuItem runs the toolbar option, which must open the change password screen.
        shadowOf(profile).clickMenuItem(R.id.action_change_password);
        assertEquals(ChangePasswordActivity.class.getName(), next());
    }

    @Test
    public void profileUpdateStoresTheServersAnswer() {
        signIn();
        ProfileActivity profile = open(ProfileActivity.class);
        type(profile, R.id.editTextName, "Totem Entrada");
        type(profile, R.id.editTextEstado, "SP");
        type(profile, R.id.editTextCidade, "Campinas");
        click(profile, R.id.btnUpdate);
        // The server's record holds the new name, and a freshly opened profile shows it too, so
        // the server's answer was stored on the device.
        assertEquals("Totem Entrada", server.user(TOTEM).get("name").getAsString());
        assertEquals("Perfil atualizado com sucesso.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("Totem Entrada", text(open(ProfileActivity.class), R.id.editTextName));
    }

    @Test
    public void refusedTokenOnProfileOrPasswordLogsOut() {
        signIn();
        // storeExpiredToken swaps in a token the server rejects. State and city are filled so
        // validation passes and the request is really sent.
        storeExpiredToken();
        ProfileActivity profile = open(ProfileActivity.class);
        type(profile, R.id.editTextEstado, "SP");
        type(profile, R.id.editTextCidade, "Campinas");
        click(profile, R.id.btnUpdate);
        // The refused token logs out: the login screen opens and the user is removed, but the
        // three stored ads survive the session clear.
        assertEquals(LoginActivity.class.getName(), next());
        assertNull(AppStorage.getUser(app));
        assertEquals(3, AppStorage.getAds(app).size());

        // The token is stored again because the logout removed the user; the same refusal on
        // change password must also return to login.
        storeExpiredToken();
        ChangePasswordActivity change = open(ChangePasswordActivity.class);
        type(change, R.id.editTextCurrentPassword, TOTEM_PASSWORD);
        type(change, R.id.editTextPassword, "nova");
        type(change, R.id.editTextConfirmPassword, "nova");
        click(change, R.id.btnRegister);
        assertEquals(LoginActivity.class.getName(), next());
        assertNull(AppStorage.getUser(app));
    }

    @Test
    public void changePasswordChecksAllFieldsAtOnceAndTheConfirmation() {
        signIn();
        ChangePasswordActivity change = open(ChangePasswordActivity.class);
        // Only the new password is filled. The current-password error and the mismatch error must
        // appear together, while the new password field itself shows no error.
        type(change, R.id.editTextPassword, "nova");
        click(change, R.id.btnRegister);
        assertEquals(app.getString(R.string.register_msg_empty_current_password), error(change, R.id.textInputLayoutCurrentPassword));
        assertNull(error(change, R.id.textInputLayoutPassword));
        assertEquals(app.getString(R.string.register_msg_password_not_match), error(change, R.id.textInputLayoutConfirmPassword));
        assertEquals(app.getString(R.string.msg_empty_fields), snackbarText(change));
        // Both new fields hold " ", so they match, yet the space counts as empty and gets the
        // empty-password error.
        type(change, R.id.editTextPassword, " ");
        type(change, R.id.editTextConfirmPassword, " ");
        click(change, R.id.btnRegister);
        assertEquals(app.getString(R.string.register_msg_empty_password), error(change, R.id.textInputLayoutPassword));
        assertTrue(apiCalls().isEmpty());
    }

    @Test
    public void changePasswordSendsHashesAndClosesOnlyWhenTheCurrentOneIsRight() {
        signIn();
        ChangePasswordActivity change = open(ChangePasswordActivity.class);
        type(change, R.id.editTextCurrentPassword, "errada");
        type(change, R.id.editTextPassword, "nova");
        type(change, R.id.editTextConfirmPassword, "nova");
        click(change, R.id.btnRegister);
        // A wrong current password must be answered with a red snackbar, and the screen stays
        // open.
        assertEquals("A senha atual não confere.", snackbarText(change));
        assertEquals(ContextCompat.getColor(app, R.color.redStrong), snackbarColor(change));

        type(change, R.id.editTextCurrentPassword, TOTEM_PASSWORD);
        click(change, R.id.btnRegister);
        assertEquals("Senha alterada com sucesso.", snackbarText(change));
        assertEquals(ContextCompat.getColor(app, R.color.greenStrong), snackbarColor(change));
        // The server stored the SHA-256 hex of "nova", so the new password is sent hashed, not as
        // typed.
        assertEquals(AppUtils.sha256("nova"), server.user(TOTEM).get("password").getAsString());
        // The screen closes on a delay after success: still open right away, and finishing once
        // 3.6 s of main looper time has passed.
        assertFalse(change.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        assertTrue(change.isFinishing());
    }
}
