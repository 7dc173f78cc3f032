/*
 * Login screen. On creation it checks connectivity, binds the form and routes clicks to login,
 * password recovery or registration. A login click rejects a blank username or password, then
 * hashes the password with SHA-256. login swaps the button for a progress bar, builds device
 * parameters including the Firebase token, and sends an asynchronous Retrofit call. A body
 * statusCode of 200 stores the returned user and starts SplashActivity, and any other outcome
 * shows a message. Every path through the call restores the form.
 */
package com.melmera.opinionapp.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.melmera.opinionapp.AppStorage;
import com.melmera.opinionapp.R;
import com.melmera.opinionapp.SplashActivity;
import com.melmera.opinionapp.api.ApiFactory;
import com.melmera.opinionapp.api.OpinionApi;
import com.melmera.opinionapp.entity.User;
import com.melmera.opinionapp.entity.response.BaseReturn;
import com.melmera.opinionapp.register.PasswordRecoverActivity;
import com.melmera.opinionapp.register.RegisterActivity;
import com.melmera.opinionapp.util.AppUtils;
import com.melmera.opinionapp.util.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private final String tag = LoginActivity.class.getSimpleName();
    /**
     * Both fields alias this activity, passed to helpers wanting an Activity or a Context and used
     * from the anonymous callback.
     */
    private Activity activity = this;
    private Context context = this;
    /**
     * Set only by a successful login response.
     */
    private User loggedUser = null;

    private Button loginButton;
    private TextView registerLink;
    private TextView forgotPasswordLink;
    private ProgressBar progressBar;
    private TextView usernameField;
    private TextView passwordField;

    /**
     * Idle state, the inverse of showProgress: button shown, spinner hidden, links enabled.
     */
    private void showLoginForm() {
        loginButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        forgotPasswordLink.setEnabled(true);
        registerLink.setEnabled(true);
    }

    /**
     * Hiding the button stops repeat taps while a request is in flight, and the links are disabled
     * so the screen cannot be left mid-request.
     */
    private void showProgress() {
        loginButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        forgotPasswordLink.setEnabled(false);
        registerLink.setEnabled(false);
    }

    /**
     * Blank checks run in order, so with both fields blank only the username message appears.
     * Validation failures leave the form as is, because showProgress runs only inside login.
     */
    private void attemptLogin() {

        try {

            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();

            if (AppUtils.isBlank(username)) {
                AppUtils.showRedSnackbar(activity, getString(R.string.login_msg_empty_username));
            } else
            if (AppUtils.isBlank(password)) {
                AppUtils.showRedSnackbar(activity, getString(R.string.login_msg_empty_password));
            } else {
                // Only the SHA-256 digest of the password reaches login.
                this.login(username, AppUtils.sha256(password));
            }

        } catch (Exception e) {
            // Any exception here, such as one from hashing, ends in a generic toast and sends no
            // request.
            AppUtils.showToast(context, getString(R.string.msg_error_complete_request));
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Left-in, right-out is the reverse of the pair used when opening the next screens.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public void onClick(View v) {
        // Matches the clicked view against the three bound views, and any other view does nothing.
        if (v.equals(loginButton)) {
            this.attemptLogin();
        } else
        if (v.equals(forgotPasswordLink)) {
            Intent intent = new Intent(context, PasswordRecoverActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        } else
        if (v.equals(registerLink)) {
            Intent intent = new Intent(context, RegisterActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Returns before any view is bound or listener set, so no click handler can fire on this
        // screen.
        if (!NetworkUtils.isConnected(context)) {
            NetworkUtils.showNoConnectionDialog(this, true);
            return;
        }

        progressBar = findViewById(R.id.progressBarLoading);
        usernameField = findViewById(R.id.textViewUsername);
        passwordField = findViewById(R.id.textViewPassword);

        forgotPasswordLink = findViewById(R.id.btnForgotPassword);
        loginButton = findViewById(R.id.btnLogin);
        registerLink = findViewById(R.id.btnRegister);

        loginButton.setOnClickListener(this);
        registerLink.setOnClickListener(this);
        forgotPasswordLink.setOnClickListener(this);

        TextView textViewVersionName = findViewById(R.id.textViewVersionName);
        textViewVersionName.setText("v1.0.5");
    }

    /**
     * Expects the password already hashed. The form is locked before the call is queued.
     */
    private void login(String username, String password) {

        try {

            this.showProgress();
            OpinionApi opinionApi = ApiFactory.createService(OpinionApi.class);

            String token = FirebaseInstanceId.getInstance().getToken();
            // the token itself is a credential and is not written to the log
            Log.i(tag, "FCM Registration Token: " + (AppUtils.isBlank(token) ? "" : "[received]"));
            // A blank token becomes an empty string, so the registrationId parameter is always
            // sent.
            final String registrationId = AppUtils.isBlank(token) ? "" : token;

            Map<String, String> mapParams = new HashMap<>();
            mapParams.put("deviceOs", "1");
            mapParams.put("deviceId", AppUtils.getAndroidId(context));
            mapParams.put("registrationId", registrationId);

            // Logs only the parameter names, keeping the device id and token values out of the
            // log.
            Log.i(tag, "Params: " + mapParams.keySet());

            Call<BaseReturn> call = opinionApi.login(username, password, mapParams);
            // On Android, Retrofit runs the request off the main thread and delivers these
            // callbacks on the main thread, so they can touch views.
            call.enqueue(new Callback<BaseReturn>() {
                @Override
                public void onResponse(Call<BaseReturn> call, Response<BaseReturn> response) {

                    try {

                        // Success needs three checks to pass: HTTP success, a non-null body, and a
                        // body statusCode of 200. Each failing check shows its own message.
                        if (response.isSuccessful()) {

                            BaseReturn baseReturn = response.body();
                            if (baseReturn != null) {

                                if (baseReturn.getStatusCode() == 200) {

                                    // A body without data throws here, and the catch below shows
                                    // the processing-error toast.
                                    loggedUser = baseReturn.getData().getUser();
                                    Log.i(tag, "Usuário: " + loggedUser.getUsername());

                                    AppStorage.saveUser(context, loggedUser);
                                    AppStorage.finishActivity(context);

                                    Intent it = new Intent(context, SplashActivity.class);
                                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(it);
                                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                                } else {
                                    // A non-200 status code shows the server's own message in a
                                    // red snackbar.
                                    AppUtils.showRedSnackbar(activity, baseReturn.getMessage());
                                }

                            } else {
                                AppUtils.showToast(context, getString(R.string.rest_msg_error_return_null));
                            }

                        } else {

                            Log.e("DEVTAG", response.errorBody().string());
                            AppUtils.showToast(context, getString(R.string.rest_msg_fail_call_service));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToast(context, getString(R.string.rest_msg_error_proccess_return));
                    }

                    // Runs after every branch, success included.
                    restoreLoginForm();

                }

                @Override
                public void onFailure(Call<BaseReturn> call, Throwable t) {
                    t.printStackTrace();
                    AppUtils.showToast(context, getString(R.string.rest_msg_error_call_service));
                    restoreLoginForm();
                }

                private void restoreLoginForm() {
                    showLoginForm();
                }

            });

        } catch (Exception e) {
            // Covers failures while preparing the call, and unlocks the form that showProgress
            // locked.
            e.printStackTrace();
            showLoginForm();
            AppUtils.showToast(context, getString(R.string.msg_error_complete_request));
        }
    }

}
