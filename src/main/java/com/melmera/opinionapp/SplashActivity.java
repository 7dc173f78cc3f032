/*
 * Entry screen that decides where the app goes after launch or boot. onCreate reads the stored
 * user; with no network it shows the no-connection dialog, without a user or profile it opens
 * LoginActivity, and otherwise it wakes and unlocks the screen and requests initial data. A
 * successful response is written to AppStorage key by key before MainActivity opens with any
 * push-notification extras; a 401 clears the session, and other failures show a toast and close
 * the screen two seconds later. The wake lock and keyguard lock taken in unlockScreen are released
 * in onDestroy.
 */
package com.melmera.opinionapp;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melmera.opinionapp.api.ApiFactory;
import com.melmera.opinionapp.api.OpinionApi;
import com.melmera.opinionapp.entity.Advertise;
import com.melmera.opinionapp.entity.FeedbackQuestion;
import com.melmera.opinionapp.entity.Institutional;
import com.melmera.opinionapp.entity.PushNotification;
import com.melmera.opinionapp.entity.Survey;
import com.melmera.opinionapp.entity.User;
import com.melmera.opinionapp.entity.response.BaseReturn;
import com.melmera.opinionapp.login.LoginActivity;
import com.melmera.opinionapp.util.AppUtils;
import com.melmera.opinionapp.util.NetworkUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

	private Window window;
	/**
	 * Loaded in onCreate; loadInitialData dereferences it, and onCreate calls it only after
	 * checking the user and profile are non-null.
	 */
	private User user = null;
	private Context context = this;
	private KeyguardManager.KeyguardLock keyguardLock;
	private PowerManager.WakeLock wakeLock;
	
	public SplashActivity() {
		super();
	}
	
	private void loadInitialData(){
		try {
			Log.d("SplashActivity", "==> getInitialDataWS");

			OpinionApi svc = ApiFactory.createService(OpinionApi.class);
			// The stored user's id and token authenticate the request.
			Call<BaseReturn> call = svc.getInitialData(user.getId(), user.getToken());
			call.enqueue(new Callback<BaseReturn>() {

				@Override
				public void onFailure(Call<BaseReturn> call, Throwable t) {
					t.printStackTrace();
					showErrorAndFinish(getString(R.string.rest_msg_error_call_service));
					goToLogin();
				}

				@Override
				public void onResponse(Call<BaseReturn> call, Response<BaseReturn> resp) {
					try {
						if (resp.isSuccessful()) {
							
							BaseReturn baseReturn = resp.body();

							if (baseReturn != null) {

								// Success needs both an HTTP success and statusCode 200 in the
								// body; a null getData() throws here and is reported by the catch
								// below.
								if (baseReturn.getStatusCode() == 200) {

									//Anuncios
									List<Advertise> ads = baseReturn.getData().getAdvertisements();
									AppStorage.saveAds(context, ads);
									
									// Salva as questoes de feedback.
									List<FeedbackQuestion> feedbackQuestions = baseReturn.getData().getFeedbackQuestions();
									AppStorage.saveFeedbackQuestions(context, feedbackQuestions);
									
									// Dados Institucionais
									Institutional inst = baseReturn.getData().getInstitutional();
									AppStorage.saveInstitutional(context, inst);
									
									Survey last = baseReturn.getData().getLastSurvey();
									AppStorage.saveLastSurvey(context, last);
									
									List<Survey> surveys = baseReturn.getData().getSurveys();
									AppStorage.saveSurveys(context, surveys);
									
									// All five content keys are written before the next screen
									// starts.
									goToMain();
									
								} else {
									showErrorAndFinish(baseReturn.getMessage());
								}
							} else {
								showErrorAndFinish(getString(R.string.rest_msg_error_load_initial_data));
							}
						} else {
							
							// The error body is logged before branching, so a 401 is logged too.
							Log.e("OPINIONAPP", resp.errorBody().string());
							
							// A 401 clears the stored session and opens LoginActivity instead of
							// showing a toast.
							if (resp.code() == 401) {
								AppStorage.logoutAndClearSession(context);
							} else {
								showErrorAndFinish(getString(R.string.rest_msg_fail_call_service));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						showErrorAndFinish(getString(R.string.msg_error_complete_request));
					}
					onRequestDone();
				}

				private void onRequestDone() {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			showErrorAndFinish(getString(R.string.msg_error_complete_request));
		}
	}
	
	private void goToLogin(){
		Log.d("SplashActivity", "==> goToLogin");
		startActivity(new Intent(context, LoginActivity.class));
		finish();
	}
	
	/**
	 * Forwards a push notification only when both entityId and entityType extras exist.
	 */
	private void goToMain(){
		Log.d("SplashActivity", "==> goToMain");
		Intent intent = new Intent(context, MainActivity.class);
		
		if(getIntent().getExtras() != null && getIntent().hasExtra("entityId") && getIntent().hasExtra("entityType")) {

			Bundle extras = getIntent().getExtras();
			Log.d("SplashActivity", extras.getString("entityId"));
			Log.d("SplashActivity", extras.getString("entityType"));
			
			PushNotification notification = new PushNotification();
			// entityId arrives as a string and is parsed: 42 becomes entity id 42, while a
			// non-numeric value throws, which the enclosing try in onResponse catches and reports.
			notification.setEntityId(Integer.parseInt(extras.getString("entityId")));
			notification.setEntityType(extras.getString("entityType"));
			intent.putExtra("notification", notification);
		}
		
		startActivity(intent);
		finish();
	}
	
	/**
	 * Wakes the display and disables the keyguard before data loads, so the app appears without
	 * the user unlocking the device. Both are given back when this screen is destroyed.
	 */
	public void unlockScreen() {
		try {
			Log.d("SplashActivity", "unlockLockScreen");
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			keyguardLock = km.newKeyguardLock("MyKeyguardLock");
			keyguardLock.disableKeyguard();
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP turns the display on at acquire time, and ON_AFTER_RELEASE
			// keeps it on briefly after onDestroy releases the lock.
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
			// No timeout: the lock stays held until onDestroy.
			wakeLock.acquire();
		} catch (Exception e) {
			// Failures are only logged, and onCreate still goes on to request the initial data.
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		Log.d("SplashActivity", "==> onCreate");
		
		// A null user, whether nothing is stored or the text null was saved at logout, leads to
		// the login branch below.
		user = AppStorage.getUser(context);
		
		if(!NetworkUtils.isConnected(context)) {
			// Without a connection none of the branches below run, so no subscription, unlock or
			// navigation happens here.
			NetworkUtils.showNoConnectionDialog(this, true);
		} else {
			
			// Runs on each networked start: subscribes to the news topic and leaves test; the
			// token is fetched only to be logged.
			FirebaseMessaging.getInstance().subscribeToTopic("news");
			FirebaseMessaging.getInstance().unsubscribeFromTopic("test");
			
			String token = FirebaseInstanceId.getInstance().getToken();
			Log.i("SplashActivity", "FCM Registration Token: "+ token);
			
			// A user without a profile is handled like a missing user.
			if (user != null && user.getProfile() != null) {
				unlockScreen();
				loadInitialData();
			} else {
				goToLogin();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isHeld skips release when unlockScreen failed before acquiring, or the lock was already
		// let go.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}
	}

	// Exibe a tela sobre o bloqueio do dispositivo e liga o display.
	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
	 * one, such as the main thread; the toast appears at once and finish follows 2000 ms later.
	 */
	public void showErrorAndFinish(String message){
		AppUtils.showToast(context, message);
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 2000);
	}
}
