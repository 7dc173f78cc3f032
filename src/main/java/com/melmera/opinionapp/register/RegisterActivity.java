/*
 * Registers a new account. submitForm checks the name, email and both password fields in a fixed
 * order and shows the first problem as a red snackbar. It then hashes the password with
 * AppUtils.sha256 and passes a User holding the name and email to register. register swaps the
 * button for a progress bar and sends those values with device details and the Firebase messaging
 * token; its callback handles the reply. On a success status the server's user is saved through
 * AppStorage and MainActivity starts on a cleared task, and every response path ends by restoring
 * the button.
 */
package com.melmera.opinionapp.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import com.google.firebase.iid.FirebaseInstanceId;
import com.melmera.opinionapp.AppStorage;
import com.melmera.opinionapp.MainActivity;
import com.melmera.opinionapp.R;
import com.melmera.opinionapp.api.ApiFactory;
import com.melmera.opinionapp.api.OpinionApi;
import com.melmera.opinionapp.util.AppUtils;
import com.melmera.opinionapp.util.NetworkUtils;
import com.melmera.opinionapp.entity.User;
import com.melmera.opinionapp.entity.response.BaseReturn;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Log tag for the token and parameter messages in register.
     */
    private final String tag = RegisterActivity.class.getSimpleName();

    /**
     * Both this field and context point at this activity, so the anonymous callback can reach it.
     */
    private Activity activity = this;
    private Context context = this;

    private Button registerButton;
    private EditText nameField, emailField, passwordField, confirmPasswordField;
    private ProgressBar progressBar;

    /**
     * Filled from the form in submitForm, then replaced with the user returned by the server on
     * success.
     */
    private User user = null;

    /**
     * Show the button again and hide the progress animation.
     */
    private void showButton() {
        registerButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Change the button to be hidden and instead show a progress animation.
     */
    private void showProgress() {
        registerButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void submitForm() {
        try {
            // The field values are used untrimmed, so surrounding spaces reach the checks and the
            // request as typed.
            String nameString = nameField.getText().toString();
            String emailString = emailField.getText().toString();
            String passwordString = passwordField.getText().toString();
            String confirmPasswordString = confirmPasswordField.getText().toString();

            // Only the first failing check shows a message; for example, an empty name together
            // with a bad email reports just the empty name.
            if(AppUtils.isBlank(nameString)){
                AppUtils.showRedSnackbar(activity,getString(R.string.register_msg_empty_name));
            }else if(AppUtils.isBlank(emailString)){
                AppUtils.showRedSnackbar(activity, getString(R.string.register_msg_empty_email));
            }else if(!AppUtils.isValidEmail(emailString)){
                AppUtils.showRedSnackbar(activity, getString(R.string.register_msg_invalid_email));
            }else if(AppUtils.isBlank(passwordString)){
                AppUtils.showRedSnackbar(activity, getString(R.string.register_msg_empty_password));
            }else if(AppUtils.isBlank(confirmPasswordString)){
                AppUtils.showRedSnackbar(activity, getString(R.string.register_msg_empty_confirm_password));
            }else if(!passwordString.equals(confirmPasswordString)){
                AppUtils.showRedSnackbar(activity, getString(R.string.register_msg_password_not_match));
            }else{
                //It is all ok, then register the user
                user = new User();
                user.setName(nameString);
                // The email is stored as the username.
                user.setUsername(emailString);
                // Only the hash is passed on; the plain text never reaches register or the request
                // map.
                passwordString = AppUtils.sha256(passwordString);
                register(user, passwordString);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.showToast(context, getString(R.string.msg_error_complete_request));
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public void onClick(View view) {
        if(view.equals(registerButton)){
            submitForm();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // When offline, only the dialog is shown; nothing else is wired, so no click can reach
        // submitForm.
        if(!NetworkUtils.isConnected(context)){
            NetworkUtils.showNoConnectionDialog(this,true);
        }else{
            progressBar = findViewById(R.id.progressBarLoading);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_activity_register));

            nameField = findViewById(R.id.editTextName);
            emailField = findViewById(R.id.editTextEmail);
            passwordField = findViewById(R.id.editTextPassword);
            confirmPasswordField = findViewById(R.id.editTextConfirmPassword);
            registerButton = findViewById(R.id.btnRegister);
            registerButton.setOnClickListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the sign-up request from the user and hashed password and sends it asynchronously,
     * keeping the progress bar up until the callback restores the button.
     */
    private void register(User user, String password){
        try{
            showProgress();
            OpinionApi opinionApi = ApiFactory.createService(OpinionApi.class);

            //region Firebase
            //Now, get the firebase registration token
            String fcmToken = FirebaseInstanceId.getInstance().getToken();
            //This token above is sent to our service
            Log.i(tag, "FCM Registration Token: "+ fcmToken);

            // A token that AppUtils.isBlank rejects is sent as an empty string.
            if(AppUtils.isBlank(fcmToken)) {
                fcmToken = "";
            }
            //endregion

            Map<String,String> params = new HashMap<>();
            params.put("name",user.getName());
            params.put("username",user.getUsername());
            params.put("password",password);
            params.put("deviceOs","1");
            // The device identifier comes from AppUtils.getAndroidId.
            params.put("deviceId", AppUtils.getAndroidId(context));
            params.put("registrationId", fcmToken);

            // Only the keys are logged, the values include the password hash
            Log.i(tag, "Params: " + params.keySet());

            // Create the user on the server
            Call<BaseReturn> call = opinionApi.createUser(params);
            // The callback runs later; register returns as soon as the call is queued.
            call.enqueue(new Callback<BaseReturn>() {

                private void resetUi(){
                    showButton();
                }

                // Network or conversion failure: a toast, then the button is restored.
                @Override
                public void onFailure(Call<BaseReturn> call, Throwable t) {
                    t.printStackTrace();
                    AppUtils.showToast(context,getString(R.string.rest_msg_error_call_service));
                    resetUi();
                }

                @Override
                public void onResponse(Call<BaseReturn> call, Response<BaseReturn> response) {
                    try{
                        // HTTP success and the body's own status code are separate checks; both
                        // must pass before the account is treated as created.
                        if(response.isSuccessful()){
                            BaseReturn resultado = response.body();
                            if(resultado != null){
                                if(resultado.getStatusCode() == 200){
                                    //Success
                                    //Save user session in app storage
                                    RegisterActivity.this.user = resultado.getData().getUser();
                                    //At this point, the user is logged in inside the app
                                    AppStorage.saveUser(context, RegisterActivity.this.user);

                                    //Go to main activity
                                    Intent mainActivityIntent = new Intent(context, MainActivity.class);
                                    // NEW_TASK with CLEAR_TASK empties the back stack, so back
                                    // from MainActivity does not return to the registration
                                    // screens; the user has already been saved before this start.
                                    mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(mainActivityIntent);
                                    // Finishing removes this screen, and the forward animation
                                    // pair follows.
                                    finish();
                                    overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                                }else{
                                    // A 2xx reply with a status other than 200 shows the server's
                                    // message in red.
                                    AppUtils.showRedSnackbar(activity, resultado.getMessage());
                                }
                            }else{
                                AppUtils.showToast(context, getString(R.string.rest_msg_error_return_null));
                            }
                        }else{
                            // Reading the error body can throw; the catch below then shows the
                            // processing-error toast.
                            String responseError = response.errorBody().string();
                            Log.e("TAVENOR", responseError);
                            AppUtils.showToast(context,getString(R.string.rest_msg_fail_call_service));
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                        AppUtils.showToast(context,getString(R.string.rest_msg_error_proccess_return));
                    }

                    // Runs after every response, success included, because that branch does not
                    // return; at that point the activity is already finishing.
                    resetUi();
                }
            });
        }catch (Exception ex){
            // Covers failures before the call is queued, such as getting the token or creating the
            // service; no callback will run, so the button is restored here.
            ex.printStackTrace();
            showButton();
            AppUtils.showToast(context, getString(R.string.msg_error_complete_request));
        }
    }
}
