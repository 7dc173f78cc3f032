/*
 * Lets a user ask for a password reset by email. onCreate wires the toolbar, field and button only
 * when a connection is present. A click on the submit button runs submitForm, which validates the
 * trimmed email and passes it to requestRecovery. requestRecovery swaps the button for a progress
 * bar and posts the email asynchronously; its callback reports the outcome as a snackbar or toast.
 * On a success status the screen closes after a delay, and every other outcome brings the button
 * back so the user can try again.
 */
package com.melmera.opinionapp.register;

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
import com.melmera.opinionapp.R;
import com.melmera.opinionapp.api.ApiFactory;
import com.melmera.opinionapp.api.OpinionApi;
import com.melmera.opinionapp.util.AppUtils;
import com.melmera.opinionapp.util.NetworkUtils;
import com.melmera.opinionapp.entity.response.BaseReturn;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PasswordRecoverActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Log tag for the request parameters written in requestRecovery.
     */
    private final String tag = PasswordRecoverActivity.class.getSimpleName();

    /**
     * Both this field and context point at this activity, so the anonymous callback can show
     * snackbars and toasts through them.
     */
    private Activity activity = this;
    private Context context = this;

    private Button submitButton;
    private EditText emailField;
    private ProgressBar progressBar;

    /**
     * Wrapper around the email field; submitForm sets or clears the inline error message on it.
     */
    private TextInputLayout emailLayout;

    /**
     * Show the button again and hide the progress animation.
     */
    private void showButton() {
        submitButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Change the button to be hidden and instead show a progress animation.
     */
    private void showProgress() {
        submitButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The required check runs first, so a format error is shown only for non-blank input. Both
     * checks look at the trimmed text, and the trimmed text is what gets sent.
     */
    private void submitForm() {
        try {
            String emailString = emailField.getText().toString().trim();

            // Starts true and is cleared by whichever check fails, so a single flag decides
            // between showing errors and sending.
            boolean allFieldsOk = true;
            if(AppUtils.isBlank(emailField.getText().toString().trim())){
                emailLayout.setErrorEnabled(true);
                emailLayout.setError(getString(R.string.msg_error_required_field));
                allFieldsOk = false;
            }else{
                //Validate email format
                if(!AppUtils.isValidEmail(emailField.getText().toString().trim())){
                    emailLayout.setErrorEnabled(true);
                    emailLayout.setError(getString(R.string.msg_erro_email_invalido));
                    allFieldsOk = false;
                }else{
                    // Turning the error off removes a message left over from an earlier failed
                    // attempt once the input passes.
                    emailLayout.setErrorEnabled(false);
                }
            }
            
            if(!allFieldsOk){
                // The generic snackbar appears in addition to the inline error on the field.
                AppUtils.showRedSnackbar(activity, getString(R.string.msg_empty_fields));
            }else{
                requestRecovery(emailString);
            }
        } catch (Exception ex) {
            // Any exception thrown during validation is logged and shown as a toast instead of
            // ending the activity.
            ex.printStackTrace();
            AppUtils.showToast(context, getString(R.string.msg_error_complete_request));
        }
    }

    @Override
    public void onBackPressed() {
        // Closing slides left to right; the success path in requestRecovery uses the reverse pair
        // of animations.
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public void onClick(View view) {
        // The submit button is the only view registered with this listener.
        if(view.equals(submitButton)){
            submitForm();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recover);

        // The progress bar is looked up before the connectivity check, so it is set even when the
        // fields stay unset.
        progressBar = findViewById(R.id.progressBarLoading);

        // When offline, only the dialog is shown; no click listener is attached, so submitForm
        // cannot run with unset fields.
        if(!NetworkUtils.isConnected(context)){
            NetworkUtils.showNoConnectionDialog(this,true);
        }else{
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // Shows the up arrow, whose taps arrive in onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_activity_password_recover));

            emailField = findViewById(R.id.editTextEmail);
            emailLayout = findViewById(R.id.textInputLayoutEmail);
            submitButton = findViewById(R.id.btnRegister);
            submitButton.setOnClickListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow reuses the back behaviour, including its animation.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the reset request for an already validated email and drives the button and progress
     * bar until the server answers.
     */
    private void requestRecovery(String email){
        try{
            // Hiding the button first prevents a second submit while the request is pending.
            showProgress();
            OpinionApi opinionApi = ApiFactory.createService(OpinionApi.class);

            Map<String,String> params = new HashMap<>();
            // The request body is a map with the single key "email".
            params.put("email",email);

            // Logs the whole map, including the email value, at info level.
            Log.i(tag, "Params: " + params);

            // Request the password reset
            Call<BaseReturn> call = opinionApi.resetPassword(params);
            call.enqueue(new Callback<BaseReturn>() {

                // Single restore step shared by the failure and response paths.
                private void resetUi(){
                    showButton();
                }

                @Override
                public void onFailure(Call<BaseReturn> call, Throwable t) {
                    // Reached when the call could not complete or its reply could not be
                    // converted; the user gets a toast and the button back.
                    t.printStackTrace();
                    AppUtils.showToast(context,getString(R.string.rest_msg_error_call_service));
                    resetUi();
                }

                @Override
                public void onResponse(Call<BaseReturn> call, Response<BaseReturn> response) {
                    try{
                        // isSuccessful covers HTTP 2xx; the status code inside the body is checked
                        // separately below, so a 2xx reply can still carry an error.
                        if(response.isSuccessful()){
                            BaseReturn resultado = response.body();
                            if(resultado != null){
                                // For example, an HTTP 200 reply whose body holds status 400 lands
                                // in the else branch and shows the server's message in red.
                                if(resultado.getStatusCode() == 200){
                                    //Success
                                    AppUtils.showGreenSnackbar(activity, resultado.getMessage());
                                    //Close the screen after a short delay
                                    Handler handler = new Handler();
                                    // The 3500 ms delay keeps the success snackbar readable before
                                    // the screen closes. Returning skips the resetUi call below,
                                    // so the button stays hidden during the wait.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                        }
                                    },3500);
                                    return;

                                }else{
                                    AppUtils.showRedSnackbar(activity, resultado.getMessage());
                                }
                            }else{
                                // A successful reply with no body is reported with its own
                                // message.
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

                    // This sits after the try so the button comes back on every response path but
                    // success, including one that threw.
                    resetUi();
                }
            });
        }catch (Exception ex){
            // Covers failures before the call is queued, such as creating the service; the button
            // must be restored here because no callback will run.
            ex.printStackTrace();
            showButton();
            AppUtils.showToast(context, getString(R.string.msg_error_complete_request));
        }
    }
}
