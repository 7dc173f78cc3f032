/*
 * Activity that records the time of the last touch in a public field and offers showTotals, which
 * reads the stored user, looks up the total and item views and gets the Firebase database
 * instance, showing a toast if any step throws. onCreate sets no content view.
 */
package com.melmera.opinionapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.FirebaseDatabase;

public class TimeoutActivity extends Activity {

	private final String logTag = getClass().getSimpleName();	
	private Context context = this;
	/**
	 * Milliseconds from System.currentTimeMillis, 0 until recordLastTouch first runs; public so
	 * other code can compare it with the current time.
	 */
	public long lastTouchMillis = 0;
	
	public TimeoutActivity() {
		super();
	}
	
	public void showTotals() {

		try {
			
			AppStorage.getUser(context);
			TextView textViewValor = findViewById(R.id.textViewValor);
			TextView textViewValorDesconto = findViewById(R.id.textViewValorDesconto);
			TextView textViewValorTotal = findViewById(R.id.textViewValorTotal);
			LinearLayout linearLayoutTotal = findViewById(R.id.linearLayoutTotal);
			LinearLayout linearLayoutItens = findViewById(R.id.linearLayoutItens);
			FirebaseDatabase.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(TimeoutActivity.this, "Não foi possível visualizar a imagem.", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void recordLastTouch() {
		lastTouchMillis = System.currentTimeMillis();
		Log.d(logTag, "lastTouchMillis:" + lastTouchMillis);
	}
}
