/*
 * Contact form screen that collects a subject, name, email, phone and free message and posts them
 * to the contact endpoint. onCreate checks connectivity, loads the stored user, binds the views
 * and prefills name, phone and email from that user. Tapping the subject field opens a
 * single-choice dialog, and tapping send validates the required fields, gathering every problem
 * into one snackbar message. When all checks pass, sendContact swaps the form for a progress bar,
 * posts asynchronously through OpinionApi and shows the form again on every outcome. The screen
 * closes only when the response body reports status 200.
 */
package com.melmera.opinionapp.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.melmera.opinionapp.AppStorage;
import com.melmera.opinionapp.R;
import com.melmera.opinionapp.api.ApiFactory;
import com.melmera.opinionapp.api.OpinionApi;
import com.melmera.opinionapp.util.AppUtils;
import com.melmera.opinionapp.util.NetworkUtils;
import com.melmera.opinionapp.entity.User;
import com.melmera.opinionapp.entity.response.BaseReturn;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactActivity extends AppCompatActivity implements View.OnClickListener{

    private final String TAG = ContactActivity.class.getSimpleName();

    /**
     * These alias this so the anonymous listeners and callbacks below can reach the activity
     * without qualified this.
     */
    private Activity activity = this;
    private Context context = this;
    private HorizontalScrollView mediaScrollView;
    private ProgressBar progressBar;
    private Button sendButton;

    /**
     * Null when storage has no user; the fields are then not prefilled and no userId is sent with
     * the contact.
     */
    private User user = null;

    private EditText nameField;
    private EditText emailField;
    private EditText phoneField;
    private EditText subjectField;
    private EditText messageField;

    private TextInputLayout nameLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout phoneLayout;
    private TextInputLayout subjectLayout;

    /**
     * A value of -1 means the dialog opens with nothing checked. The index is kept across
     * openings, so a previous choice reappears checked.
     */
    private int selectedSubjectIndex = -1;
    /**
     * Kept as a field so a second tap on the subject field while the dialog is open does not stack
     * another dialog.
     */
    AlertDialog dialog;
    private void showSubjectDialog() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        List list = Arrays.asList(getResources().getStringArray(R.array.tipo_contato_array));
        // setSingleChoiceItems needs a CharSequence array, so the string resource array is copied
        // into one.
        final CharSequence[] items = (CharSequence[]) list.toArray(new CharSequence[list.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        // Each tap applies the choice at once, before OK is pressed. For example, tapping the
        // third item sets the index to 2 and the field to that item's text, and cancelling the
        // dialog afterwards keeps it.
        builder.setSingleChoiceItems(items, selectedSubjectIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    selectedSubjectIndex = which;
                    subjectField.setText(items[which]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The listener is empty because the dialog's buttons dismiss it by default, and the choice
        // was already applied on tap.
        builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        dialog = builder.create();
        dialog.setTitle(this.getString(R.string.msg_select_one_option));
        dialog.show();
    }

    /**
     * Called after every request outcome so the form and its send button are visible again and
     * the progress bar is gone.
     */
    private void showForm() {
        this.mediaScrollView.setVisibility(View.VISIBLE);
        this.sendButton.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
    }
    /**
     * The email field is filled from the user's username.
     */
    private void fillUserFields() {
        try {
            if (user != null) {
                nameField.setText(user.getName());
                phoneField.setText(user.getPhone());
                emailField.setText(user.getUsername());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The form and send button are hidden while a request is pending, so the form cannot be
     * submitted twice.
     */
    private void showLoading() {
        this.mediaScrollView.setVisibility(View.GONE);
        this.sendButton.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    /**
     * Also reached from the toolbar up button and after a successful send. It closes the screen
     * with a slide-out animation.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public void onClick(View v) {
        // Both clickable views share this listener, so the clicked view is matched against the
        // stored fields.
        if(v.equals(this.subjectField)){
            showSubjectDialog();
        } else if(v.equals(this.sendButton)){
            // Nothing is validated or sent while offline. The dialog is shown and the click ends
            // here.
            if(!NetworkUtils.isConnected(this.context)){
                NetworkUtils.showNoConnectionDialog(this, false);
                return;
            }

            //### Hide Keyboard
            View focusView = this.getCurrentFocus();
            if(focusView != null) {
                InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                focusView.clearFocus();
            }

            String name = nameField.getText().toString().trim();
            String phone = phoneField.getText().toString().trim();
            String details = messageField.getText().toString().trim();
            String subject = subjectField.getText().toString().trim();
            String email = emailField.getText().toString().trim();

            // result stays true only if all four checks pass. Each failed check appends a line, so
            // blank name and phone give the header followed by "\n- Nome\n- Telefone". The message
            // field is not checked and may be sent empty.
            boolean result = true;
            String messageValidate = getString(R.string.msg_empty_fields)+":";
            if(AppUtils.isBlank(this.subjectField.getText().toString().trim())){
                subjectLayout.setErrorEnabled(true);
                this.subjectField.setError(getString(R.string.msg_error_required_field));
                messageValidate += "\n- Canal";
                result = false;
            }else{
                subjectLayout.setErrorEnabled(false);
            }

            if(AppUtils.isBlank(this.nameField.getText().toString().trim())){
                nameLayout.setErrorEnabled(true);
                nameLayout.setError(getString(R.string.msg_error_required_field));
                messageValidate += "\n- Nome";
                result = false;
            }else{
                nameLayout.setErrorEnabled(false);
            }
            if(AppUtils.isBlank(this.emailField.getText().toString().trim())){
                emailLayout.setErrorEnabled(true);
                emailLayout.setError(getString(R.string.msg_error_required_field));
                messageValidate += "\n- E-mail";
                result = false;
            }else if(!AppUtils.isValidEmail(this.emailField.getText().toString().trim())) {
                this.emailLayout.setErrorEnabled(true);
                this.emailLayout.setError(getString(R.string.msg_erro_email_invalido));
                messageValidate += "\n- E-mail v\u00e1lido";
                result = false;
            }else{
                emailLayout.setErrorEnabled(false);
            }
            if(AppUtils.isBlank(this.phoneField.getText().toString().trim())){
                phoneLayout.setErrorEnabled(true);
                phoneLayout.setError(getString(R.string.msg_error_required_field));
                messageValidate += "\n- Telefone";
                result = false;
            }else{
                phoneLayout.setErrorEnabled(false);
            }

            if(!result){
                showSnackbar(messageValidate);
            }else{
                sendContact(name, phone, details, subject, email);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        // When offline, the dialog is shown and onCreate returns before any view is bound or
        // listener set.
        if(!NetworkUtils.isConnected(this.context)){
            NetworkUtils.showNoConnectionDialog(this, true);
            return;
        }

        this.user = AppStorage.getUser(context);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The up arrow sends android.R.id.home, which onOptionsItemSelected routes to
        // onBackPressed.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(this.getString(R.string.title_activity_contact));

        sendButton = findViewById(R.id.btnSendQuote);
        progressBar = findViewById(R.id.progressBarLoading);
        mediaScrollView = findViewById(R.id.horizontalScrollViewMedia);

        subjectField = findViewById(R.id.editTextTipoAssunto);
        nameField = findViewById(R.id.editTextName);
        emailField = findViewById(R.id.editTextEmail);
        phoneField = findViewById(R.id.editTextTelefone);
        messageField = findViewById(R.id.editTextDetalhes);

        subjectLayout = findViewById(R.id.textInputLayoutTipoAssunto);
        nameLayout = findViewById(R.id.textInputLayoutName);
        emailLayout = findViewById(R.id.textInputLayoutEmail);
        phoneLayout = findViewById(R.id.textInputLayoutTelefone);
        TextInputLayout detailsLayout = findViewById(R.id.textInputLayoutDetalhes);

        this.subjectField.setOnClickListener(this);
        this.sendButton.setOnClickListener(this);

        messageField.setMovementMethod(new ScrollingMovementMethod());
        // While a finger is down on the message field, the parent is told not to intercept
        // touches, so the field scrolls its own text. Interception is allowed again on ACTION_UP,
        // and returning false lets the EditText still handle the touch normally.
        messageField.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                switch (v.getId()) {
                    case R.id.editTextDetalhes:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        // Masking with ACTION_MASK strips the pointer-index bits, so multi-touch
                        // events compare cleanly against ACTION_UP.
                        switch (event.getAction() & MotionEvent.ACTION_MASK){
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                        break;
                }
                return false;
            }
        });

        this.fillUserFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the only handled item is the home button.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The snackbar is anchored to linearLayoutContent and shown in red. Any failure while building
     * it is printed and ignored.
     */
    private void showSnackbar(String msg){
        try {
            Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.linearLayoutContent), msg, Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(activity, R.color.redStrong));
            snackbar.setActionTextColor(ContextCompat.getColor(activity, R.color.white));
            snackbar.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void sendContact(String name, String phone, String details, String subject, String email){
        try {
            // The form is hidden first, so the send button cannot be pressed again until a
            // callback or the catch block below shows it.
            this.showLoading();

            // A new Retrofit service and OkHttp client are built for each send.
            OpinionApi api = ApiFactory.createService(OpinionApi.class);
            Map<String, Object> params = new HashMap<>();
            params.put("name", name);
            params.put("telefone", phone);
            params.put("message", details);

            params.put("email", email);
            params.put("subject", subject);

            // userId is added only when a stored user exists; anonymous contacts omit it.
            if(this.user != null)
                params.put("userId", this.user.getId());

            Log.i(TAG, "Params: "+params);
            Call<BaseReturn> call = api.sendContact(params);
            // enqueue returns at once, and on Android Retrofit runs these callbacks on the main
            // thread, so they can touch views directly.
            call.enqueue(new Callback<BaseReturn>() {
                @Override
                public void onResponse(Call<BaseReturn> call, Response<BaseReturn> response) {
                    try {
                        // The form is restored before any message, so it is visible whichever
                        // branch runs.
                        showForm();
                        if(response.isSuccessful()){
                            BaseReturn returnObj = response.body();
                            if(returnObj != null){
                                // An HTTP success is not enough; the body's own statusCode must be
                                // 200. For example, HTTP 200 with a body statusCode of 400 shows
                                // the server message in a red snackbar and keeps the screen open.
                                if(returnObj.getStatusCode() == 200){
                                    AppUtils.showToast(context, returnObj.getMessage());
                                    // On success, the screen closes through the same path as the
                                    // back button.
                                    onBackPressed();
                                }else{
                                    AppUtils.showRedSnackbar(activity, returnObj.getMessage());
                                }
                            }else{
                                AppUtils.showToast(context, getString(R.string.rest_msg_error_return_null));
                            }
                        }else{
                            // For a non-2xx response, the raw error body is logged before the
                            // generic failure toast.
                            Log.e("DEV_TAG",response.errorBody().string());
                            AppUtils.showToast(context, getString(R.string.rest_msg_fail_call_service));
                        }
                    }catch (Exception e){
                        // Any exception while reading the response is printed and reported with a
                        // generic processing-error toast.
                        e.printStackTrace();
                        AppUtils.showToast(context, getString(R.string.rest_msg_error_proccess_return));
                    }
                    // Runs after every branch of onResponse, including the exception branch.
                    restoreForm();
                }

                @Override
                public void onFailure(Call<BaseReturn> call, Throwable t) {
                    // onFailure covers transport-level errors such as timeouts or no connection,
                    // where there is no response to inspect.
                    t.printStackTrace();
                    AppUtils.showToast(context, getString(R.string.rest_msg_error_call_service));
                    restoreForm();
                }

                private void restoreForm(){
                    showForm();
                }
            });

        }catch (Exception e){
            // This catch covers failures before the request is queued. The form is shown again
            // because no callback will run to restore it.
            e.printStackTrace();
            this.showForm();
            AppUtils.showToast(this.context, getString(R.string.msg_error_complete_request));
        }
    }
}
