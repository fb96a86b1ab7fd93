/*
 * Shows the light sensor reading in lux and in lux per square foot, keeps running minimum and
 * maximum values of both, and changes the background image by brightness band. onCreate reads the
 * registration flag through DataBaseManager and shows the stored extremes from DataManager.
 * onResume checks the stored trial window and registers the light listener only while the window
 * is open and the flag reads "false". Each accepted reading in onSensorChanged updates the text,
 * stores new extremes through calculateMinMax, and picks a background in checkIntensity. A touch
 * toggles a side panel, and hideSideBar hides it again after a delay from a background thread.
 */
package com.valrenor.LuxMeter_lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admob.android.ads.AdView;

import java.util.Date;

public class LuxActivity extends Activity implements SensorListener 
{
	private DataBaseManager dataManager;
	/**
	 * -1 means no reading has been shown yet, so the first sensor event always passes the
	 * throttle.
	 */
	private long lastUpdate = -1;
	/**
	 * Holds the text "true" or "false" copied from the status table; it stays null when that table
	 * has no row.
	 */
	private String isRegistered;
	private SensorManager mSensorManager;
	private Animation animUp;
	private Animation animDown;
	private LinearLayout sideBar;
	/**
	 * The panel starts visible; the touch handler and the delayed hide runnable both read and
	 * write this flag on the UI thread.
	 */
	private boolean isPanelVisible = true;
	private TextView reminder;
	private TextView txtDownload;
	private boolean isReceiverRegistered= false;
    
	TextView tv,tv1,minl,maxl,minlsq,maxlsq;
	RelativeLayout MainLayout;
	private DataManager TempDataManager;
	public static int Progress;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        
        tv=(TextView)findViewById(R.id.tv);
        tv1=(TextView)findViewById(R.id.tv1);
        
        maxlsq=(TextView)findViewById(R.id.tv3);
        minlsq=(TextView)findViewById(R.id.tv5);
        maxl=(TextView)findViewById(R.id.tv7);
        minl=(TextView)findViewById(R.id.tv9);
        
        sideBar = (LinearLayout) findViewById(R.id.right);
		animUp = AnimationUtils.loadAnimation(this, R.anim.up);
		animDown = AnimationUtils.loadAnimation(this, R.anim.down);
		AdView adView = (AdView) findViewById(R.id.ad);
        adView.requestFreshAd();
		
		reminder =(TextView)findViewById(R.id.reminder);
		txtDownload = (TextView)findViewById(R.id.txtdownload);
		
		dataManager = new DataBaseManager(LuxActivity.this);
		dataManager.open();
		// Only the first status row is read, and the manager is closed right away so that
		// isValidDate and getRemainingDays can reopen it later.
		Cursor cur = dataManager.fetchDeviceIdCredentials();
		if (cur.moveToFirst()) 
		{
			isRegistered = cur.getString(cur.getColumnIndex(DataBaseManager.status_tbl_isRegistered));
			
			
		}
		cur.close();
		dataManager.close();
        
		
		TempDataManager = new DataManager(this);
        
        MainLayout=(RelativeLayout)findViewById(R.id.MainLayout);
        
        
        // Shows the extremes saved from earlier sessions, under the same keys that calculateMinMax
        // writes.
        TempDataManager.connectDB();
        maxl.setText(String.valueOf(TempDataManager.getFloat("max")));
        minl.setText(String.valueOf(TempDataManager.getFloat("min")));
        maxlsq.setText(String.valueOf(TempDataManager.getFloat("maxluxsq_db")));
        minlsq.setText(String.valueOf(TempDataManager.getFloat("minluxsq_db")));
        TempDataManager.closeDB();
        
        txtDownload.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				
				Intent link1 = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://market.android.com/details?id=com.valrenor.LuxMeter"));
				startActivity(link1);

			}
		});
       
    
        
    }
	@Override
	protected void onPause() {
		super.onPause();
		
        if (mSensorManager != null)
        {
            // After unregistering, the field is set to null, so onResume has to fetch the sensor
            // service again before registering.
            mSensorManager.unregisterListener(this,SensorManager.SENSOR_LIGHT);
            mSensorManager = null;
        }
	}
	@Override
	protected void onStart() {
		// The panel is visible on start and is hidden five seconds later.
		hideSideBar(5000);
		super.onStart();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Only ACTION_DOWN toggles the panel. Each time the panel is shown, a new six-second hide
		// thread is started, and an older hide thread that is still waiting will also hide the
		// panel when it wakes, because it checks only isPanelVisible.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (isPanelVisible) {
				sideBar.startAnimation(animDown);
				sideBar.setVisibility(LinearLayout.GONE);
				isPanelVisible = false;
			} else {
				sideBar.setVisibility(LinearLayout.VISIBLE);
				sideBar.startAnimation(animUp);
				isPanelVisible = true;
				hideSideBar(6000);

			}

			break;

		}

		return super.onTouchEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The listener is registered only when now lies inside the stored window and the flag text
		// equals "false". A closed window, or an open window with any other flag, shows the
		// expired message and leaves the sensor off.
		if (isValidDate()) {
			if (isRegistered.equals("false")) {
				// getRemainingDays truncates to whole days, so adding one counts the current
				// partial day: 14.3 days left truncates to 14 and shows 15.
				reminder.setText(String.valueOf(getRemainingDays() + 1) + " days left - ");
				txtDownload.setText(R.string.trialText);
				isReceiverRegistered = true;
				
				 mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			        // registerListener returns false when no light sensor is available. The dialog
			        // then offers a store page with OK, or closes the activity with Cancel.
			        boolean lightSensorSupported = mSensorManager.registerListener(this,SensorManager.SENSOR_LIGHT,SensorManager.SENSOR_DELAY_FASTEST);
			         if(!lightSensorSupported)
			         {
							mSensorManager.unregisterListener(this,SensorManager.SENSOR_LIGHT);
							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
							alertBuilder.setTitle("Info");
							alertBuilder.setMessage("Sorry! Your phone is not equipped with light sensor so this app will not work at your end. \nHowever, we have another better app named 'Ultimate Privacy App'. Click ok to check out the details.");
							alertBuilder.setPositiveButton("OK",
									new DialogInterface.OnClickListener() 
									{

										public void onClick(DialogInterface dialog,
												int which) {

											
											Intent link = new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id=com.valrenor.ultimate_privacy_app_lite"));
					    					startActivity(link);

										}
									});
							alertBuilder.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog,
												int which) {
											dialog.cancel();
											finish();
										}
									});
							AlertDialog alert = alertBuilder.create();
							alert.show();

								
							
			        		
			        		
						}
				
			} else {

				System.out.println("here");
				reminder.setText("Demo version has expired! - ");
				txtDownload.setText(R.string.trialText);
				isReceiverRegistered = false;

			}

		} else {
			reminder.setText("Demo version has expired! - ");
			txtDownload.setText(R.string.trialText);
			isReceiverRegistered = false;

		}
	}

	/**
	 * Parses the first applife row and returns true only when now is strictly after install and
	 * strictly before expiry; with no row it returns false. The elapsed-days value is only logged.
	 */
	private Boolean isValidDate() {
		Boolean validPeriod = false;
		dataManager.open();
		Cursor c = dataManager.fetchAppLifeDetails();
		if (c.moveToNext()) {
			String install_utc = c.getString(c
					.getColumnIndex(DataBaseManager.app_life_install_date));
			String expired_utc = c.getString(c
					.getColumnIndex(DataBaseManager.app_life_expiry_date));

			Date install_date = new Date(Long.valueOf(install_utc)
					.longValue());

			Log.i("ServiceInfo", "Install service: "
					+ install_date.toLocaleString());

			Date expired_date = new Date(Long
					.valueOf(expired_utc).longValue());

			Date now = new Date();
			if ((now.compareTo(install_date) > 0)
					&& (now.compareTo(expired_date) < 0)) {
				validPeriod = true;
			}
			
			long diff = now.getTime() - install_date.getTime();
			Log.i("ServiceInfo", "Difference: "	+ String.valueOf(diff / (24 * 60 * 60 * 1000)));
			Log.i("ServiceInfo", "Expire service: "	+ expired_date.toLocaleString());
		}
		c.close();
		dataManager.close();
		return validPeriod;

	}

	/**
	 * Returns whole days until expiry, truncated toward zero by integer division: an expiry 36
	 * hours away gives 1, and one 10 hours in the past gives 0. With no applife row it returns -1.
	 */
	private int getRemainingDays() {
		int remDays = -1;
		
		dataManager.open();
		Cursor c = dataManager.fetchAppLifeDetails();
		if (c.moveToNext()) {
			String install_utc = c.getString(c
					.getColumnIndex(DataBaseManager.app_life_install_date));
			String expired_utc = c.getString(c
					.getColumnIndex(DataBaseManager.app_life_expiry_date));
			Date install_date = new Date(Long.valueOf(install_utc)
					.longValue());

			Log.i("ServiceInfo", "Install service: "
					+ install_date.toLocaleString());
			
			Date expired_date = new Date(Long
					.valueOf(expired_utc).longValue());

			Log.i("ServiceInfo", "Expire service: "	+ expired_date.toLocaleString());
			
			Date now = new Date();
			long diff = expired_date.getTime()-now.getTime();
			remDays = (int) ((diff / (24 * 60 * 60 * 1000)));
			
			Log.i("ServiceInfo", "Difference: "	+ String.valueOf(diff / (24 * 60 * 60 * 1000)));
		}
		c.close();
		dataManager.close();
		return remDays;
	}

	
	
	 /**
	  * Scales by 10^places, rounds to the nearest long and divides back as a float:
	  * roundFloat(12.3456, 2) gives 1234.56, which rounds to 1235, which divides back to 12.35.
	  */
	 public static float roundFloat(double value, int places) {
	  float p = (float)Math.pow(10,places);
	  return Math.round(value * p) / p;
	 
	 }
	public void onAccuracyChanged(int sensor, int accuracy) 
	{
		
	}

	private void hideSideBar(final int time) {

		Thread hideThread = new Thread() {
			@Override
			public void run() {

				try {
					// If the sleep is interrupted, the stack trace is printed and the panel is
					// hidden early.
					sleep(time);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The view changes are posted to the UI thread because the panel may be changed
				// only there.
				LuxActivity.this.runOnUiThread(new Runnable() 
				{

					public void run() {

						if (isPanelVisible) {
							sideBar.startAnimation(animDown);
							sideBar.setVisibility(LinearLayout.GONE);
							isPanelVisible = false;
						}

					}
				});

			}
		};

		hideThread.start();
	}

	public void onSensorChanged(int sensor, float[] values) 
	{

		if (sensor == SensorManager.SENSOR_LIGHT) 
		{

			long curTime = System.currentTimeMillis();
			// Readings are shown at most once every 100 ms; a reading that arrives 80 ms after the
			// last shown one is dropped.
			if ((lastUpdate == -1)
					|| ((curTime - lastUpdate) > 100)) 
			{
				lastUpdate = curTime;

				float x = values[0];
				// One square foot is about 0.0929 square metres, so 500 lux becomes 46.45 per
				// square foot; the display rounds it to two places.
				float luxPerSqFt = (float) (x*0.0929);
				System.out.println(x);
				
				tv.setText(String.valueOf(x) + " lux");
				tv1.setText(String.valueOf(roundFloat(x*0.0929,2)) + " lux/sq-ft");
				
				
				calculateMinMax(x,luxPerSqFt);
				
				// The background band is chosen from the lux value truncated to an int.
				checkIntensity((int)x);
				
			}
		
		}
	}
	
	
	/**
	 * Keeps running extremes under the keys min/max and minluxsq_db/maxluxsq_db. When the key pair
	 * is missing, it stores a high minimum and a zero maximum without comparing the current
	 * reading, so that reading is not recorded. Otherwise it updates the label and the stored
	 * value only when the reading goes beyond the stored bound.
	 */
	private void calculateMinMax(float x,float y)
	{
		float minlux;
		float maxlux; 
		
		float minluxsq;
		float maxluxsq; 
		
		
		
		TempDataManager.connectDB();
		
		// Whether the min key exists decides for both keys of its pair; the max key is read on the
		// assumption that it was seeded together with min.
		if(TempDataManager.exists("min"))
		{
			System.out.println("minhere");
			TempDataManager.connectDB();
			minlux=TempDataManager.getFloat("min");
			maxlux=TempDataManager.getFloat("max");
			
			
			
			if(x<minlux)
			{
				
				minlux=(x);
				minl.setText(String.valueOf(minlux));
				
				TempDataManager.setFloat("min", x);
			}
			
			
			if(x>maxlux)
			{
				maxlux=(x);
				maxl.setText(String.valueOf(maxlux));
				TempDataManager.setFloat("max", x);
			}
			
			TempDataManager.closeDB();
		}
		else 
	        {
				System.out.println("else");
				// With these seeds, the next comparison replaces both bounds: any reading below
				// 5000 becomes the minimum, and any reading above 0 becomes the maximum.
				minlux =5000;
				maxlux =0;
				TempDataManager.connectDB();
				TempDataManager.setFloat("min",minlux);
				TempDataManager.setFloat("max",maxlux);
				TempDataManager.closeDB();
			}
		
		
		
		  if(TempDataManager.exists("minluxsq_db"))
	        {
	        	
	        	TempDataManager.connectDB();
	        	
	        	minluxsq=TempDataManager.getFloat("minluxsq_db");
	        	maxluxsq=TempDataManager.getFloat("maxluxsq_db");
	        	
	        	
	        	
	              if(y<minluxsq)
	              {
	            	  
	            	  minluxsq=(y);
	            	  minlsq.setText(String.valueOf(minluxsq));
	              
	            	  TempDataManager.setFloat("minluxsq_db",y);
	              }
	              
	              
	              if(y>maxluxsq)
	              {
	            	  maxluxsq=(y);
	            	  maxlsq.setText(String.valueOf(maxluxsq));
	            	  TempDataManager.setFloat("maxluxsq_db",y);
	              }
	              
	              TempDataManager.closeDB();
	            
	        }
	        else 
	        {
				System.out.println("else");
				// This pair is seeded at 50000 rather than 5000, so any per-square-foot value
				// below 50000 becomes the first minimum.
				minluxsq =50000;
				maxluxsq =0;
				TempDataManager.connectDB();
				TempDataManager.setFloat("minluxsq_db",minluxsq);
				TempDataManager.setFloat("maxluxsq_db",maxluxsq);
				TempDataManager.closeDB();
			}
		
		
		TempDataManager.closeDB();
		
	}
	
	
	private void checkIntensity(int lux)

	{

		// Each band is 200 lux wide with an inclusive upper bound: 400 selects light3 and 401
		// selects light4. Readings of 40 or less match no band and leave the background unchanged,
		// and all readings above 1800 use light11.
		if (lux > 40 && lux <= 200) {

			Drawable drawable = this.getResources().getDrawable(R.drawable.light2);
			MainLayout.setBackgroundDrawable(drawable);

		}

		else

		if (lux > 200 && lux <= 400) {

			Drawable drawable = this.getResources().getDrawable(R.drawable.light3);
			MainLayout.setBackgroundDrawable(drawable);

		}

		else

		if (lux > 400 && lux <= 600) {

			Drawable drawable = this.getResources().getDrawable(R.drawable.light4);
			MainLayout.setBackgroundDrawable(drawable);

		}

		else

		if (lux > 600 && lux <= 800) {

			Drawable drawable = this.getResources().getDrawable(R.drawable.light5);
			MainLayout.setBackgroundDrawable(drawable);

		}

		else

		if (lux > 800 && lux <= 1000) {

			Drawable drawable = this.getResources().getDrawable(R.drawable.light6);
			MainLayout.setBackgroundDrawable(drawable);

		}

		else

		if (lux > 1000 && lux <= 1200) {

			Drawable drawable = this.getResources().getDrawable(R.drawable.light7);
			MainLayout.setBackgroundDrawable(drawable);

		}

		else

		if (lux > 1200 && lux <= 1400) {

			Drawable drawable = this.getResources().getDrawable(R.drawable.light8);
			MainLayout.setBackgroundDrawable(drawable);

		}

		else

		if (lux > 1400 && lux <= 1600) {

			Drawable drawable = this.getResources().getDrawable(R.drawable.light9);
			MainLayout.setBackgroundDrawable(drawable);

		}

		else

		if (lux > 1600 && lux <= 1800) {

			Drawable drawable = this.getResources().getDrawable(R.drawable.light10);
			MainLayout.setBackgroundDrawable(drawable);

		}

		else

		if (lux > 1800 && lux <= 2000) {

			Drawable drawable = this.getResources().getDrawable(R.drawable.light11);
			MainLayout.setBackgroundDrawable(drawable);

		}

		else

		if (lux > 2000) {

			Drawable drawable = this.getResources().getDrawable(R.drawable.light11);
			MainLayout.setBackgroundDrawable(drawable);

		}

	}
	
	
}
