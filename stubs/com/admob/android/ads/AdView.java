/*
 * Stand-in for the AdMob ad banner: the ad service is not rebuilt here.
 * A plain, empty view that the layout inflates; requestFreshAd() fetches nothing.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void requestFreshAd()
	{
	}
}
