/*
 * Holds level values in an 11 by 3 by 18 int grid, with a byte buffer used for persistence, plus
 * two boolean preferences. Loads and saves are not done here: each request starts PPService with
 * an action code (0 data load, 1 data save, 2 preferences load, 3 preferences save). initData,
 * onServiceAction and loadPreferences then finish those requests. dataLock guards the grid, its
 * flags and the listener list. prefsLock guards the preferences and is also what the preference
 * getters wait on. Until data is loaded, readers return -1 or false and writes are dropped.
 */
package com.ixnenix.pathpuzzledemo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.ArrayList;

public class LevelStore
{
	/**
	 * Public methods take lvl as 5 to 15 and store it at index lvl - 5, so 11 levels of 3 rows of
	 * 18 columns, 594 ints in all.
	 */
	public final static int[][][] levelData = new int[11][3][18];
	
	/**
	 * 594 ints at 4 bytes each gives 2376 bytes, written big-endian in level, row, column order by
	 * encodeLevelData and read back by decodeLevelData.
	 */
	public static byte[] levelBytes = new byte[2376];

	/**
	 * Set by setLevelValue and cleared only when requestDataSave starts a save, so edits made
	 * while a save is pending are saved later.
	 */
	private static boolean dataChanged = false;

	private static boolean dataLoaded = false;

	private static boolean dataLoadRequested = false;

	/**
	 * Limits data saves to one at a time, until onServiceAction reports back.
	 */
	private static boolean dataSaveRequested = false;

	private static Object dataLock = new Object();

	private static ArrayList<Handler> listeners = new ArrayList<Handler>();

	private static boolean soundMode;

	private static boolean autoSelectMode;

	private static boolean prefsLoaded;

	private static boolean prefsRequested;

	private static boolean settingsChanged;

	private static boolean settingsSaveRequested;

	private static Object prefsLock = new Object();

	public static int getLevelValue(int lvl, int rw, int col)
	{
		synchronized(dataLock)
		{
			if (!dataLoaded)
			{
				return -1;
			}

			// For example, lvl 5 reads index 0 and lvl 15 reads index 10; any other lvl throws
			// ArrayIndexOutOfBoundsException.
			return levelData[lvl - 5][rw][col];
		}
	}

	private static int readInt(byte[] data, int i)
	{
		int value;

		// Big-endian: the bytes 00 00 01 02 give (1 << 8) | 2 = 258, while 0xFF in the first byte
		// gives a negative result.
		value = (data[i++] << 8) | (data[i++] & 0x0FF);
		value = (value << 8) | (data[i++] & 0x0FF);
		value = (value << 8) | (data[i] & 0x0FF);

		return value;
	}

	private static void notifyListeners()
	{
		synchronized(dataLock)
		{
			for (int i = 0; i < listeners.size(); i++)
			{
				// Each listener gets an empty message with what 0.
				listeners.get(i).sendEmptyMessage(0);
			}
		}
	}

	public static void initData(int result)
	{
		synchronized(dataLock)
		{
			// A nonzero result zeroes the grid instead, so the store still counts as loaded and
			// readers stop getting -1.
			if (result == 0)
			{
				decodeLevelData();
			}
			else
			{
				clearData();
			}

			dataLoaded = true;

			dataLoadRequested = false;
		}

		notifyListeners();
	}

	private static void writeInt(int value, byte[] data, int i)
	{
		data[i++] = (byte) (value >> 24);
		data[i++] = (byte) (value >> 16);
		data[i++] = (byte) (value >> 8);
		data[i] = (byte) (value);
	}

	/**
	 * Always ends the pending save. On result 0 it starts another save if edits arrived meanwhile;
	 * on other results those edits wait for the next setLevelValue.
	 */
	public static void onServiceAction(Context context, int result)
	{
		synchronized(dataLock)
		{
			dataSaveRequested = false;

			if (result == 0)
			{
				requestDataSave(context);
			}
		}
	}

	public static void setLevelValue(Context context, int value, int lvl, int rw, int col)
	{
		synchronized(dataLock)
		{
			if (!dataLoaded)
			{
				return;
			}

			levelData[lvl - 5][rw][col] = value;
			dataChanged = true;
		}

		// Delayed commit
		requestDataSave(context);

		notifyListeners();
	}

	public static void addListener(Handler handler)
	{
		synchronized(dataLock)
		{
			if (!listeners.contains(handler))
			{
				listeners.add(handler);
			}
		}
	}

	public static void loadPreferences(SharedPreferences preferences)
	{
		synchronized(prefsLock)
		{
			try
			{
				// The defaults are sound on and auto-select off. If reading throws, the earlier
				// values stay, but the flags are still set so waiting threads wake.
				soundMode = preferences.getBoolean("SoundMode", true);

				autoSelectMode = preferences.getBoolean("AutoSelectMode", false);
			}
			catch (Exception ex)
			{
				/* EMPTY */
			}

			prefsLoaded = true;

			prefsRequested = false;

			// Wakes threads blocked in isSoundEnabled or isAutoSelectEnabled.
			prefsLock.notifyAll();
		}
	}

	public static void setSoundMode(boolean mode)
	{
		synchronized(prefsLock)
		{
			if (soundMode != mode)
			{
				soundMode = mode;

				settingsChanged = true;
			}
		}
	}

	public static boolean copyLevelValues(int lvl, int rw, int[] values)
	{
		synchronized(dataLock)
		{
			boolean ok;
			if (!dataLoaded)
			{
				ok = false;
			}
			else
			{
				// values must hold at least 18 entries.
				for (int col = 0; col < 18; col++)
				{
					values[col] = levelData[lvl - 5][rw][col];
				}

				ok = true;
			}

			return ok;
		}
	}

	/**
	 * Counts the positive entries in each level's rows into values[level index][row]. values is
	 * indexed from 0, not 5, and needs at least 11 by 3.
	 */
	public static boolean countPerLevel(int[][] values)
	{
		synchronized(dataLock)
		{
			boolean ok;
			if (!dataLoaded)
			{
				ok = false;
			}
			else
			{
				for (int lvl = 0; lvl <= 10; lvl++)
				{
					for (int rw = 0; rw < 3; rw++)
					{
						int count = 0;
						for (int col = 0; col < 18; col++)
						{
							if (levelData[lvl][rw][col] > 0)
							{
								count++;
							}
						}
						values[lvl][rw] = count;
					}
				}

				ok = true;
			}

			return ok;
		}
	}

	private static void clearData()
	{
		for (int lvl = 0; lvl <= 10; lvl++)
		{
			for (int rw = 0; rw < 3; rw++)
			{
				for (int col = 0; col < 18; col++)
				{
					levelData[lvl][rw][col] = 0;
				}
			}
		}
	}

	public static void savePreferences(SharedPreferences preferences)
	{
		// The editor is made and committed outside prefsLock, so only copying the values happens
		// under the lock.
		final SharedPreferences.Editor editor = preferences.edit();
		synchronized(prefsLock)
		{
			editor.putBoolean("SoundMode", soundMode);

			editor.putBoolean("AutoSelectMode", autoSelectMode);

			settingsChanged = false;
			settingsSaveRequested = false;
		}
		editor.commit();
	}

	public static void removeListener(Handler handler)
	{
		synchronized(dataLock)
		{
			final int index = listeners.indexOf(handler);
			if (index != -1)
			{
				listeners.remove(index);
			}
		}
	}

	public static boolean isSoundEnabled(Context context)
	{
		synchronized(prefsLock)
		{
			boolean enabled;

			if (prefsLoaded)
			{
				enabled = soundMode;
			}
			else
			{
				// After requesting a load, the caller blocks. wait releases prefsLock until
				// loadPreferences sets prefsLoaded and calls notifyAll. The loop re-checks the
				// flag after every wakeup.
				requestPreferencesLoad(context);

				while (true)
				{
					// Routine "wait" in a "while" loop
					try
					{
						prefsLock.wait();
					}
					catch (Exception e)
					{
						/* EMPTY */
					}

					if (prefsLoaded)
					{
						enabled = soundMode;
						break;
					}
				}
			}

			return enabled;
		}
	}

	public static void setAutoSelectMode(boolean mode)
	{
		synchronized(prefsLock)
		{
			if (autoSelectMode != mode)
			{
				autoSelectMode = mode;

				settingsChanged = true;
			}
		}
	}

	public static boolean isAutoSelectEnabled(Context context)
	{
		synchronized(prefsLock)
		{
			boolean enabled;

			if (prefsLoaded)
			{
				enabled = autoSelectMode;
			}
			else
			{
				// Same blocking wait as isSoundEnabled, written as a do-while on prefsLoaded.
				requestPreferencesLoad(context);

				do
				{
					// Routine "wait" in a "while" loop
					try
					{
						prefsLock.wait();
					}
					catch (Exception e)
					{
						/* EMPTY */
					}
				}
				while (!prefsLoaded);

				enabled = autoSelectMode;
			}

			return enabled;
		}
	}

	private static void decodeLevelData()
	{
		int k = 0;

		for (int lvl = 0; lvl <= 10; lvl++)
		{
			for (int rw = 0; rw < 3; rw++)
			{
				for (int col = 0; col < 18; col++)
				{
					levelData[lvl][rw][col] = readInt(levelBytes,k);

					k += 4;
				}
			}
		}
	}

	public static void requestPreferencesLoad(Context context)
	{
		synchronized(prefsLock)
		{
			// Sends at most one load intent until loadPreferences clears prefsRequested. Once
			// loaded, later calls send nothing.
			if (!(prefsLoaded || prefsRequested))
			{
				prefsRequested = true;

				final Intent intent = new Intent(context,PPService.class);
				intent.putExtra("com.ixnenix.pathpuzzledemo.Action",2);
				context.startService(intent);
			}
		}
	}

	private static void encodeLevelData()
	{
		int k = 0;

		for (int lvl = 0; lvl <= 10; lvl++)
		{
			for (int rw = 0; rw < 3; rw++)
			{
				for (int col = 0; col < 18; col++)
				{
					writeInt(levelData[lvl][rw][col],levelBytes,k);

					k += 4;
				}
			}
		}
	}

	public static void requestPreferencesSave(Context context)
	{
		synchronized(prefsLock)
		{
			// Nothing is sent unless a setter actually changed a value since the last
			// savePreferences.
			if (settingsChanged && !settingsSaveRequested)
			{
				settingsSaveRequested = true;

				final Intent intent = new Intent(context,PPService.class);
				intent.putExtra("com.ixnenix.pathpuzzledemo.Action",3);
				context.startService(intent);
			}
		}
	}

	public static void requestDataLoad(Context context)
	{
		synchronized(dataLock)
		{
			// Once initData has run, no further load is ever requested.
			if (!(dataLoaded || dataLoadRequested))
			{
				dataLoadRequested = true;

				final Intent intent = new Intent(context,PPService.class);
				intent.putExtra("com.ixnenix.pathpuzzledemo.Action",0);
				context.startService(intent);
			}
		}
	}

	private static void requestDataSave(Context context)
	{
		synchronized(dataLock)
		{
			if (dataChanged && !dataSaveRequested)
			{
				// The grid is encoded into levelBytes under dataLock before the intent goes out,
				// and dataChanged is reset in the same step.
				encodeLevelData();

				dataChanged = false;

				dataSaveRequested = true;

				final Intent intent = new Intent(context,PPService.class);
				intent.putExtra("com.ixnenix.pathpuzzledemo.Action",1);
				context.startService(intent);
			}
		}
	}
}
