/*
 * Reports which app the user picked from a share chooser: the chosen component's package name is
 * logged and sent as app_package in a play_store_link_shared analytics event.
 */
package com.belrera.sudokugen;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ShareLinkBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		MainActivity.logMessage("ShareLinkBroadcastReceiver.onReceive");

		ComponentName component = null;

		// The chosen-component extra exists only from API 22, so on older devices component stays
		// null and nothing is reported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			component = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
		}

		if (component != null)
		{
			String appPackage = component.getPackageName();

			MainActivity.logMessage("ShareLinkBroadcastReceiver.onReceive " + appPackage);

			MainActivity.analyticsCustomEvent("play_store_link_shared", "app_package", appPackage);
		}
	}
}
