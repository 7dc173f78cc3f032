/*
 * Shows the first stored survey question as a group of radio options, styled with the stored
 * institutional colours and images, and sends the chosen option to the server. onCreate opens
 * RatingActivity when there is no survey or the first survey has no options. Otherwise it builds
 * the header, populateOptions fills the radio group, and an idle-timeout loop may start. Picking
 * an option sets selectedOption, and the send button calls submitSurvey. With no answer,
 * submitSurvey opens SurveyResultActivity; otherwise sendRating posts deviceId and surveyOptionId
 * through Retrofit. A reply with status 200 saves the returned surveys and opens AdsActivity, as
 * does the idle loop after 20 seconds without a touch.
 */
package com.melmera.opinionapp.survey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.palette.graphics.Palette;

import com.squareup.picasso.Picasso;

import com.crashlytics.android.Crashlytics;
import com.melmera.opinionapp.R;
import com.melmera.opinionapp.AppStorage;
import com.melmera.opinionapp.ads.AdsActivity;
import com.melmera.opinionapp.TimeoutActivity;
import com.melmera.opinionapp.api.ApiFactory;
import com.melmera.opinionapp.api.OpinionApi;
import com.melmera.opinionapp.util.NetworkUtils;
import com.melmera.opinionapp.util.AppUtils;
import com.melmera.opinionapp.entity.Institutional;
import com.melmera.opinionapp.entity.Survey;
import com.melmera.opinionapp.entity.SurveyOption;
import com.melmera.opinionapp.entity.response.BaseReturn;
import com.melmera.opinionapp.rating.RatingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity Pesquisa
 */
public class SurveyActivity extends TimeoutActivity implements View.OnClickListener{

    private final String tag = SurveyActivity.class.getSimpleName();
    private ImageView backgroundImage;
    private ImageView logoImage;
    private TextView titleText;
    private TextView questionText;

    private Activity activity = this;
    private Context context = this;

    List<View> ratingViews = new ArrayList<>();
    private ProgressBar progressBar;
    private Button sendButton;

    /**
     * Set to surveys.get(0) by populateOptions; the radio listener searches its options.
     */
    Survey survey;
    List<Survey> surveys = new ArrayList<>();
    /**
     * Null until a radio button is checked; submitSurvey treats null as no answer picked.
     */
    SurveyOption selectedOption;
    /**
     * Counts Back presses so that single stray presses do not leave the survey.
     */
    int backPressCount =0;
    Institutional institutional =null;
    /**
     * Set once by startTimeout and cleared in onDestroy; a non-null handler stops a second loop
     * from starting.
     */
    protected Handler handler;
    protected Runnable timeoutTask;

    /**
     * OnBackPressed
     */
    @Override
    public void onBackPressed() {
        // Pre-increment means presses 1 to 4 are only counted and press 5 finishes; the count is
        // never reset while the activity lives.
        if(++backPressCount >=5) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
    }

    /**
     * Listener dos metodos de click da classe
     */
    @Override
    public void onClick(View v) {
        // Any click restarts the idle clock before the click is handled.
        recordLastTouch();
        if(v.equals(sendButton)){
            // When offline, a red snackbar is shown and nothing is sent.
            if(!NetworkUtils.isConnected(context)){
                AppUtils.showRedSnackbar(activity,getString(R.string.no_internet_connection));
            }else{
                submitSurvey();
            }

        }
    }

    /**
     * Chamado ao iniciar a activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        Log.d(tag, "#onCreate: SurveyActivity");
        // Offline at start: only a dialog is shown, and none of the views or timers below are set
        // up.
        if(!NetworkUtils.isConnected(context)){
            NetworkUtils.showNoConnectionDialog(this,true);
        }else{

            //Recupera o usuario do repositorio
            AppStorage.getUser(context);

            //Recuperar Ultimo advertise da lista armazenada
            AppStorage.getLastAdvertise(context);

            //Recuperar institucional do repositorio local
            institutional =AppStorage.getInstitutional(context);

            //Carrega os totais nos indicadores
            super.showTotals();

            // Only the first survey is used; size() is called directly, so getSurveys must return
            // a list.
            surveys = AppStorage.getSurveys(context);

            // An empty list and a first survey with no options both lead to RatingActivity,
            // returning before any view or timer is set up.
            if(surveys.size() ==0){
                //Abrir tela de Feedback para avaliacao
                finish();
                startActivity(new Intent(context,RatingActivity.class));
                return;
            }else if(surveys.get(0).getSurveyOptions().size() ==0){
                //Abrir tela de Feedback para avaliacao
                finish();
                startActivity(new Intent(context,RatingActivity.class));
                return;
            }

            // institutional is dereferenced from here on, so a connected start with surveys needs
            // getInstitutional to return an object.
            Log.d(tag,"===> TITLE "+institutional.getTitle());
            Log.d(tag,"===> DESCRIPTION "+institutional.getAbout());
            titleText=findViewById(R.id.textViewTitle);
            // The header shows the institutional about text; getTitle is only logged.
            titleText.setText(institutional.getAbout());
            // Colours are strings for Color.parseColor, such as "#FF0000"; a malformed value makes
            // parseColor throw IllegalArgumentException.
            if(!AppUtils.isBlank(institutional.getColorText())){
                titleText.setTextColor(Color.parseColor(institutional.getColorText()));
            }
            logoImage=findViewById(R.id.imageViewSelo);
            Log.d(tag,"===> LOGO "+AppStorage.getInstitutional(context).getImageLogo());
            // The logo and the header load only when a URL is set; a blank URL leaves the layout's
            // image in place.
            if(!AppUtils.isBlank(AppStorage.getInstitutional(context).getImageLogo()))
                Picasso.with(context)
                        .load(AppStorage.getInstitutional(context).getImageLogo())
                        .into(logoImage);

            backgroundImage= findViewById(R.id.imageViewBackground);
            Log.d(tag,"===> HEADER "+AppStorage.getInstitutional(context).getImageHeader());
            if(!AppUtils.isBlank(AppStorage.getInstitutional(context).getImageHeader()))
                Picasso.with(context)
                        .load(AppStorage.getInstitutional(context).getImageHeader())
                        .into(backgroundImage,new com.squareup.picasso.Callback() {
                            @Override
                            public void onError() {

                            }
                            @Override
                            public void onSuccess() {
                                // After the header loads, Palette takes the header bitmap's
                                // vibrant swatch, and its title colour replaces the colorText set
                                // above because it runs later; without a vibrant swatch the parsed
                                // colour stays.
                                Palette.from(((BitmapDrawable)backgroundImage.getDrawable()).getBitmap())
                                        .generate(new Palette.PaletteAsyncListener() {
                                            @Override
                                            public void onGenerated(Palette palette) {
                                                final Palette.Swatch textSwatch =  palette.getVibrantSwatch();
                                                if (textSwatch != null) {
                                                    Log.d(tag,"===> setTextColor "+textSwatch.getTitleTextColor());
                                                    titleText.setTextColor(textSwatch.getTitleTextColor());
                                                }
                                            }
                                        });
                            }
                        });

            RelativeLayout relativeLayout=findViewById(R.id.relativeLayoutHeader);

            questionText=findViewById(R.id.textViewPergunta);
            // As for the title, a blank colorText or colorAccent keeps the layout colour here and
            // on the button below.
            if(!AppUtils.isBlank(institutional.getColorText())){
                questionText.setTextColor(Color.parseColor(institutional.getColorText()));
            }

            //Progressbar
            progressBar = findViewById(R.id.progressBarLoading);

            sendButton= findViewById(R.id.btnSendRating);
            sendButton.setOnClickListener(this);
            if(!AppUtils.isBlank(institutional.getColorAccent())){
                sendButton.setBackgroundColor(Color.parseColor(institutional.getColorAccent()));
            }

            // populateOptions uses questionText, sendButton and institutional, so it must stay
            // after they are assigned.
            populateOptions();
            // Keeps the screen awake while the survey waits for input.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Restarts the idle clock, so the 20-second window begins now.
            lastTouchMillis = System.currentTimeMillis();
            // The idle loop starts only when the auto-ads setting is on; getNotificationConfig
            // must return an object here.
            if(AppStorage.getNotificationConfig(context).getAutoAds()) {
                startTimeout();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag, "#onDestroy: SurveyActivity");
        try {
            // Removing the pending callback stops the loop from calling openAds after the screen
            // is gone.
            if (handler != null && timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
                handler =null;
                timeoutTask =null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return(true);
        }

        return(super.onOptionsItemSelected(item));
    }

    private void populateOptions(){
        RadioGroup radioGroup= findViewById(R.id.radioGroupSurvey);

        if(surveys.size()  >0) {
            survey = surveys.get(0);
            if (survey != null) {
                questionText.setText(survey.getQuestion());

                // One RadioButton per option, in list order; the button's tag carries the option
                // id so the listener can match the option back.
                for (SurveyOption opt : survey.getSurveyOptions()) {
                    RadioButton radioButton = new RadioButton(this);

                    radioButton.setText(opt.getAnswer());
                    radioButton.setTextAppearance(context,R.style.radioButton);
                    if(!AppUtils.isBlank(institutional.getColorText())){
                        radioButton.setTextColor(Color.parseColor(institutional.getColorText()));
                    }
                    radioButton.setTag(opt.getId());

                    RadioGroup.LayoutParams radioGroupParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // setMargins takes raw pixels: 15 on the left and right, 20 on the top and
                    // bottom.
                    radioGroupParams.setMargins(15, 20, 15, 20);
                    radioButton.setLayoutParams(radioGroupParams);

                    radioGroup.addView(radioButton);
                }

            }
        }


        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.d(tag,"radioButton: "+checkedId);
                // The checked id names one of the buttons added above; its tag is compared as text
                // with each option id, so tag 7 matches the option whose id prints as "7".
                RadioButton radioButton=findViewById(checkedId);
                recordLastTouch();
                // Choosing an option sets the button label to the send string.
                sendButton.setText(getString(R.string.btn_send));
                // Stops at the first match; if none matches, selectedOption keeps its previous
                // value.
                for(SurveyOption surveyOption :survey.getSurveyOptions()){
                    if(String.valueOf(surveyOption.getId()).equals(radioButton.getTag().toString())) {
                        selectedOption = surveyOption;
                        Log.d(tag, "surveyOption: " + selectedOption.getAnswer());
                        break;
                    }
                }
            }
        });
    }


    /**
     * Returns the screen to its idle state after a request: the button is shown, the spinner is
     * hidden, and any rating bars in ratingViews are cleared and enabled.
     */
    private void resetSendState(){
        sendButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        for(View view : ratingViews){
            ((RatingBar) view.findViewById(R.id.ratingBar)).setProgress(0);
            view.findViewById(R.id.ratingBar).setEnabled(true);
        }
    }

    /**
     * Finishes before starting AdsActivity so this survey does not stay on the back stack; the
     * FROM extra names the calling screen.
     */
    private void openAds(){
        finish();
        Intent intent = new Intent(context, AdsActivity.class);
        intent.putExtra("FROM","SurveyActivity");
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    private void submitSurvey(){
        try {
            // With no option picked, nothing is sent and the results screen opens instead.
            if(selectedOption==null){
                finish();
                startActivity(new Intent(context,SurveyResultActivity.class));
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                return;
            }
            sendRating();
        }catch (Exception e){
            e.printStackTrace();
            AppUtils.showToast(context,getString(R.string.msg_error_complete_request));
        }
    }

    /**
     * Enviar coleta da Distribuicao para o Servidor
     */
    private void sendRating(){

        try {
            // Hides the send button before the call, so it cannot be tapped again while the
            // request is pending.
            showLoading();

            //Obter referência para a interface Retrofit
            OpinionApi service = ApiFactory.createService(OpinionApi.class);

            //Preparar parametros
            Map<String, String> params = new HashMap<>();
            // The request is a string map: the Android device id plus the chosen option id
            // converted to text.
            params.put("deviceId",AppUtils.getAndroidId(context));
            params.put("surveyOptionId",selectedOption.getId()+"");

            Log.i(tag, "Params: " + params);

            // createSurvey only builds the call, which is sent by enqueue below;
            // AppUtils.uploadSurvey gets the same params first.
            Call<BaseReturn> call = service.createSurvey(params);
            AppUtils.uploadSurvey(context,params);

            //Enfileirar Requisicao RETROFIT
            call.enqueue(new Callback<BaseReturn>() {
                @Override
                public void onResponse(Call<BaseReturn> call, Response<BaseReturn> response) {
                    try {
                        // HTTP success is not enough on its own: the body must be non-null and its
                        // statusCode must be 200 before surveys are saved and ads open.
                        if (response.isSuccessful()) {
                            resetSendState();
                            BaseReturn returnVO = response.body();
                            if (returnVO != null) {
                                if(returnVO.getStatusCode() ==200){
                                    if(returnVO.getData().getSurvey()!=null) {
                                        // The single returned survey is appended to the returned
                                        // list, and that combined list goes to saveSurveys.
                                        returnVO.getData().getSurveys().add(returnVO.getData().getSurvey());
                                        //Salvar resultados de pesquisas para exibicao
                                        AppStorage.saveSurveys(context, returnVO.getData().getSurveys());
                                    }
                                    // Ads open on any 200 reply, even when no survey came back to
                                    // save.
                                    openAds();
                                }else{
                                    // Any other status code shows the server's message in a red
                                    // snackbar, and the screen stays.
                                    AppUtils.showRedSnackbar(activity,returnVO.getMessage(),32);
                                }
                            }else{
                                AppUtils.showToast(context,getString(R.string.rest_msg_error_return_null));
                            }
                        } else {
                            // string() reads and consumes the error body; an exception thrown here
                            // is caught below, which also resets the send state.
                            Log.e("DOE",response.errorBody().string());
                            AppUtils.showToast(context,getString(R.string.rest_msg_fail_call_service));
                            resetSendState();
                        }

                    } catch (Exception e) {
                        resetSendState();
                        e.printStackTrace();
                        AppUtils.showToast(context, getString(R.string.rest_msg_error_proccess_return));
                    }
                    finishResponse();
                }

                private void finishResponse(){
                }

                @Override
                public void onFailure(Call<BaseReturn> call, Throwable t) {
                    // Network or conversion failure: a toast is shown and the button returns.
                    t.printStackTrace();
                    AppUtils.showToast(context, getString(R.string.rest_msg_error_call_service));
                    resetSendState();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            resetSendState();
            AppUtils.showToast(context,getString(R.string.msg_error_complete_request));
        }
    }


    /**
     * Counts as activity, so the 20-second idle window starts again when a send begins.
     */
    private void showLoading(){
        recordLastTouch();
        sendButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        for(View view : ratingViews){
            view.findViewById(R.id.ratingBar).setEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return(true);
    }

    /**
     * Iniciar Verificador de Timeout
     */
    private void startTimeout(){
        try {
            // A second call while a loop already exists returns at once, so only one loop runs.
            if(handler!=null)
                return;

            handler = new Handler();
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    // Worked case: with lastTouchMillis at 100000 and now at 125000, diff is
                    // 105000, which is at least 100000, so ads open; at now 115000, diff is 95000
                    // and the check repeats in 1000 ms.
                    long diff = System.currentTimeMillis()-20000L;
                    if(diff >= lastTouchMillis){
                        openAds();
                    }else{
                        // Posts itself again every second; the loop ends only by opening ads or by
                        // onDestroy removing it.
                        handler.postDelayed(timeoutTask, 1000);
                    }
                }
            };
            // The first check runs at once on the calling thread; later checks run on the Handler
            // bound to that thread's looper.
            timeoutTask.run();

        }catch (Exception e){
            e.printStackTrace();
            // Failures are printed and also reported to Crashlytics.
            Crashlytics.logException(e);
        }
    }
}
