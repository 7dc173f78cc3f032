/*
 * Shows the stored feedback questions as rows with either a star bar or a text box, and posts the
 * answered rows to the opinion API before moving on to SurveyActivity. onCreate builds one row per
 * question into ratingViews, in the same order as questions; sendRatings depends on that order to
 * pair each row with its question id by index. The rating listeners keep ratedCount current, and
 * onClick uses it to choose between the ads screen and submitting. An optional idle timer reads
 * the last-touch time that recordLastTouch keeps fresh, and jumps to the survey once the screen
 * has been left alone.
 */
package com.melmera.opinionapp.rating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.palette.graphics.Palette;

import com.squareup.picasso.Picasso;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.melmera.opinionapp.AppStorage;
import com.melmera.opinionapp.R;
import com.melmera.opinionapp.TimeoutActivity;
import com.melmera.opinionapp.ads.AdsActivity;
import com.melmera.opinionapp.api.ApiFactory;
import com.melmera.opinionapp.api.OpinionApi;
import com.melmera.opinionapp.entity.Advertise;
import com.melmera.opinionapp.entity.Feedback;
import com.melmera.opinionapp.entity.FeedbackQuestion;
import com.melmera.opinionapp.entity.Institutional;
import com.melmera.opinionapp.entity.response.BaseReturn;
import com.melmera.opinionapp.survey.SurveyActivity;
import com.melmera.opinionapp.util.AppUtils;
import com.melmera.opinionapp.util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The screen is its own click listener, but onClick only acts on the send button; the other touch
 * handlers are anonymous listeners that only refresh the idle time.
 */
public class RatingActivity extends TimeoutActivity implements View.OnClickListener {
    private final String TAG = RatingActivity.class.getSimpleName();
    private Activity activity = this;
    private Context context = this;
    private ImageView backgroundView;
    private TextView titleView;
    private ImageView logoView;
    private Button sendButton;
    private ProgressBar progressBar;

    /**
     * Number of star bars whose rating is above zero, recomputed from every row on each rating
     * change rather than adjusted up or down.
     */
    private int ratedCount;

    /**
     * One inflated row per question, added in the same order as questions, so index i here and in
     * questions refer to the same question.
     */
    List<View> ratingViews = new ArrayList<View>();
    List<FeedbackQuestion> questions = new ArrayList<FeedbackQuestion>();
    Advertise advertise = null;
    Institutional institutional = null;

    /**
     * Raised by the back button and by the home menu item alike, so presses of both add up toward
     * the limit in onBackPressed.
     */
    int backPressCount = 0;

    @Override
    public void onBackPressed() {
        // Leaving the screen requires five presses of the back button
        backPressCount ++;

        // The fifth press finishes the screen; earlier presses only raise the count.
        if (backPressCount >= 5){
            this.finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            return;
        }
    }

    /**
     * Set to true by sendRatings for each row it sends; checked once its loop ends.
     */
    private boolean hasAnswers;
    @Override
    public void onClick(View view) {
        try {
            recordLastTouch();
            // Any other view routed here does nothing.
            if (view.equals(sendButton)){
                // ratedCount counts the rated bars and typed answers are added to it; with no stars
                // and no text, pressing send leaves for the ads screen and nothing is submitted.
                int answered = ratedCount;
                for (View row : ratingViews){
                    if (!AppUtils.isBlank(((TextView) row.findViewById(R.id.textViewInfo)).getText().toString())){
                        answered++;
                    }
                }
                // For example, 0 rated bars and 0 non-blank text boxes gives answered 0, so the
                // screen goes to AdsActivity; 1 rated bar gives 1 and the send goes ahead.
                if (answered < 1){
                    finish();
                    Intent intent = new Intent(context, AdsActivity.class);
                    intent.putExtra("FROM", "SurveyActivity");
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    return;
                }
                // The offline check comes after the empty case, so a screen with nothing answered
                // still moves on without a connection.
                if (!NetworkUtils.isConnected(context)){
                    AppUtils.showRedSnackbar(activity, getString(R.string.no_internet_connection));
                    return;
                }
                submitRatings();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);
        Log.d(TAG, "#onCreate: RatingActivity");

        AppStorage.getUser(context);

        advertise = AppStorage.getLastAdvertise(context);

        institutional = AppStorage.getInstitutional(context);

        // Returning here leaves the title, rows, send button, progress bar and idle timer unset,
        // so the dialog is the only content.
        if (!NetworkUtils.isConnected(context)){
            NetworkUtils.showNoConnectionDialog(this, true);
            return;
        }

        super.showTotals();

        // The title first gets the advertise description and is then given the institutional about
        // text, which is what stays shown.
        titleView = findViewById(R.id.textViewTitle);
        titleView.setText(advertise.getDescription());
        Log.d(TAG, "===> TITLE "+advertise.getTitle());
        Log.d(TAG, "===> DESCRIPTION "+advertise.getDescription());

        titleView = findViewById(R.id.textViewTitle);
        titleView.setText(institutional.getAbout());

        // The stored colour must be a string Color.parseColor accepts, such as a hex form like
        // #RRGGBB.
        if (!AppUtils.isBlank(institutional.getColorText())){
            titleView.setTextColor(Color.parseColor(institutional.getColorText()));
        }
        logoView = findViewById(R.id.imageViewSelo);
        Log.d(TAG, "===> LOGO "+ AppStorage.getInstitutional(context).getImageLogo());
        if (!AppUtils.isBlank(AppStorage.getInstitutional(context).getImageLogo())){
            Picasso.with(context).load(AppStorage.getInstitutional(context).getImageLogo()).into(logoView);
        }

        backgroundView = findViewById(R.id.imageViewBackground);
        Log.d(TAG, "===> HEADER "+ AppStorage.getInstitutional(context).getImageHeader());
        if (!AppUtils.isBlank(AppStorage.getInstitutional(context).getImageHeader())){
            // The callback runs only after Picasso has put the header image into backgroundView,
            // so its drawable can be read as a bitmap.
            Picasso.with(context).load(AppStorage.getInstitutional(context).getImageHeader()).into(backgroundView, new com.squareup.picasso.Callback() {
                @Override
                public void onError() {

                }

                @Override
                public void onSuccess() {
                    // Picks the title colour from the loaded header image
                    Bitmap bitmap = ((BitmapDrawable) backgroundView.getDrawable()).getBitmap();
                    // Palette works out the colours asynchronously, and the listener runs later
                    // with the result.
                    Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette palette) {
                            Palette.Swatch textSwatch = palette.getVibrantSwatch();
                            // Without a vibrant swatch, the title keeps the institutional colour
                            // set earlier.
                            if (textSwatch != null){
                                Log.d(TAG, "===> setTextColor " + textSwatch.getTitleTextColor());
                                titleView.setTextColor(textSwatch.getTitleTextColor());
                            }
                        }
                    });
                }
            });
        }

        questions = AppStorage.getFeedbackQuestions(context);
        // With no questions there is nothing to rate, so the screen goes straight to the survey
        // and nothing below runs.
        if (questions.size() == 0){
            goToSurvey();
            return;
        }

        feedbackContainer = findViewById(R.id.linearLayoutFeedbacks);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for(FeedbackQuestion question : questions){
            View view = inflater.inflate(R.layout.inflate_rating, null);

            // Text questions hide the star bar and show the text box; other questions do the
            // opposite. Both widgets stay in the row either way.
            if (question.isText()){
                view.findViewById(R.id.ratingBar).setVisibility(View.GONE);
                view.findViewById(R.id.textViewInfo).setVisibility(View.VISIBLE);
            }else{
                view.findViewById(R.id.ratingBar).setVisibility(View.VISIBLE);
                view.findViewById(R.id.textViewInfo).setVisibility(View.GONE);
            }

            EditText textViewInfo = view.findViewById(R.id.textViewInfo);
            // Every change to the text counts as a touch, so typing keeps the idle timer from
            // advancing.
            textViewInfo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    recordLastTouch();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            if (!AppUtils.isBlank(AppStorage.getInstitutional(context).getColorText())) {
                ((TextView)view.findViewById(R.id.textViewPergunta)).setTextColor(Color.parseColor(AppStorage.getInstitutional(context).getColorText()));
            }
            ((RatingBar)view.findViewById(R.id.ratingBar)).setNumStars(question.getMaxRating());
            ((RatingBar)view.findViewById(R.id.ratingBar)).setStepSize(1.0f);
            // Tints the filled stars with the institutional text colour
            if (!AppUtils.isBlank(AppStorage.getInstitutional(context).getColorText())) {
                // Layer 2 of the RatingBar progress drawable holds the filled stars, so only they
                // take the colour.
                LayerDrawable stars = (LayerDrawable) ((RatingBar) view.findViewById(R.id.ratingBar)).getProgressDrawable();
                stars.getDrawable(2).setColorFilter(Color.parseColor(AppStorage.getInstitutional(context).getColorText()), PorterDuff.Mode.SRC_ATOP);
            }
            ((RatingBar)view.findViewById(R.id.ratingBar)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick");
                    recordLastTouch();
                }
            });
            ((RatingBar)view.findViewById(R.id.ratingBar)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    Log.d(TAG, "onRatingChanged:"+rating);
                    // This counts bars, not changes: rating one bar 3 and then 4 gives 1, and
                    // clearing it gives 0.
                    ratedCount = 0;
                    // Rescans every row, so a bar set from 3 to 4 still counts once.
                    for (View row : ratingViews){
                        if (((RatingBar) row.findViewById(R.id.ratingBar)).getRating() > 0){
                            ratedCount++;
                        }
                    }
                    // The button reads "send" while any bar is rated and "next question"
                    // otherwise; a typed answer alone is still sent by onClick.
                    if (ratedCount > 0){
                        sendButton.setText(getString(R.string.btn_send));
                    }else {
                        sendButton.setText(getString(R.string.btn_next_question));
                    }
                    Log.d(TAG, "totalRating:"+ratedCount);
                    recordLastTouch();
                }
            });
            // The row goes into ratingViews before being added to the layout, so the list keeps
            // the same order as questions.
            ratingViews.add(view);
            feedbackContainer.addView(view);
            ((TextView)view.findViewById(R.id.textViewPergunta)).setText(question.getQuestion());
            ((TextView)view.findViewById(R.id.textViewPergunta)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick");
                    recordLastTouch();
                }
            });
        }

        // Reloads the advertise from storage after the rows are built.
        advertise = AppStorage.getLastAdvertise(context);
        progressBar = findViewById(R.id.progressBarLoading);

        // The send button is found only after the rows are built; the rating listener sets its
        // text, which works because rating events come after onCreate has returned.
        sendButton = findViewById(R.id.btnSendRating);
        if (!AppUtils.isBlank(institutional.getColorAccent())) {
            sendButton.setBackgroundColor(Color.parseColor(institutional.getColorAccent()));
        }
        sendButton.setOnClickListener(this);

        // Keeps the display on for as long as this window is showing.
        getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Records a touch now, so the idle window starts when the screen opens and not at an older
        // touch.
        recordLastTouch();
        // The idle timer runs only when the stored notification config turns on auto ads.
        if (AppStorage.getNotificationConfig(context).getAutoAds()){
            startAutoAdvance();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "#onDestroy: RatingActivity");
        try {
            // Removing the pending runnable stops a scheduled check from calling goToSurvey after
            // the screen is gone; nulling the fields ends the timer.
            if(autoHandler != null && autoRunnable != null){
                autoHandler.removeCallbacks(autoRunnable);
                autoHandler = null;
                autoRunnable = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // The home button acts as one back press, so it also counts toward the five needed to
            // leave.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    LinearLayout feedbackContainer;

    /**
     * Undoes showLoading and also clears every star bar to zero; typed text stays in place.
     */
    private void resetSendState(){
        sendButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        for (View view : ratingViews){
            ((RatingBar) view.findViewById(R.id.ratingBar)).setProgress(0);
            ((RatingBar) view.findViewById(R.id.ratingBar)).setEnabled(true);
        }
    }

    /**
     * Finishes this screen before starting SurveyActivity, so going back from the survey does not
     * return here.
     */
    private void goToSurvey(){
        finish();
        Intent intent = new Intent(context, SurveyActivity.class);
        intent.putExtra("FROM", "RatingActivity");
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Each answered row becomes a Feedback, and its JSON goes into a form map under a key indexed
     * by question position, not by answer count. For example, if rows 0 and 2 are answered, the
     * keys are feedbacks[0] and feedbacks[2].
     */
    private void sendRatings() {
        try{
            showLoading();
            OpinionApi service = ApiFactory.createService(OpinionApi.class);
            Map<String, String> options = new HashMap<>();
            Gson gson = new Gson();
            List<Feedback> feedbacks = new ArrayList<>();
            int i = 0;
            for (View view : ratingViews){
                // The float rating is rounded to an int; with a step size of 1 it is already
                // whole.
                int rating = Math.round(((RatingBar) view.findViewById(R.id.ratingBar)).getRating());
                if (rating > 0 || !AppUtils.isBlank(((TextView) view.findViewById(R.id.textViewInfo)).getText().toString())) {
                    // Text rows send a rating of 0, and star rows send the text of their hidden
                    // text box.
                    Feedback feedback = new Feedback(questions.get(i).getId(), rating, ((TextView) view.findViewById(R.id.textViewInfo)).getText().toString());
                    feedbacks.add(feedback);
                    String json = gson.toJson(feedback);
                    options.put("feedbacks[" + i + "]", json);
                    hasAnswers = true;
                }
                i++;
            }

            // If no row was added, the screen moves on to the survey without making a request.
            if (!hasAnswers){
                goToSurvey();
                return;
            }

            Log.i(TAG, "Params: "+options);
            // The same feedback list goes to AppUtils.uploadFeedback before the API request is
            // queued.
            AppUtils.uploadFeedback(context, feedbacks);
            Call<BaseReturn> postCall = service.createFeedbacks(options);
            // The call runs asynchronously; Retrofit on Android delivers these callbacks on the
            // main thread, so they can touch views.
            postCall.enqueue(new Callback<BaseReturn>() {
                @Override
                public void onFailure(Call<BaseReturn> call, Throwable throwable) {
                    throwable.printStackTrace();
                    AppUtils.showToast(context, getString(R.string.rest_msg_error_call_service));
                    resetSendState();
                    return;
                }

                private void done(){
                }

                @Override
                public void onResponse(Call<BaseReturn> call, Response<BaseReturn> response) {
                    try{
                        // A 2xx HTTP status is required first, and then the body's own status code
                        // must be 200 before the screen moves on.
                        if(response.isSuccessful()){
                            resetSendState();
                            BaseReturn baseReturn = response.body();
                            if(baseReturn != null){
                                if (baseReturn.getStatusCode() == 200) {
                                    goToSurvey();
                                }else{
                                    // A non-200 body keeps the user on this screen, with the
                                    // server's message shown and the form reset.
                                    AppUtils.showRedSnackbar(activity, baseReturn.getMessage(), 32);
                                }
                            }else{
                                // A null body also keeps the user here, after resetSendState has
                                // already re-enabled the form.
                                AppUtils.showToast(context, getString(R.string.rest_msg_error_return_null));
                            }

                        }else{
                            // For non-2xx responses, the error body text goes to the log before
                            // the form is reset.
                            Log.e("TALBOT", response.errorBody().string());
                            AppUtils.showToast(context, getString(R.string.rest_msg_fail_call_service));
                            resetSendState();
                        }
                    }catch (Exception e){
                        resetSendState();
                        e.printStackTrace();
                        AppUtils.showToast(context, getString(R.string.rest_msg_error_proccess_return));
                    }
                    done();
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
            resetSendState();
            AppUtils.showToast(context, getString(R.string.msg_error_complete_request));
        }
    }

    /**
     * Counts as a touch, then hides the send button, shows the spinner and locks the star bars
     * while the request is in flight; text boxes stay editable.
     */
    private void showLoading(){
        recordLastTouch();
        sendButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        for (View view : ratingViews){
            ((RatingBar) view.findViewById(R.id.ratingBar)).setEnabled(false);
        }
    }

    /**
     * Both fields stay null while the idle timer is off; onDestroy clears them again.
     */
    protected Handler autoHandler;
    protected Runnable autoRunnable;
    // Moves on to the survey after 20 seconds without any touch, checking every second
    private void startAutoAdvance() {
        try{
            // A handler that already exists means the timer is running, so a second start is
            // ignored.
            if (autoHandler != null){
                return;
            }
            autoHandler = new Handler();
            autoRunnable = new Runnable() {
                @Override
                public void run() {
                    // For example, with the last touch at 100000 ms, a check at 115000 gives ts
                    // 95000, which is below it, so the check runs again in a second; a check at
                    // 120000 gives 100000, which is not below it, so the screen advances.
                    long ts = System.currentTimeMillis()-20000;
                    if (ts < lastTouchMillis){
                        autoHandler.postDelayed(autoRunnable, 1000);
                    }
                    else {
                        // After advancing, the runnable does not reschedule itself.
                        goToSurvey();
                    }
                }
            };
            // The first check runs at once, on the calling thread; later ones go through the
            // handler.
            autoRunnable.run();
        }catch (Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Called from onClick once at least one answer exists and the device is online.
     */
    private void submitRatings() {
        try {
            sendRatings();
        }catch(Exception e){
            e.printStackTrace();
            AppUtils.showToast(context, getString(R.string.msg_error_complete_request));
        }
    }
}
