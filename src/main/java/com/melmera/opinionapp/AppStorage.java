/*
 * Persists the app's session and downloaded content as JSON strings in a PreferenceStore and reads
 * them back, and also ends sessions by returning to LoginActivity. Each save method serializes
 * with Gson, puts the text under a fixed key and commits, returning false only when an exception
 * is caught. Each getter reads its key and deserializes, catching every exception and returning
 * null, false or a default object instead of throwing. saveUser also derives the access token and
 * the boot flag from the user, so one call can write three keys. SplashActivity fills the content
 * keys after its initial-data request, and logoutAndClearSession empties most of them.
 */
package com.melmera.opinionapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.melmera.opinionapp.entity.Advertise;
import com.melmera.opinionapp.entity.ConfiguracaoSistema;
import com.melmera.opinionapp.entity.Estado;
import com.melmera.opinionapp.entity.FeedbackQuestion;
import com.melmera.opinionapp.entity.Institutional;
import com.melmera.opinionapp.entity.Survey;
import com.melmera.opinionapp.entity.User;
import com.melmera.opinionapp.login.LoginActivity;
import com.melmera.opinionapp.util.AppUtils;
import com.melmera.opinionapp.util.PreferenceStore;

import java.util.List;
import java.util.Locale;

public class AppStorage {

	private static Locale localePtBR = new Locale("pt", "BR");

	public AppStorage() {
	}
	
	/**
	 * saveUser calls this with null whenever the user is cleared, so this key follows the user
	 * key.
	 */
	public static void saveAccessToken(Context context, String token) {
		try {
			PreferenceStore store = new PreferenceStore(context.getApplicationContext());
			store.putString("keyAccessToken", token);
			store.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null if reading throws; otherwise whatever the store holds for the key.
	 */
	public static String getAccessToken(Context context) {
		try {
			PreferenceStore store = new PreferenceStore(context.getApplicationContext());
			return store.getString("keyAccessToken");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The whole list becomes one JSON array; passing null stores Gson's text null, which
	 * getFeedbackQuestions reads back as null.
	 */
	public static boolean saveFeedbackQuestions(Context context, List<FeedbackQuestion> questions) {
		try {
			Gson gson = new Gson();
			String json = gson.toJson(questions);

			PreferenceStore store = new PreferenceStore(context.getApplicationContext());
			store.putString("keyFeedback", json);
			store.commit();
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static ConfiguracaoSistema getNotificationConfig(Context context) {
		
		// Starts from a fresh instance so callers get a default object when the stored value is
		// blank or parsing throws.
		ConfiguracaoSistema config = new ConfiguracaoSistema();
		
		try {
			// Uses the given context directly, matching saveNotificationConfig.
			PreferenceStore store = new PreferenceStore(context);
			String pref = null;
			
			Gson gson = new Gson();
			pref = store.getString("keyNotificacaoConfiguracaoJson");
			
			if (!AppUtils.isBlank(pref)) {
				config = gson.fromJson(pref, ConfiguracaoSistema.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return config;
	}

	/**
	 * The anonymous TypeToken carries the generic List<Survey> type so Gson builds Survey elements
	 * rather than maps; a null stored text, or the text null written when surveys are cleared,
	 * yields null, not an empty list.
	 */
	public static List<Survey> getSurveys(Context context) {
		String json = null;
		try {
			Gson gson = new Gson();
			PreferenceStore store = new PreferenceStore(context.getApplicationContext());
			json = store.getString("keyEnquete");
			
			return gson.fromJson(json, new TypeToken<List<Survey>>() {
			}.getType());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Same pattern as getSurveys, for the Estado list stored under keyEstadosList.
	 */
	public static List<Estado> getStates(Context context) {
		String json = null;
		try {
			Gson gson = new Gson();
			PreferenceStore store = new PreferenceStore(context.getApplicationContext());
			json = store.getString("keyEstadosList");
			
			return gson.fromJson(json, new TypeToken<List<Estado>>() {
			}.getType());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static List<FeedbackQuestion> getFeedbackQuestions(Context context) {
		String json = null;
		try {
			Gson gson = new Gson();
			PreferenceStore store = new PreferenceStore(context.getApplicationContext());
			json = store.getString("keyFeedback");
			return gson.fromJson(json, new TypeToken<List<FeedbackQuestion>>() {
			}.getType());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Institutional getInstitutional(Context context) {
		String json = null;
		try {
			PreferenceStore store = new PreferenceStore(context.getApplicationContext());
			
			Gson gson = new Gson();
			json = store.getString("keyInstitucional");
			Institutional inst = gson.fromJson(json, Institutional.class);
			
			// Nothing usable stored, for example after saveInstitutional(context, null) wrote the
			// text null: build a fallback with the app name as title and about text and fixed hex
			// colours, so callers still get a themed object; null is returned only when an
			// exception occurs.
			if (inst == null) {
				inst = new Institutional();
				inst.setTitle(context.getString(R.string.app_name));
				inst.setAbout(context.getString(R.string.app_name));
				inst.setColorAccent("#F44336");
				inst.setColorPrimary("#3158A3");
				inst.setColorText("#3158A3");
			}
			return inst;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Advertise getLastAdvertise(Context context) {
		String json = null;
		try {
			Gson gson = new Gson();
			PreferenceStore store = new PreferenceStore(context.getApplicationContext());
			json = store.getString("keyLastAds");
			Advertise ads = gson.fromJson(json, Advertise.class);
			
			// Unlike getLastSurvey, an empty Advertise replaces a missing value, so null means an
			// exception was caught.
			if (ads == null) {
				ads = new Advertise();
			}
			return ads;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * No fallback here: a missing or cleared value gives null.
	 */
	public static Survey getLastSurvey(Context context) {
		String json = null;
		try {
			Gson gson = new Gson();
			PreferenceStore store = new PreferenceStore(context.getApplicationContext());
			json = store.getString("keyEnqueteUltima");
			return gson.fromJson(json, Survey.class);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * SplashActivity treats a null result as not logged in and goes to LoginActivity.
	 */
	public static User getUser(Context context) {
		String json = null;
		try {
			Gson gson = new Gson();
			PreferenceStore store = new PreferenceStore(context.getApplicationContext());
			json = store.getString("keyUsuarioObj");
			return gson.fromJson(json, User.class);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Clears only the user and, through saveUser, the access token; surveys, feedback questions
	 * and ads stay stored, unlike logoutAndClearSession.
	 */
	public static void logout(Context context) {
		Log.i("OPINIONAPP", "Logout");
		
		saveUser(context, null);

		// Finishing applies only when the context is an Activity; from any other Context the login
		// screen is started without closing anything.
		if (context instanceof Activity) {
			((Activity) context).finish();
			ActivityCompat.finishAffinity((Activity) context);
		}

		Intent intent = new Intent(context, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Read by StartBootReceiver; false when reading throws.
	 */
	public static boolean isStartAppOnBoot(Context context) {
		try {
			PreferenceStore store = new PreferenceStore(context.getApplicationContext());
			return store.getBoolean("keyStartAppBoot");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Clears user, token, surveys, feedback questions and the ads list by saving null to each; the
	 * last survey, last advertise, institutional data and boot flag are kept. SplashActivity calls
	 * this on an HTTP 401.
	 */
	public static void logoutAndClearSession(Context context) {
		
		Log.i("OPINIONAPP", "Logout");
		
		saveUser(context, null);
		saveSurveys(context, null);
		saveFeedbackQuestions(context, null);
		saveAds(context, null);

		if (context instanceof Activity) {
			((Activity) context).finish();
			ActivityCompat.finishAffinity((Activity) context);
		}

		Intent intent = new Intent(context, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	public static boolean saveSurveys(Context context, List<Survey> surveys) {
		try {
			Gson gson = new Gson();
			String json = gson.toJson(surveys);
			PreferenceStore store = new PreferenceStore(context.getApplicationContext());
			store.putString("keyEnquete", json);
			store.commit();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The user JSON is written before the token, and the token is the user's own when user is
	 * non-null and null otherwise, so clearing the user also clears keyAccessToken unless an
	 * exception stops the method first.
	 */
	public static boolean saveUser(Context context, User user) {
		try {
			Gson gson = new Gson();
			String json = gson.toJson(user);
			PreferenceStore store = new PreferenceStore(context.getApplicationContext());
			store.putString("keyUsuarioObj", json);
			store.commit();
			
			String token = null;
			if (user != null) {
				token = user.getToken();
				// Verifica se eh o TOTEM. Se sim, define que o aplicativo deve subir com o boot
				if (user.getProfile() != null && user.getProfile().getSlug().equals("ROLE_TOTEM")) {
					setStartAppOnBoot(context, true);
				}
			}
			
			saveAccessToken(context, token);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same list pattern as getSurveys, under keyAds.
	 */
	public static List<Advertise> getAds(Context context) {
		String json = null;
		try {
			Gson gson = new Gson();
			PreferenceStore store = new PreferenceStore(context.getApplicationContext());
			json = store.getString("keyAds");
			
			return gson.fromJson(json, new TypeToken<List<Advertise>>() {}.getType());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Read back by isStartAppOnBoot; saveUser sets it to true for totem users.
	 */
	public static void setStartAppOnBoot(Context context, boolean boot) {
		try {
			PreferenceStore store = new PreferenceStore(context.getApplicationContext());
			store.putBoolean("keyStartAppBoot", boot);
			store.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean saveInstitutional(Context context, Institutional inst) {
		try {
			Gson gson = new Gson();
			String json = gson.toJson(inst);

			PreferenceStore store = new PreferenceStore(context.getApplicationContext());
			store.putString("keyInstitucional", json);
			store.commit();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Single-advertise counterpart of saveAds, stored under a separate key.
	 */
	public static boolean saveLastAdvertise(Context context, Advertise ads) {
		try {
			Gson gson = new Gson();
			String json = gson.toJson(ads);

			PreferenceStore store = new PreferenceStore(context.getApplicationContext());
			store.putString("keyLastAds", json);
			store.commit();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Stored separately from the survey list; logoutAndClearSession leaves it in place.
	 */
	public static boolean saveLastSurvey(Context context, Survey survey) {
		try {
			Gson gson = new Gson();
			String json = gson.toJson(survey);

			PreferenceStore store = new PreferenceStore(context.getApplicationContext());
			store.putString("keyEnqueteUltima", json);
			store.commit();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean saveAds(Context context, List<Advertise> adsList) {
		try {
			Gson gson = new Gson();
			String json = gson.toJson(adsList);

			PreferenceStore store = new PreferenceStore(context.getApplicationContext());
			store.putString("keyAds", json);
			store.commit();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Closes this activity and those below it sharing its task affinity; does nothing for
	 * non-Activity contexts.
	 */
	public static void finishActivity(Context context) {
		if (context instanceof Activity) {
			((Activity) context).finish();
			ActivityCompat.finishAffinity((Activity) context);
		}
	}

	public static void saveNotificationConfig(Context context, ConfiguracaoSistema config) {
		try {
			PreferenceStore store = new PreferenceStore(context);
			
			// Null is stored as a null value rather than Gson's text null, so
			// getNotificationConfig sees a blank value and returns its default.
			if (config == null) {
				store.putString("keyNotificacaoConfiguracaoJson", null);
			} else {
				Gson gson = new Gson();
				String json = gson.toJson(config);
				store.putString("keyNotificacaoConfiguracaoJson", json);
			}
			
			store.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
