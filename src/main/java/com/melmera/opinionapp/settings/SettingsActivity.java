/*
 * Settings screen with three switches for automatic ads, vibration and audio, backed by the
 * ConfiguracaoSistema object that AppStorage keeps. onCreate loads that config once, shows a fixed
 * version label, seeds the switches when the config exists, and attaches listeners. Each toggle
 * changes one field of the same config object and saves the whole object. Back and the toolbar
 * home button both finish with a slide-out-to-right animation.
 */
package com.melmera.opinionapp.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melmera.opinionapp.AppStorage;
import com.melmera.opinionapp.R;
import com.melmera.opinionapp.entity.ConfiguracaoSistema;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener{

    private Switch autoAdsSwitch;
    private Switch vibrateSwitch;
    private Switch audioSwitch;
    private TextView versionText;
    /**
     * The activity itself, held as Context for the AppStorage calls made from the listeners.
     */
    private Context context = this;

    @Override
    public void onBackPressed() {
        // Called after finish so that the closing screen slides out to the right.
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.title_activity_settings));

        // This single instance is captured by all three listeners, and each save writes the whole
        // object, so earlier toggles are kept rather than overwritten.
        final ConfiguracaoSistema config = AppStorage.getNotificationConfig(context);

        autoAdsSwitch= findViewById(R.id.switchButtonAutoAds);
        vibrateSwitch= findViewById(R.id.switchButtonVibrate);
        audioSwitch= findViewById(R.id.switchButtonAudio);
        versionText= findViewById(R.id.textViewVersionName);
        // The version shown is the label string plus a fixed literal; it is not read from the
        // package.
        versionText.setText(getString(R.string.label_version)+" 1.0.5");
        // When no config is stored, the switches keep their layout defaults.
        if(config!=null){
            vibrateSwitch.setChecked(config.getNotificacaoVibrar());
            audioSwitch.setChecked(config.getNotificacaoAudio());
            autoAdsSwitch.setChecked(config.getAutoAds());
        }
        // Listeners are attached only after setChecked, so seeding the initial states does not
        // trigger saves.
        autoAdsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.setAutoAds(isChecked);
                AppStorage.saveNotificationConfig(context,config);
            }
        });
        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.setNotificacaoVibrar(isChecked);
                AppStorage.saveNotificationConfig(context,config);
            }
        });
        audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.setNotificacaoAudio(isChecked);
                AppStorage.saveNotificationConfig(context,config);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated shows an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow behaves exactly like Back.
            case android.R.id.home:
                onBackPressed();
                return(true);
        }

        return(super.onOptionsItemSelected(item));
    }
}
