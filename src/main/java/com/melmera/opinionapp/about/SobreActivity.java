/*
 * Shows an institution's about page with about, contact and address text, a header image, a
 * navigation drawer and a button that opens the contact screen. It also registers two launcher
 * shortcuts, one to a website and one to the contact screen. onCreate reads the stored user and
 * institution and wires every view, but only when a network connection exists; otherwise it only
 * shows a no-connection dialog and the view fields stay null. populateHeader and
 * hideAccountMenuItems fill the drawer header and hide the account items, and onActivityResult
 * repeats both calls when the profile screen returns RESULT_OK for request code 121.
 */
package com.melmera.opinionapp.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.squareup.picasso.Picasso;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.melmera.opinionapp.AppStorage;
import com.melmera.opinionapp.R;
import com.melmera.opinionapp.contact.ContactActivity;
import com.melmera.opinionapp.entity.Institutional;
import com.melmera.opinionapp.entity.User;
import com.melmera.opinionapp.login.LoginActivity;
import com.melmera.opinionapp.profile.ProfileActivity;
import com.melmera.opinionapp.settings.SettingsActivity;
import com.melmera.opinionapp.util.AppUtils;
import com.melmera.opinionapp.util.NetworkUtils;

import java.util.Arrays;

public class SobreActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = SobreActivity.class.getSimpleName();
    /**
     * Kept so that anonymous listeners can pass this activity as a Context or an Activity without
     * qualifying it as SobreActivity.this.
     */
    private Context context = this;
    private Activity activity = this;
    private ImageView avatarImage;

    private Toolbar toolbar;
    private NavigationView navigationView;
    private FloatingActionButton quoteButton;
    private ImageView backdropImage;
    private TextView aboutText;
    private TextView contactText;
    private TextView addressText;

    private User user;
    private Institutional institutional;

    /**
     * Holds the fix read on the latest tap of the address card that had location permission; it is
     * used only as the route's starting point.
     */
    private Location lastLocation;

    /**
     * Hides the profile, login and logout drawer items whenever it runs, whether or not a user is
     * stored; any failure, such as navigationView still being null, is caught and only printed.
     */
    private void hideAccountMenuItems(){
        try {
            Menu nav_Menu = navigationView.getMenu();
            nav_Menu.findItem(R.id.nav_profile).setVisible(false);
            nav_Menu.findItem(R.id.nav_login).setVisible(false);
            nav_Menu.findItem(R.id.nav_logout).setVisible(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the drawer header from the stored user if there is one, and otherwise from the
     * institution. In the institution case, tapping the header closes an open drawer and then
     * dials the institution's contact text. Exceptions are caught and printed, so a null
     * navigationView or a missing header view leaves the header unchanged.
     */
    private void populateHeader(){
        try {
            View hView =  navigationView.getHeaderView(0);
            if(hView!= null) {
                ((TextView) hView.findViewById(R.id.textViewVersionName)).setText("v1.0.5");
                if(user != null) {
                    ((TextView) hView.findViewById(R.id.textViewName)).setText(user.getName());
                    ((TextView) hView.findViewById(R.id.textViewEmail)).setText(user.getUsername());
                    ((TextView) hView.findViewById(R.id.textViewCargo)).setText(user.getProfile().getName());
                    avatarImage = hView.findViewById(R.id.circleImageViewAvatar);
                    // The avatar is loaded only for a non-blank photo URL; otherwise the layout's
                    // own image stays.
                    if (!AppUtils.isBlank(user.getPhoto())) {
                        Picasso.with(context)
                                .load(user.getPhoto())
                                .placeholder(R.drawable.ic_account_circle)
                                .error(R.drawable.ic_account_circle)
                                .into(avatarImage);
                    }

                    // Gives the header a click listener that does nothing, so tapping a logged-in
                    // header has no effect.
                    hView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

                }else{
                    ((TextView) hView.findViewById(R.id.textViewName)).setText(institutional.getTitle());
                    ((TextView) hView.findViewById(R.id.textViewEmail)).setText(AppUtils.fromHtml(institutional.getContact()));
                    ((TextView) hView.findViewById(R.id.textViewCargo)).setText(AppUtils.fromHtml(institutional.getAddress()));
                    hView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The drawer is closed before the dialer opens, so it is already shut
                            // when the user comes back.
                            DrawerLayout drawer = findViewById(R.id.drawer_layout);
                            if (drawer.isDrawerOpen(GravityCompat.START)) {
                                drawer.closeDrawer(GravityCompat.START);
                            }
                            AppUtils.dialPhone(context, institutional.getContact());
                        }
                    });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "requestCode:" + requestCode + " resultCode:" + resultCode);
        // Code 121 is the one onNavigationItemSelected passes when it opens the profile screen for
        // a result; other codes and results that are not OK are only logged.
        if (requestCode == 121) {
            if(resultCode == Activity.RESULT_OK){
                // Reloads the user from storage because the profile screen may have changed it,
                // then redraws the header.
                user = AppStorage.getUser(context);
                populateHeader();
                hideAccountMenuItems();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A first back press closes an open drawer; only when the drawer is closed does back leave
        // the activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sobre);

        // Launcher shortcuts exist from API 25 (N_MR1) on. setDynamicShortcuts replaces the app's
        // whole dynamic set, so each call to onCreate leaves exactly these two shortcuts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            ShortcutInfo siteShortcut = new ShortcutInfo.Builder(this, "shortcut_site")
                    .setShortLabel(getString(R.string.str_shortcut_site))
                    .setLongLabel(getString(R.string.str_shortcut_site_desc))
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_web))
                    .setIntent(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.store.example/")))
                    .build();

            // The shortcut intent names ContactActivity explicitly, and FLAG_ACTIVITY_CLEAR_TASK
            // clears the app's task before the contact screen opens.
            Intent intentContact = new Intent(Intent.ACTION_MAIN, Uri.EMPTY, this, ContactActivity.class);
            intentContact.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ShortcutInfo contactShortcut = new ShortcutInfo.Builder(this, "shortcut_fale_conosco")
                    .setShortLabel(getString(R.string.str_shortcut_fale_conosco))
                    .setLongLabel(getString(R.string.str_shortcut_fale_conosco_desc))
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_file_send))
                    .setIntents(new Intent[]{
                      intentContact
                    })
                    .build();

            shortcutManager.setDynamicShortcuts(Arrays.asList(siteShortcut, contactShortcut));
        }


        // When there is no connection, none of the views below are wired and the stored data is
        // not loaded.
        if (!NetworkUtils.isConnected(context)) {
            NetworkUtils.showNoConnectionDialog(this, true);
        }else {

            user = AppStorage.getUser(context);
            institutional = AppStorage.getInstitutional(context);

            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // The title is set on the toolbar and also through the support action bar once the
            // toolbar is installed as that action bar.
            if (institutional != null) {
                toolbar.setTitle(institutional.getTitle());
                getSupportActionBar().setTitle(institutional.getTitle());
            }


            CardView cardViewAbout = findViewById(R.id.cardViewAbout);
            CardView cardViewContact = findViewById(R.id.cardViewContact);
            CardView cardViewAddress = findViewById(R.id.cardViewAddress);
            CardView cardViewVideo = findViewById(R.id.cardViewVideo);
            ImageView imgThumbnailVideo = findViewById(R.id.imgThumbnailVideo);

            // A tap with fine-location permission opens a route from the current position to the
            // institution's coordinates; if no current location is available, nothing happens.
            // Without the permission, the tap only asks for it.
            cardViewAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(AppUtils.hasFineLocationPermission(context)){
                        lastLocation = AppUtils.getCurrentLocation(context);
                        if (lastLocation != null) {
                            AppUtils.openMapsRoute(context,
                                    lastLocation.getLatitude(),
                                    lastLocation.getLongitude(),
                                    institutional.getLatitude(),
                                    institutional.getLongitude());
                        }
                    }else{
                        AppUtils.requestLocationPermission(activity);
                    }
                }
            });

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            // The toggle links the toolbar's drawer icon to the drawer, and syncState makes the
            // icon match the drawer's current open or closed state.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();


            navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);


            quoteButton = findViewById(R.id.fabQuote);
            quoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ContactActivity.class);
                    SobreActivity.this.startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            });

            backdropImage = findViewById(R.id.backdrop);


            aboutText = findViewById(R.id.textViewAbout);
            contactText = findViewById(R.id.textViewContact);
            addressText = findViewById(R.id.textViewAddress);

            // These three texts are stored as HTML and converted by AppUtils.fromHtml before
            // display.
            aboutText.setText(AppUtils.fromHtml(institutional.getAbout()));
            contactText.setText(AppUtils.fromHtml(institutional.getContact()));
            addressText.setText(AppUtils.fromHtml(institutional.getAddress()));

            // The backdrop is loaded only for a non-blank header URL; otherwise it keeps the
            // layout's default.
            if(!AppUtils.isBlank(institutional.getImageHeader())) {
                Picasso.with(context)
                        .load(institutional.getImageHeader())
                        .into(backdropImage);
            }

            // Header and menu setup come last because both need navigationView, which is looked up
            // above.
            populateHeader();
            hideAccountMenuItems();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the action bar shows no option items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without any action; other items go to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 and 4 are handled; each returns after checking the first grant result,
        // and an empty result array means the request was cancelled.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
            case 4: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Stays null for items that only act in place or use a different launch, so the shared
        // startActivity below is skipped for them.
        Intent intent = null;
        if (id == R.id.nav_settings) {
            intent = new Intent(context, SettingsActivity.class);
        } else if (id == R.id.nav_fale_conosco) {
            intent = new Intent(context, ContactActivity.class);
        } else if (id == R.id.nav_profile) {
            intent = new Intent(context, ProfileActivity.class);
            // The profile screen is started for a result with code 121 so onActivityResult can
            // refresh the header. The intent is then nulled so the shared code below does not
            // start it a second time.
            startActivityForResult(intent, 121);
            intent = null;
        } else if (id == R.id.nav_login) {
            intent = new Intent(context, LoginActivity.class);
        } else if (id == R.id.nav_logout) {
            // Logout clears the stored session and opens no screen.
            AppStorage.logoutAndClearSession(context);
        }

        if(intent!= null){
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }

        // The drawer is closed for every item, and returning true marks the item as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
