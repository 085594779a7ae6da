package com.ixnenix.pathpuzzledemo;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: starts the launcher activity as Android would, with Robolectric
 * standing in for the device, and prints the rows that it shows. Not a test: `mvn test` leaves it
 * out, `mvn test -Dtest=Start` runs it.
 */
public class Start extends AppTestBase
{
	@Test
	public void start() throws Exception
	{
		final Application app = RuntimeEnvironment.getApplication();
		final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final PPLevel level = Robolectric.buildActivity(PPLevel.class, launch).setup().get();
		runStartedServices();
		ShadowLooper.idleMainLooper();
		final ListAdapter rows = level.getListAdapter();
		System.out.println("Started " + launch.getComponent().getClassName() + ", showing:");
		for (int row = 0; row < rows.getCount(); row++)
		{
			System.out.println("  " + rows.getItem(row));
		}
	}
}
