/*
 * Lets the signed-in user change their password. onCreate binds the form and loads the stored
 * user, and onClick sends the submit button to submitForm. submitForm checks the current, new and
 * confirm fields and calls changePassword only when every check passes, passing both passwords
 * after hashing them with AppUtils.sha256. changePassword hides the button behind a progress bar
 * and sends an asynchronous Retrofit request, and every callback path ends by restoring the
 * button. A 401 status, whether in a successful body or a parsed error body, logs the user out; a
 * 200 shows the server message and closes the screen 3.5 seconds later.
 */
package com.melmera.opinionapp.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.melmera.opinionapp.AppStorage;
import com.melmera.opinionapp.R;
import com.melmera.opinionapp.api.ApiFactory;
import com.melmera.opinionapp.api.OpinionApi;
import com.melmera.opinionapp.entity.User;
import com.melmera.opinionapp.entity.response.BaseReturn;
import com.melmera.opinionapp.util.AppUtils;
import com.melmera.opinionapp.util.NetworkUtils;

import okhttp3.ResponseBody;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private final String logTag = ChangePasswordActivity.class.getSimpleName();

    /**
     * Both fields refer to this same instance and are kept so the anonymous callbacks can pass it
     * to AppUtils and AppStorage as an Activity or a Context.
     */
    private Activity activity = this;
    private Context context = this;

    private TextInputLayout currentPasswordLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout confirmPasswordLayout;

    private EditText currentPasswordInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;

    private ProgressBar progressBar;
    private Button submitButton;

    /**
     * Set from AppStorage in onCreate; its id is read twice when the request is built, so it must
     * be loaded before changePassword runs.
     */
    private User currentUser = null;

    /**
     * showButton and showProgress toggle the same two views in opposite directions, so only one of
     * button and spinner is visible; hiding the button keeps a second submit from starting while a
     * request is pending.
     */
    private void showButton() {
        submitButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void showProgress() {
        submitButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void submitForm() {
        try {
            //Capturar dados
            String currentPassword = currentPasswordInput.getText().toString();
            String password = passwordInput.getText().toString();
            String confirmPassword = confirmPasswordInput.getText().toString();

            boolean formValid = true;

            // Blank checks use the trimmed text, so a field holding only spaces is flagged, while
            // the untrimmed values captured above are the ones compared and hashed.
            if (AppUtils.isBlank(currentPasswordInput.getText().toString().trim())) {
                currentPasswordLayout.setErrorEnabled(true);
                currentPasswordLayout.setError(getString(R.string.register_msg_empty_current_password));

                formValid = false;
            } else {
                currentPasswordLayout.setErrorEnabled(false);
            }
            if (AppUtils.isBlank(passwordInput.getText().toString().trim())) {
                passwordLayout.setErrorEnabled(true);
                passwordLayout.setError(getString(R.string.register_msg_empty_password));
                formValid = false;
            } else {
                passwordLayout.setErrorEnabled(false);
            }
            if (AppUtils.isBlank(confirmPasswordInput.getText().toString().trim())) {
                confirmPasswordLayout.setErrorEnabled(true);
                confirmPasswordLayout.setError(getString(R.string.register_msg_empty_confirm_password));
                formValid = false;
            } else {
                confirmPasswordLayout.setErrorEnabled(false);
            }

            // Compares the untrimmed strings, so "abc" and "abc " do not match; because it runs
            // after the blank check, it decides the final error state shown on the confirm layout.
            if (!password.equals(confirmPassword)) {
                confirmPasswordLayout.setErrorEnabled(true);
                confirmPasswordLayout.setError(getString(R.string.register_msg_password_not_match));

                formValid = false;
            } else {
                confirmPasswordLayout.setErrorEnabled(false);
            }

            // Any failed check shows one shared snackbar, while the per-field messages stay on
            // their layouts.
            if (!formValid) {
                AppUtils.showRedSnackbar(activity, getString(R.string.msg_empty_fields));
            } else {
                //Encryptar senha
                currentPassword = AppUtils.sha256(currentPassword);
                // Only the hashes leave the device; the confirm value serves just the comparison
                // above and is never sent.
                password = AppUtils.sha256(password);
                changePassword(currentPassword, password);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.showToast(context, getString(R.string.msg_error_complete_request));
        }
    }

    @Override
    public void onBackPressed() {
        // The left-to-right slide reverses the animation ProfileActivity uses when it opens this
        // screen.
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(submitButton)) {
            submitForm();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // Without a connection the method returns before any view is bound, so the form fields and
        // button stay null and no click listener is attached.
        if (!NetworkUtils.isConnected(context)) {
            NetworkUtils.showNoConnectionDialog(this, true);

            return;
        }

        progressBar = findViewById(R.id.progressBarLoading);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The action bar exists here because the toolbar was just installed as the support action
        // bar; its home arrow is handled in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.title_activity_change_password));


        currentUser = AppStorage.getUser(context);

        //Campos do formulario
        currentPasswordInput = findViewById(R.id.editTextCurrentPassword);
        passwordInput = findViewById(R.id.editTextPassword);
        confirmPasswordInput = findViewById(R.id.editTextConfirmPassword);

        //Layouts dos campos do formulario
        currentPasswordLayout = findViewById(R.id.textInputLayoutCurrentPassword);
        passwordLayout = findViewById(R.id.textInputLayoutPassword);
        confirmPasswordLayout = findViewById(R.id.textInputLayoutConfirmPassword);

        //Botoes
        submitButton = findViewById(R.id.btnRegister);

        //Eventos
        submitButton.setOnClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the toolbar shows no extra items and only the
        // home arrow acts.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow reuses onBackPressed, so both ways out play the same slide animation.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the already hashed passwords under the keys currentPassword and newPassword, and
     * passes the user id twice with the stored access token to OpinionApi.changePassword.
     */
    private void changePassword(String currentPassword, String newPassword) {
        try {
            showProgress();

            //Executar a chamada para Api
            OpinionApi apiCall = ApiFactory.createService(OpinionApi.class);

            //Montar parametros para a chamada
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("currentPassword", currentPassword);
            paramsMap.put("newPassword", newPassword);

            // Only the keys are logged, never the password hashes
            Log.i(logTag, "Params: " + paramsMap.keySet());

            //Preparar a chamada
            Call<BaseReturn> call = apiCall.changePassword(currentUser.getId(), AppStorage.getAccessToken(context), currentUser.getId(), paramsMap);
            //Efetuar chamada
            call.enqueue(new Callback<BaseReturn>() {
                // Shared by both callback methods so that each ends by swapping the spinner back
                // for the button.
                private void resetUi() {
                    showButton();
                }

                @Override
                public void onFailure(Call<BaseReturn> call, Throwable t) {
                    t.printStackTrace();
                    AppUtils.showToast(context, getString(R.string.rest_msg_error_call_service));

                    resetUi();
                }

                @Override
                public void onResponse(Call<BaseReturn> call, Response<BaseReturn> response) {
                    try {
                        if (response.isSuccessful()) {
                            //Valor de retorno da api
                            BaseReturn resultData = response.body();

                            //Resposta ok
                            if (resultData != null) {
                                // The body carries its own status code, so an expired session can
                                // arrive inside an HTTP success and is checked before the 200
                                // case.
                                if (resultData.getStatusCode() == 401) {
                                    AppStorage.logout(context);
                                } else {
                                    if (resultData.getStatusCode() == 200) {
                                        AppUtils.showGreenSnackbar(activity, resultData.getMessage());

                                        // Retrofit delivers callbacks on the Android main thread,
                                        // so this Handler posts to the main looper; the 3500 ms
                                        // delay leaves the success snackbar visible before the
                                        // screen closes.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();
                                                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                            }
                                        }, 3500);
                                    } else {
                                        AppUtils.showRedSnackbar(activity, resultData.getMessage());
                                    }
                                }
                            } else {
                                AppUtils.showToast(context, getString(R.string.rest_msg_error_return_null));
                            }
                        } else {
                            // For a non-2xx reply the body is read once as text and parsed with
                            // Gson into the same BaseReturn shape, so the server message is still
                            // shown and a 401 still logs out.
                            ResponseBody errorBody = response.errorBody();
                            String rawError = errorBody.string();
                            Log.e("ERROR_BODY", rawError);

                            Gson gson = new Gson();

                            if (errorBody != null && !AppUtils.isBlank(rawError)) {
                                BaseReturn resultData = gson.fromJson(rawError, BaseReturn.class);

                                if (resultData != null) {
                                    AppUtils.showToast(context, resultData.getMessage());

                                    if (resultData.getStatusCode() == 401) {
                                        AppStorage.logout(context);
                                    }
                                } else {
                                    AppUtils.showToast(context, getString(R.string.rest_msg_fail_call_service));
                                }
                            } else {
                                AppUtils.showToast(context, getString(R.string.rest_msg_fail_call_service));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToast(context, getString(R.string.rest_msg_error_proccess_return));
                    }


                    // Runs after every branch of onResponse, including the catch; after a 200 the
                    // button reappears while the delayed finish is still pending.
                    resetUi();
                }
            });
        } catch (Exception ex) {
            // Reached if building or enqueuing the call throws, for example when currentUser is
            // null; the spinner shown at the start is swapped back for the button.
            ex.printStackTrace();
            showButton();
            AppUtils.showToast(context, getString(R.string.msg_error_complete_request));
        }
    }

}
