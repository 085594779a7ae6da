/*
 * Checks the two list screens against best times written to the level file and loaded through
 * PPService, and checks the intent each row click starts. Both activities are built with setup,
 * which runs them through onResume, so their LevelStore listeners are registered before the times
 * load.
 */
package com.ixnenix.pathpuzzledemo;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.app.ListActivity;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

public class PPLevelTest extends AppTestBase
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** Saves best times of size 5, type A, configurations 1, 2, ... and loads them through PPService. */
	private void loadSavedTimes(int... seconds) throws Exception
	{
		// The buffer has the full level file length that PPServiceTest checks after a save, with
		// zeros where no time is given.
		final ByteBuffer data = ByteBuffer.allocate(2376);
		for (int configuration = 0; configuration < seconds.length; configuration++)
		{
			// ByteBuffer writes each int big-endian at configuration * 4.
			data.putInt(configuration * 4, seconds[configuration]);
		}
		try (FileOutputStream output = app.openFileOutput(PPService.LEVEL_FILE, Context.MODE_PRIVATE))
		{
			output.write(data.array());
		}
		runService(0);
		// Idling the main looper lets what the finished load posted run, so the rows are refreshed
		// before the checks.
		ShadowLooper.idleMainLooper();
	}

	private static void clickRow(ListActivity activity, int row)
	{
		// performItemClick reaches onListItemClick with the row as position.
		activity.getListView().performItemClick(null, row, row);
	}

	@Test
	public void launcherShowsSolvedCountsAndOpensTheLevel() throws Exception
	{
		final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final PPLevel level = Robolectric.buildActivity(PPLevel.class, launch).setup().get();
		loadSavedTimes(65, 0, 3725);
		// Of 65, 0 and 3725, the 0 counts as not solved, so two configurations are solved.
		assertEquals("size 5, type A: 2 of 18 solved", level.getListAdapter().getItem(0));
		assertEquals("size 8, type A: 0 of 18 solved", level.getListAdapter().getItem(1));

		// Row 1 is size 8, the second entry of PPLevel.SIZES.
		clickRow(level, 1);
		final Intent next = Shadows.shadowOf(level).getNextStartedActivity();
		assertEquals(PPSubLevel.class.getName(), next.getComponent().getClassName());
		assertEquals(8, next.getIntExtra(GraphBoard.SIZE, -1));
		assertEquals(0, next.getIntExtra(GraphBoard.TYPE, -1));
	}

	@Test
	public void subLevelShowsBestTimesAndOpensTheGame() throws Exception
	{
		final Intent intent = new Intent(app, PPSubLevel.class).putExtra(GraphBoard.SIZE, 5).putExtra(GraphBoard.TYPE, 0);
		final PPSubLevel subLevel = Robolectric.buildActivity(PPSubLevel.class, intent).setup().get();
		loadSavedTimes(65, 0, 3725);
		assertEquals("#1: 1:05", subLevel.getListAdapter().getItem(0));
		assertEquals("#2: not solved", subLevel.getListAdapter().getItem(1));
		assertEquals("#3: 1:02:05", subLevel.getListAdapter().getItem(2));

		// Row 2 carries configuration 2, the one labelled #3.
		clickRow(subLevel, 2);
		final Intent game = Shadows.shadowOf(subLevel).getNextStartedActivity();
		assertEquals(GraphBoard.class.getName(), game.getComponent().getClassName());
		assertEquals(5, game.getIntExtra(GraphBoard.SIZE, -1));
		assertEquals(0, game.getIntExtra(GraphBoard.TYPE, -1));
		assertEquals(2, game.getIntExtra(GraphBoard.CONFIGURATION, -1));
	}
}
