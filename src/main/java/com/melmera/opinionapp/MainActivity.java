package com.melmera.opinionapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melmera.opinionapp.about.SobreActivity;
import com.melmera.opinionapp.entity.User;
import com.melmera.opinionapp.profile.ProfileActivity;
import com.melmera.opinionapp.rating.RatingActivity;

/**
 * Signed-in home screen: opens the rating loop, the about screen and the profile, and logs out.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private Context context = this;

    private Button ratingButton;
    private Button aboutButton;
    private Button profileButton;
    private Button logoutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Opened before the institution's data was loaded (as after registering): the start screen
        // loads it and opens this screen again.
        if (AppStorage.getFeedbackQuestions(context) == null) {
            startActivity(new Intent(context, SplashActivity.class));
            finish();
            return;
        }

        ratingButton = findViewById(R.id.btnRating);
        aboutButton = findViewById(R.id.btnAbout);
        profileButton = findViewById(R.id.btnProfile);
        logoutButton = findViewById(R.id.btnLogout);

        ratingButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        profileButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
    }

    /**
     * The stored user's name, read each time the screen comes back (a profile edit may change it).
     */
    @Override
    protected void onResume() {
        super.onResume();
        User user = AppStorage.getUser(context);
        if (user != null) {
            ((TextView) findViewById(R.id.textViewName)).setText(user.getName());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(logoutButton)) {
            AppStorage.logoutAndClearSession(context);
            return;
        }

        Intent intent = null;
        if (v.equals(ratingButton)) {
            intent = new Intent(context, RatingActivity.class);
        } else if (v.equals(aboutButton)) {
            intent = new Intent(context, SobreActivity.class);
        } else if (v.equals(profileButton)) {
            intent = new Intent(context, ProfileActivity.class);
        }

        if (intent != null) {
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }
}
