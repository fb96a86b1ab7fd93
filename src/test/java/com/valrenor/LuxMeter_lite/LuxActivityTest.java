/*
 * Robolectric tests that drive LuxActivity through its start, trial and registration check, light
 * readings, stored extremes, background choice, side panel and market links. The LuxStart helpers
 * launch the activity, hand it readings with the pause it needs and read back text and the
 * background drawable. Within one test a later start() sees what an earlier one stored, both in
 * preferences and in the IMEI-IMSI_Db database, so tests can edit that database between starts.
 */
package com.valrenor.LuxMeter_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.admob.android.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import regcheck.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class LuxActivityTest
{
	/**
	 * 24 * 60 * 60 is int 86,400; the final 1000L makes the product a long, 86,400,000 ms.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * setup() runs the activity through create, start and resume. Unlike LuxStart.launchOnPhone it
	 * sets no phone ids and starts no licence server.
	 */
	private static LuxActivity start()
	{
		return Robolectric.buildActivity(LuxActivity.class).setup().get();
	}

	@Test
	public void startShowsTheScreenWithEmptyExtremes()
	{
		LuxActivity activity = start();
		assertTrue(activity.findViewById(R.id.ad) instanceof AdView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.reminderLay).getVisibility());
		// The four extreme fields are max and min lux per square foot (tv3, tv5) and max and min
		// lux (tv7, tv9).
		for (int id : new int[] {R.id.tv3, R.id.tv5, R.id.tv7, R.id.tv9})
			assertEquals("0.0", LuxStart.text(activity, id));
		assertEquals(R.drawable.light1, LuxStart.background(activity));
	}

	@Test
	public void firstStartAsksTheRegistrationServerAndStartsTheTrial() throws Exception
	{
		LuxStart.launchOnPhone();
		// LicenceServer records the query string it was sent, so this checks that the app passed
		// the IMSI as simnumber.
		assertEquals("simnumber=" + LuxStart.IMSI, LicenceServer.lastQuery);

		DataBaseManager db = new DataBaseManager(RuntimeEnvironment.getApplication()).open();
		Cursor status = db.fetchDeviceIdCredentials();
		assertTrue(status.moveToFirst());
		assertEquals(LuxStart.IMEI, status.getString(0));
		assertEquals(LuxStart.IMSI, status.getString(1));
		assertEquals("false", status.getString(2));
		status.close();
		Cursor life = db.fetchAppLifeDetails();
		assertTrue(life.moveToFirst());
		// The gap between the two stored times must be 15 days, 1,296,000,000 ms, give or take one
		// hour (3,600,000 ms) to allow for run time.
		long trial = Long.parseLong(life.getString(1)) - Long.parseLong(life.getString(0));
		assertTrue(Math.abs(trial - 15 * DAY) < 60 * 60 * 1000L);
		life.close();
		db.close();
	}

	@Test
	public void trialLineCountsDaysThenShowsExpiry()
	{
		LuxActivity activity = start();
		assertEquals("15 days left - ", LuxStart.text(activity, R.id.reminder));
		assertEquals(activity.getString(R.string.trialText), LuxStart.text(activity, R.id.txtdownload));

		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				activity.getDatabasePath("IMEI-IMSI_Db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// An expiry one second in the past, written straight into the app's database, makes the
		// next start see an ended trial.
		db.execSQL("update applife set expiry_date = ?",
				new Object[] {String.valueOf(System.currentTimeMillis() - 1000)});
		// Clearing the dialog record lets the null check below see only dialogs raised by the new
		// start.
		ShadowDialog.reset();
		activity = start();
		assertEquals("Demo version has expired! - ", LuxStart.text(activity, R.id.reminder));
		assertEquals(activity.getString(R.string.trialText), LuxStart.text(activity, R.id.txtdownload));
		assertNull("no sensor is asked for", ShadowDialog.getLatestDialog());

		// Even with a future expiry and isRegistered set to "true", the next start still shows the
		// expired line.
		db.execSQL("update applife set expiry_date = ?",
				new Object[] {String.valueOf(System.currentTimeMillis() + DAY)});
		db.execSQL("update check_status set isRegistered = ?", new Object[] {"true"});
		db.close();
		assertEquals("Demo version has expired! - ", LuxStart.text(start(), R.id.reminder));
	}

	@Test
	public void withoutLightSensorTheInfoDialogOffersTheOtherApp()
	{
		ActivityController<LuxActivity> controller = Robolectric.buildActivity(LuxActivity.class).setup();
		// The test host has no light sensor, so setup raises the Info dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Info", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Draining the main looper runs the work posted by the click before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://market.android.com/details?id=com.valrenor.ultimate_privacy_app_lite",
				intent.getDataString());

		// back from the market page: paused, then resumed, the app asks for the sensor again
		controller.pause().resume();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void readingShowsLuxAndLuxPerSquareFootAndSkipsTooSoon() throws Exception
	{
		LuxActivity activity = start();
		LuxStart.read(activity, 123);
		assertEquals("123.0 lux", LuxStart.text(activity, R.id.tv));
		// 11.43 is 123 divided by about 10.76, rounded to two decimals.
		assertEquals("11.43 lux/sq-ft", LuxStart.text(activity, R.id.tv1));
		// Called without LuxStart.read's 110 ms pause, this reading comes too soon after the last
		// and is dropped.
		activity.onSensorChanged(SensorManager.SENSOR_LIGHT, new float[] {500});
		assertEquals("123.0 lux", LuxStart.text(activity, R.id.tv));
	}

	@Test
	public void extremesAreShownAndKeptForTheNextStart() throws Exception
	{
		LuxActivity activity = start();
		LuxStart.read(activity, 300);
		// After a single reading, max lux still shows 0.0.
		assertEquals("0.0", LuxStart.text(activity, R.id.tv7));
		LuxStart.read(activity, 500);
		LuxStart.read(activity, 200);
		// The new start loads the stored extremes 500 and 200; 46.45 and 18.58 are the same values
		// per square foot, each divided by about 10.76.
		activity = start();
		assertEquals("500.0", LuxStart.text(activity, R.id.tv7));
		assertEquals("200.0", LuxStart.text(activity, R.id.tv9));
		assertEquals("46.45", LuxStart.text(activity, R.id.tv3));
		assertEquals("18.58", LuxStart.text(activity, R.id.tv5));
	}

	@Test
	public void backgroundFollowsIntensity() throws Exception
	{
		LuxActivity activity = start();
		// Sample points: 40 lux gives light1, 201 gives light3, 1801 gives light11.
		LuxStart.read(activity, 40);
		assertEquals(R.drawable.light1, LuxStart.background(activity));
		LuxStart.read(activity, 201);
		assertEquals(R.drawable.light3, LuxStart.background(activity));
		LuxStart.read(activity, 1801);
		assertEquals(R.drawable.light11, LuxStart.background(activity));
	}

	@Test
	public void sidePanelHidesAfterStartAndToggles() throws Exception
	{
		LuxActivity activity = start();
		View panel = activity.findViewById(R.id.right);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The test waits past five seconds and drains the main looper before it expects the panel
		// to be hidden.
		Thread.sleep(5300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, panel.getVisibility());
		// Each ACTION_DOWN flips the panel between shown and hidden.
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
		activity.onTouchEvent(touch);
		assertEquals(View.VISIBLE, panel.getVisibility());
		activity.onTouchEvent(touch);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void fullVersionLinkOpensTheMarketPage()
	{
		LuxActivity activity = start();
		// The full-version link opens the market page of the app without the _lite suffix.
		activity.findViewById(R.id.txtdownload).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://market.android.com/details?id=com.valrenor.LuxMeter", intent.getDataString());
	}
}
