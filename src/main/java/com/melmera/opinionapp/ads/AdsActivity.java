/*
 * Shows one stored advertisement full screen, then moves on to the rating screen after five
 * seconds, or earlier when the product image is tapped. onCreate picks the ad that comes after the
 * last one shown, saves it as the new last ad, fills its texts and images, and starts a
 * five-second timer that keeps the screen on while it runs. Once the product image loads, Palette
 * takes a vibrant colour from it and applies it to the texts. openRatingScreen is the one exit to
 * the rating screen, and onDestroy cancels the timer so it cannot fire after the activity is gone.
 */
package com.melmera.opinionapp.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.palette.graphics.Palette;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.melmera.opinionapp.AppStorage;
import com.melmera.opinionapp.R;
import com.melmera.opinionapp.entity.Advertise;
import com.melmera.opinionapp.rating.RatingActivity;
import com.melmera.opinionapp.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class AdsActivity extends Activity {
    private TextView titleText,infoText,hourText;
    private ImageView productImage,sealImage;
    private CircularProgressBar loadingProgress;
    private String fromSource;
    CountDownTimer countDownTimer;
    private final String TAG = AdsActivity.class.getSimpleName();
    private Context context = this;
    /**
     * Starts as the last ad saved in storage and is replaced in onCreate by the ad chosen to show
     * now.
     */
    Advertise advertise = null;
    List<Advertise> advertises = new ArrayList<>();

    /**
     * Counts the timer's once-per-second ticks; it is only incremented.
     */
    private int tickCount = 0;

    /**
     * The back key exits only on its fifth press, so a single accidental press does not leave the
     * ad screen.
     */
    int backPressCount = 0;
    @Override
    public void onBackPressed() {
        backPressCount++;
        if(backPressCount >= 5) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads);
        Log.d(TAG, "#onCreate: AdsActivity");
        advertises = AppStorage.getAds(context);
        advertise = AppStorage.getLastAdvertise(context);

        titleText = findViewById(R.id.textViewTitle);
        hourText = findViewById(R.id.textViewHour);
        infoText = findViewById(R.id.textViewInfo);
        productImage = findViewById(R.id.imageViewProduct);
        sealImage = findViewById(R.id.imageViewSelo);
        ProgressBar loading = findViewById(R.id.progressBarLoading);

        sealImage.setVisibility(View.GONE);
        AppStorage.getUser(context);

        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            // The "FROM" extra is only logged.
            fromSource = extras.getString("FROM");
        }
        Log.d(TAG, "#FROM:" + fromSource);

        if(advertises.size() == 0){
            finish();
        }

        // Pick the ad after the last one shown, wrapping around to the first
        for (Advertise adsAtual :advertises) {
            // Picks the first ad, in list order, whose id is greater than the last shown id, and
            // wraps to the first ad when the last shown id matches the final list entry. For ids
            // [3, 5, 8] with last shown 5, the result is 8; with last shown 8, the result is 3.
            // This gives the next ad only when the list is sorted by ascending id.
            if(advertises.get(advertises.size()-1).getId() == advertise.getId()){
                advertise = advertises.get(0);
                break;
            }else if(advertise.getId() < adsAtual.getId()){
                advertise = adsAtual;
                break;
            }
        }

        Log.d(TAG, "#ATUAL mAdvertise.getId():" + advertise.getId());

        // Saving the chosen ad right away means the next visit starts after it, even if this
        // screen is left early.
        AppStorage.saveLastAdvertise(context,advertise);

        titleText.setText(advertise.getTitle());
        infoText.setText(advertise.getImageInfo());
        hourText.setText(advertise.getOfficeHour());

        Picasso.with(context)
                .load(advertise.getImage())
                .into(productImage, new Callback() {
                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onSuccess() {
                        // Get color
                        Palette.from(((BitmapDrawable)productImage.getDrawable()).getBitmap()).generate(new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(Palette palette) {
                                Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();
                                // Images without a vibrant swatch keep the layout's text colours.
                                if (vibrantSwatch != null) {
                                    Log.d(TAG,"===> setTextColor "+ vibrantSwatch.getTitleTextColor());
                                    titleText.setTextColor(vibrantSwatch.getRgb());
                                    infoText.setTextColor(vibrantSwatch.getRgb());
                                    hourText.setTextColor(vibrantSwatch.getRgb());
                                }

                            }
                        });
                    }
                });

        // The institution's logo URL is used when it is not blank; otherwise the bundled logo is
        // loaded.
        if(!AppUtils.isBlank(AppStorage.getInstitutional(context).getImageLogo())) {
            Picasso.with(context)
                    .load(AppStorage.getInstitutional(context).getImageLogo())
                    .into(sealImage);
        }else{
            Picasso.with(context)
                    .load(R.drawable.logo_200x200)
                    .into(sealImage);
        }

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        loadingProgress = findViewById(R.id.circularProgressBarLoading);
        // The circular progress fills over 5000 ms, the same length as the timer below, so it
        // reaches full just as the rating screen opens.
        loadingProgress.setProgressWithAnimation(100f, 5000);
        countDownTimer = new CountDownTimer(5000, 1000) {
            public void onFinish() {
                openRatingScreen();
            }

            public void onTick(long millisUntilFinished) {
                tickCount++;
            }
        }.start();

        productImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRatingScreen();
            }
        });


        TextView textoTitulo = findViewById(R.id.textViewValor);
        TextView textoDesconto = findViewById(R.id.textViewValorDesconto);
        TextView textoTotal = findViewById(R.id.textViewValorTotal);
        LinearLayout linearTotal = findViewById(R.id.linearLayoutTotal);
        LinearLayout listItens = findViewById(R.id.linearLayoutItens);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"#onDestroy: AdsActivity");
        if(countDownTimer != null)
            countDownTimer.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void openRatingScreen() {
        // A tap and the timer, or two taps, may both arrive; only the first opens the rating screen.
        if (isFinishing()) {
            return;
        }
        // finish is called before the rating screen starts, so the ad is not left in the back
        // stack, and isFinishing is true for any later call.
        finish();
        Intent openRatingIntent = new Intent(context, RatingActivity.class);
        startActivity(openRatingIntent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
}
