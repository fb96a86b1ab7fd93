package com.valrenor.LuxMeter_lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import regcheck.LicenceServer;

/**
 * The app's start on its host, Robolectric: launches LuxActivity as the phone would, hands it the
 * light readings of -Dlux (comma separated) and prints what its screen shows. Not a test: it asserts nothing.
 * mvn -B -q test -Dtest=LuxStart -Dlux=35,350,2500
 */
@RunWith(RobolectricTestRunner.class)
public class LuxStart
{
	static final String IMEI = "356938035643809";
	static final String IMSI = "310150123456789";

	/** Launches LuxActivity on a phone with IMEI and IMSI, the registration stand-in answering. */
	static LuxActivity launchOnPhone() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId(IMEI);
		shadowOf(phone).setSubscriberId(IMSI);
		HttpServer server = LicenceServer.start();
		try
		{
			return Robolectric.buildActivity(LuxActivity.class).setup().get();
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void run() throws Exception
	{
		LuxActivity activity = launchOnPhone();
		System.out.println("== trial line: " + text(activity, R.id.reminder) + text(activity, R.id.txtdownload));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("== dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		for (String lux : System.getProperty("lux", "").split(","))
		{
			if (lux.trim().isEmpty())
				continue;
			read(activity, Float.parseFloat(lux.trim()));
			System.out.println("== " + lux.trim() + ": " + text(activity, R.id.tv) + ", " + text(activity, R.id.tv1)
					+ "; max lux/sq-ft " + text(activity, R.id.tv3) + ", min lux/sq-ft " + text(activity, R.id.tv5)
					+ ", max lux " + text(activity, R.id.tv7) + ", min lux " + text(activity, R.id.tv9)
					+ "; background " + activity.getResources().getResourceEntryName(background(activity)));
		}
	}

	/** hands the app a light reading, after the 100 ms it lets pass between readings */
	static void read(LuxActivity activity, float lux) throws InterruptedException
	{
		Thread.sleep(110);
		activity.onSensorChanged(SensorManager.SENSOR_LIGHT, new float[] {lux});
	}

	/** the resource id of MainLayout's background drawable */
	static int background(LuxActivity activity)
	{
		return shadowOf(activity.findViewById(R.id.MainLayout).getBackground()).getCreatedFromResId();
	}

	static String text(LuxActivity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
