/*
 * Shows and edits the signed-in user's profile. Name and phone come from the user stored in
 * AppStorage, the avatar is loaded with Picasso, and state and city are picked from single-choice
 * dialogs that write the chosen ids into fields. Pressing update validates four fields and copies
 * name and phone into currentUser. It then sends them, plus cityId when one was chosen, through an
 * asynchronous Retrofit call. A 200 reply replaces currentUser with the user the server returns
 * and saves it to AppStorage, a 401 logs out, the toolbar menu opens ChangePasswordActivity, and
 * leaving returns RESULT_OK to the caller.
 */
package com.melmera.opinionapp.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.melmera.opinionapp.AppStorage;
import com.melmera.opinionapp.R;
import com.melmera.opinionapp.api.ApiFactory;
import com.melmera.opinionapp.api.OpinionApi;
import com.melmera.opinionapp.entity.Cidade;
import com.melmera.opinionapp.entity.Estado;
import com.melmera.opinionapp.entity.User;
import com.melmera.opinionapp.entity.response.BaseReturn;
import com.melmera.opinionapp.util.AppUtils;
import com.melmera.opinionapp.util.NetworkUtils;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    private final String logTag = ProfileActivity.class.getSimpleName();

    /**
     * Both fields refer to this same instance and are kept so anonymous listeners and callbacks
     * can pass it as an Activity or a Context.
     */
    private Activity activity = this;
    private Context context = this;

    private EditText nameInput;
    private EditText phoneInput;
    private EditText stateInput;
    private EditText cityInput;

    private ProgressBar progressBar;

    private TextInputLayout nameLayout;
    private TextInputLayout phoneLayout;
    private TextInputLayout cityLayout;
    private TextInputLayout stateLayout;

    /**
     * Swapped with progressBar by showButton and showProgress, so only one is visible and no
     * second update starts while a request is pending.
     */
    private Button updateButton;

    /**
     * Loaded from AppStorage in onCreate and again in onActivityResult; submitForm edits it in
     * place and updateProfile reads its id, so it must be set before a submit.
     */
    private User currentUser = null;

    private ImageView avatarImage;

    /**
     * states is reloaded from AppStorage each time the state dialog opens; stateId stays 0 until a
     * state is picked and is used to preselect that entry.
     */
    List<Estado> states;
    int stateId;

    /**
     * The city dialog does nothing while cities is null or empty; cityId is sent as cidadeId only
     * when it is greater than 0.
     */
    List<Cidade> cities;
    int cityId;

    /**
     * Checked in onActivityResult: a reply with this code and RESULT_OK reloads the stored user
     * and refills the form.
     */
    int editRequestCode = 1;

    private void showButton() {
        updateButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void showProgress() {
        updateButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void submitForm() {
        try {
            //Capturar dados
            String name = nameInput.getText().toString();
            String telefone = phoneInput.getText().toString();

            boolean formValid = true;

            // Blank checks use the trimmed text, but the untrimmed name and phone captured above
            // are what get saved, so surrounding spaces are sent as typed.
            if (AppUtils.isBlank(nameInput.getText().toString().trim())) {
                nameLayout.setErrorEnabled(true);
                nameLayout.setError(getString(R.string.msg_error_required_field));

                formValid = false;
            } else {
                nameLayout.setErrorEnabled(false);
            }
            if (AppUtils.isBlank(phoneInput.getText().toString().trim())) {
                phoneLayout.setErrorEnabled(true);
                phoneLayout.setError(getString(R.string.msg_error_required_field));
                formValid = false;
            } else {
                phoneLayout.setErrorEnabled(false);
            }
            // City and state text must be non-blank to submit, yet only cityId, not either text,
            // goes into the request.
            if (AppUtils.isBlank(cityInput.getText().toString().trim())) {
                cityLayout.setErrorEnabled(true);
                cityLayout.setError(getString(R.string.msg_error_required_field));
                formValid = false;
            } else {
                cityLayout.setErrorEnabled(false);
            }
            if (AppUtils.isBlank(stateInput.getText().toString().trim())) {
                stateLayout.setErrorEnabled(true);
                stateLayout.setError(getString(R.string.msg_error_required_field));
                formValid = false;
            } else {
                stateLayout.setErrorEnabled(false);
            }

            if (!formValid) {
                AppUtils.showRedSnackbar(activity, getString(R.string.msg_empty_fields));
            } else {
                // currentUser changes in memory before the request; it is persisted only when the
                // server answers 200, and then the server's copy replaces it.
                currentUser.setName(name);
                currentUser.setPhone(telefone);

                updateProfile(currentUser);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.showToast(context, getString(R.string.msg_error_complete_request));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other code or result is ignored; on a match the user is reread from storage rather
        // than from the returned intent.
        if (requestCode == editRequestCode && resultCode == RESULT_OK) {
            currentUser = AppStorage.getUser(context);
            loadUserData();
        }
    }

    @Override
    public void onBackPressed() {
        // The caller receives RESULT_OK with an empty intent on every back or up exit, whether or
        // not anything was saved.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);

        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public void onClick(View view) {
        // Dispatch compares the clicked view with each stored reference; a tap on the avatar
        // reaches this method but takes no action.
        if (view.equals(updateButton)) {
            submitForm();
        } else if (view.equals(cityInput)) {
            showCityDialog();
        } else if (view.equals(stateInput)) {
            showStateDialog();
        } else if (view.equals(avatarImage)) {
            // Avatar clicks are ignored
        }
    }

    /**
     * Kept so that a second tap on the field does not stack another dialog while one is still
     * showing.
     */
    AlertDialog stateDialog;
    AlertDialog cityDialog;

    /**
     * Builds the city names in list order and preselects the entry whose id equals cityId; with
     * cityId 0 or no match, the first entry is preselected. Example: ids 7, 9 and 12 with cityId 9
     * preselect index 1.
     */
    private void showCityDialog() {
        if (cities == null || cities.size() == 0) {
            return;
        }

        if (cityDialog == null || !cityDialog.isShowing()) {
            int posicaoSelecionada = 0;
            List<String> cidadeNomes = new ArrayList<>();
            int i = 0;

            for (Cidade cidade : cities) {
                cidadeNomes.add(cidade.getNome());

                if (cityId > 0 && cidade.getId() == cityId) {
                    posicaoSelecionada = i;
                }

                i++;
            }

            Log.d(logTag, "cidadeIndex: " + posicaoSelecionada);


            CharSequence[] items = cidadeNomes.toArray(new CharSequence[cidadeNomes.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setCancelable(true);
            // A tap applies the choice at once: cityId and the field text change right away, and
            // OK only dismisses the dialog.
            builder.setSingleChoiceItems(items, posicaoSelecionada,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Cidade cidade = cities.get(which);

                                if (cidade != null) {
                                    cityId = cidade.getId();
                                    cityInput.setText(cidade.getNome());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

            // The handler is empty because the choice was already stored when the row was tapped.
            builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            cityDialog = builder.create();
            cityDialog.setTitle(getString(R.string.msg_select_one_option));
            cityDialog.show();
        }

    }

    private void showStateDialog() {
        // Reloaded on every open, so the list matches whatever AppStorage holds at that moment.
        states = AppStorage.getStates(context);

        if (states == null || states.size() == 0) {
            return;
        }

        // Same preselection rule as the city dialog: the index whose id equals stateId, otherwise
        // the first entry.
        if (stateDialog == null || !stateDialog.isShowing()) {
            int posicaoSelecionada = 0;
            List<String> estadoNomes = new ArrayList<>();
            int i = 0;

            for (Estado estado : states) {
                estadoNomes.add(estado.getNome());

                if (stateId > 0 && estado.getId() == stateId) {
                    posicaoSelecionada = i;
                }

                i++;
            }

            Log.d(logTag, "estadoIndex: " + posicaoSelecionada);


            CharSequence[] items = estadoNomes.toArray(new CharSequence[estadoNomes.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setCancelable(true);
            builder.setSingleChoiceItems(items, posicaoSelecionada,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Estado estado = states.get(which);

                                if (estado != null) {
                                    //Caso seja a primeira seleção, ou uma seleção diferente
                                    if (estado.getId() != stateId) {
                                        cityInput.setText(getString(R.string.label_carregando));
                                        stateId = estado.getId();
                                    }

                                    stateId = estado.getId();
                                    stateInput.setText(estado.getNome());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

            builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            stateDialog = builder.create();
            stateDialog.setTitle(getString(R.string.msg_select_one_option));
            stateDialog.show();
        }

    }

    /**
     * Always sets the name, sets the phone only when it is non-blank, and loads the avatar only
     * when a photo URL exists. Errors are printed and swallowed, so a bad record can leave the
     * form partly filled.
     */
    private void loadUserData() {
        try {
            if (currentUser != null) {

                nameInput.setText(currentUser.getName());

                if (!AppUtils.isBlank(currentUser.getPhone())) {
                    phoneInput.setText(currentUser.getPhone());
                }

                String avatarUrl = currentUser.getPhoto();

                if (!AppUtils.isBlank(avatarUrl)) {
                    // The current-time suffix makes every URL different, so Picasso fetches the
                    // image again instead of reusing a copy cached under the same URL; ic_account
                    // is shown if the load fails.
                    RequestCreator requestCreator = Picasso.with(context).load(currentUser.getPhoto() + "?data" + System.currentTimeMillis());
                    requestCreator.error(R.drawable.ic_account);
                    requestCreator.into(avatarImage);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Without a connection the method returns before any view is bound, so the fields, button
        // and listeners stay unset.
        if (!NetworkUtils.isConnected(context)) {
            NetworkUtils.showNoConnectionDialog(this, true);

            return;
        }

        progressBar = findViewById(R.id.progressBarLoading);
        currentUser = AppStorage.getUser(context);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.title_activity_profile));


        //Campos do formulario
        nameInput = findViewById(R.id.editTextName);
        phoneInput = findViewById(R.id.editTextTelefone);
        stateInput = findViewById(R.id.editTextEstado);
        cityInput = findViewById(R.id.editTextCidade);

        Spinner spinnerState = findViewById(R.id.spinnerUF);
        Spinner spinnerCity= findViewById(R.id.spinnerCidade);
        avatarImage = findViewById(R.id.imageViewAvatar);

        //Layouts dos campos do formulario
        nameLayout = findViewById(R.id.textInputLayoutName);
        phoneLayout = findViewById(R.id.textInputLayoutTelefone);
        cityLayout = findViewById(R.id.textInputLayoutCidade);
        stateLayout = findViewById(R.id.textInputLayoutEstado);

        //Botoes
        updateButton = findViewById(R.id.btnUpdate);

        //Eventos
        updateButton.setOnClickListener(this);
        // All four listeners point to this activity, and onClick tells them apart by comparing the
        // view.
        avatarImage.setOnClickListener(this);
        stateInput.setOnClickListener(this);
        cityInput.setOnClickListener(this);

        loadUserData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.actions_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Started without a result, so coming back from the password screen does not run
        // onActivityResult here.
        if (id == R.id.action_change_password) {
            Intent i = new Intent(context, ChangePasswordActivity.class);

            startActivity(i);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends nome and telefone from the given user, plus cidadeId as a decimal string when cityId
     * is positive; no state id is sent. The user id is passed twice with the stored token.
     */
    private void updateProfile(User user) {
        try {
            showProgress();

            //Executar a chamada para Api
            OpinionApi apiCall = ApiFactory.createService(OpinionApi.class);

            //Montar parametros para a chamada
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("nome", user.getName());
            paramsMap.put("telefone", user.getPhone());

            if (cityId > 0) {
                paramsMap.put("cidadeId", "" + cityId);
            }

            Log.i(logTag, "Params: " + paramsMap);

            //Preparar a chamada
            Call<BaseReturn> call = apiCall.updateUser(user.getId(), AppStorage.getAccessToken(context), user.getId(), paramsMap);
            //Efetuar chamada
            call.enqueue(new Callback<BaseReturn>() {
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
                                // The body carries its own status code, so an expired session
                                // inside an HTTP success is checked before the 200 case.
                                if (resultData.getStatusCode() == 401) {
                                    AppStorage.logout(context);
                                } else {
                                    if (resultData.getStatusCode() == 200) {
                                        // The server's user replaces currentUser and is saved, so
                                        // later reads from AppStorage see it; the form fields are
                                        // not refilled here.
                                        currentUser = resultData.getData().getUser();
                                        AppStorage.saveUser(context, currentUser);
                                        AppUtils.showToast(context, resultData.getMessage());
                                    } else {
                                        AppUtils.showRedSnackbar(activity, resultData.getMessage());
                                    }
                                }
                            } else {
                                AppUtils.showToast(context, getString(R.string.rest_msg_error_return_null));
                            }
                        } else {
                            // For a non-2xx reply the body is read once as text and parsed with
                            // Gson into BaseReturn, so the server message is shown and a 401 still
                            // logs out.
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


                    // Runs after every onResponse branch, including the catch, so the update
                    // button always returns.
                    resetUi();
                }
            });
        } catch (Exception ex) {
            // Reached if building or enqueuing the call throws; the spinner shown at the start is
            // swapped back for the button.
            ex.printStackTrace();
            showButton();
            AppUtils.showToast(context, getString(R.string.msg_error_complete_request));
        }
    }

}
