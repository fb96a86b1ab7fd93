package com.valrenor.LuxMeter_lite;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named float values kept across launches of the app, in its SharedPreferences.
 * connectDB() starts a set of changes and closeDB() stores them; reads need no connection.
 */
public class DataManager
{
	private final SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;

	public DataManager(Context ctx)
	{
		mPrefs = ctx.getSharedPreferences("LuxMeter_data", Context.MODE_PRIVATE);
	}

	public void connectDB()
	{
		mEditor = mPrefs.edit();
	}

	public void closeDB()
	{
		if (mEditor != null)
		{
			mEditor.commit();
			mEditor = null;
		}
	}

	public boolean exists(String name)
	{
		return mPrefs.contains(name);
	}

	public float getFloat(String name)
	{
		return mPrefs.getFloat(name, 0);
	}

	public void setFloat(String name, float value)
	{
		mEditor.putFloat(name, value);
	}
}
