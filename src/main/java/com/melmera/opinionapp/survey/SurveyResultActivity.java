/*
 * Shows the last stored survey's options as bars scaled to their share of all votes, with the
 * institutional logo and the last advertise title. After seven seconds it replaces itself with
 * AdsActivity. onCreate reads everything from AppStorage; without a connection it only shows a
 * dialog, and without a stored survey it moves on to RatingActivity. A circular bar animates to
 * 100 over the same seven seconds that the CountDownTimer runs, and onDestroy cancels that timer.
 */
package com.melmera.opinionapp.survey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.melmera.opinionapp.AppStorage;
import com.melmera.opinionapp.R;
import com.melmera.opinionapp.ads.AdsActivity;
import com.melmera.opinionapp.entity.Advertise;
import com.melmera.opinionapp.entity.Survey;
import com.melmera.opinionapp.entity.SurveyOption;
import com.melmera.opinionapp.rating.RatingActivity;
import com.melmera.opinionapp.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tela de Visualzacao de resultados
 */
public class SurveyResultActivity extends AppCompatActivity implements View.OnClickListener{

    private final String tag = SurveyResultActivity.class.getSimpleName();
    private Activity activity = this;
    private Context context = this;

    private ImageView logoImage;
    private TextView titleText;
    private TextView questionText;
    private Button sendButton;
    private CircularProgressBar progressBar;

    Survey survey;
    LinearLayout resultsContainer;
    List<View> resultViews = new ArrayList<>();
    Advertise advertise = null;
    private int elapsedTicks=0;
    private CountDownTimer countDownTimer;


    /**
     * Left empty so Back cannot leave the results before the timer moves on.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {

        // The button only shows a fixed toast; it does not navigate.
        if(v.equals(sendButton)){
            Toast.makeText(activity,"Cadastrar",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_result);
        Log.d(tag, "#onCreate: SurveyResultActivity");

        if(!NetworkUtils.isConnected(context)){
            NetworkUtils.showNoConnectionDialog(this,true);
        }else {
            questionText = findViewById(R.id.textViewPergunta);

            //Carrega do repositório local
            survey = AppStorage.getLastSurvey(context);
            // Read unconditionally and used for the title below, so a stored advertise is needed
            // whenever a survey exists.
            advertise = AppStorage.getLastAdvertise(context);
            RelativeLayout relativeLayout = findViewById(R.id.relativeLayoutHeader);


            resultsContainer = findViewById(R.id.linearLayoutFeedbacks);

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            logoImage = findViewById(R.id.imageViewSelo);
            Picasso.with(context)
                    .load(AppStorage.getInstitutional(context).getImageLogo())
                    .into(logoImage);

            if (survey != null) {
                questionText.setText(survey.getQuestion());


                // The sum of all counts is each bar's max, so each bar shows its option's share;
                // counts 3, 5 and 2 give a max of 10 and bars filled 30%, 50% and 20%.
                int total = 0;
                for (SurveyOption opt : survey.getSurveyOptions()) {
                    total += opt.getCount();
                }

                for (SurveyOption opt : survey.getSurveyOptions()) {
                    // Each option gets its own inflated row, kept in resultViews and added to the
                    // container in option order; the row's textViewPergunta shows the answer, not
                    // the question.
                    View view = inflater.inflate(R.layout.inflate_survey_result, null);

                    ((NumberProgressBar) view.findViewById(R.id.numberProgressBarSurveyResult)).setMax(total);
                    ((NumberProgressBar) view.findViewById(R.id.numberProgressBarSurveyResult)).setProgress(opt.getCount());

                    resultViews.add(view);
                    resultsContainer.addView(view);

                    TextView textView = view.findViewById(R.id.textViewPergunta);
                    textView.setText(opt.getAnswer());

                }

                titleText = findViewById(R.id.textViewTitle);
                titleText.setText(advertise.getTitle());


                //Progressbar
                progressBar = findViewById(R.id.circularProgressBarLoading);

                sendButton = findViewById(R.id.btnSendRating);
                sendButton.setOnClickListener(this);

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


                // Animates the ring to 100 over 7000 ms, the timer's length, so the ring is full
                // as the screen leaves.
                progressBar.setProgressWithAnimation(100,7000);

                // Ticks every 1000 ms, and onFinish replaces this screen with the ads screen.
                // onDestroy cancels it, so a screen that is gone opens nothing.
                countDownTimer = new CountDownTimer(7000,1000){
                    @Override
                    public void onTick(long l) {
                        elapsedTicks++;
                    }

                    @Override
                    public void onFinish() {
                        // Finishes first so this screen is removed; the FROM extra tells
                        // AdsActivity which screen sent it.
                        finish();
                        Intent intent = new Intent(context, AdsActivity.class);
                        intent.putExtra("FROM","SurveyResultActivity");
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                }.start();

            }else{
                //Abrir tela de Feedback para avaliacao
                finish();
                // With no stored survey, the app moves to RatingActivity using the forward slide
                // animation.
                startActivity(new Intent(context,RatingActivity.class));
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag, "#onDestroy: SurveyResultActivity");
        if(countDownTimer != null)
            countDownTimer.cancel();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home calls the empty onBackPressed, so it only consumes the event.
                onBackPressed();
                return(true);
        }

        return(super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return(true);
    }
}
