package com.ixnenix.pathpuzzledemo;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Loads and saves LevelStore's level data and preferences off the main thread. The action extra
 * is 0 to load the data, 1 to save it, 2 to load the preferences and 3 to save them.
 */
public class PPService extends IntentService
{
	static final String LEVEL_FILE = "levels";

	public PPService()
	{
		super("PPService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
		switch (intent.getIntExtra("com.ixnenix.pathpuzzledemo.Action", -1))
		{
			case 0:
				LevelStore.initData(loadLevelBytes());
				break;
			case 1:
				LevelStore.onServiceAction(this, saveLevelBytes());
				break;
			case 2:
				LevelStore.loadPreferences(preferences);
				break;
			case 3:
				LevelStore.savePreferences(preferences);
				break;
		}
	}

	/**
	 * Returns 0 once all of levelBytes is read, and 1 where the file is missing or short.
	 */
	private int loadLevelBytes()
	{
		try (DataInputStream input = new DataInputStream(openFileInput(LEVEL_FILE)))
		{
			input.readFully(LevelStore.levelBytes);
			return 0;
		}
		catch (IOException e)
		{
			return 1;
		}
	}

	private int saveLevelBytes()
	{
		try (FileOutputStream output = openFileOutput(LEVEL_FILE, MODE_PRIVATE))
		{
			output.write(LevelStore.levelBytes);
			return 0;
		}
		catch (IOException e)
		{
			return 1;
		}
	}
}
