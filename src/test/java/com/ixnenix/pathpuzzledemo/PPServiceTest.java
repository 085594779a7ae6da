/*
 * Round-trips LevelStore's level data and options through PPService's file and preferences,
 * running each requested service through AppTestBase.
 */
package com.ixnenix.pathpuzzledemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PPServiceTest extends AppTestBase
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void bestTimeIsSavedToTheFileAndLoadedBack() throws Exception
	{
		runService(0);
		// Setting a value requests a save, which runStartedServices runs; the file then holds all
		// of levelBytes.
		LevelStore.setLevelValue(app, 3725, 8, 0, 3);
		runStartedServices();
		assertEquals(2376, new File(app.getFilesDir(), PPService.LEVEL_FILE).length());

		Arrays.fill(LevelStore.levelBytes, (byte) 0);
		// Clearing both the bytes and the size 8 entry, index 3, means the 3725 read back can only
		// come from the file.
		LevelStore.levelData[3][0][3] = 0;
		runService(0);
		assertEquals(3725, LevelStore.getLevelValue(8, 0, 3));
	}

	@Test
	public void missingOrShortFileLeavesEveryLevelAtZero() throws Exception
	{
		// With a missing file or a 4-byte one, readFully fails and loadLevelBytes returns 1; the
		// planted 7 still reads back as 0.
		LevelStore.levelData[0][0][0] = 7;
		runService(0);
		assertEquals(0, LevelStore.getLevelValue(5, 0, 0));

		try (FileOutputStream output = app.openFileOutput(PPService.LEVEL_FILE, Context.MODE_PRIVATE))
		{
			output.write(new byte[] {0, 0, 0, 9});
		}
		LevelStore.levelData[0][0][0] = 7;
		runService(0);
		assertEquals(0, LevelStore.getLevelValue(5, 0, 0));
	}

	@Test
	public void changedOptionsAreSavedAndLoadedBack() throws Exception
	{
		runService(2);
		LevelStore.setSoundMode(false);
		LevelStore.setAutoSelectMode(true);
		LevelStore.requestPreferencesSave(app);
		runStartedServices();

		// The values in memory are flipped, so the reload must bring back the saved ones.
		LevelStore.setSoundMode(true);
		LevelStore.setAutoSelectMode(false);
		runService(2);
		assertFalse(LevelStore.isSoundEnabled(app));
		assertTrue(LevelStore.isAutoSelectEnabled(app));
	}
}
