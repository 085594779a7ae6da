package com.ixnenix.pathpuzzledemo;

import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowService;

/**
 * Runs PPService as Android would for the intents that LevelStore starts. LevelStore's fields are
 * static and outlive a test, so every request a test leaves is run before the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	static void runService(Intent intent) throws InterruptedException
	{
		final ShadowService service = Shadows.shadowOf(
				Robolectric.buildService(PPService.class, intent).create().startCommand(0, 1).get());
		for (int wait = 0; wait < 500 && !service.isStoppedBySelf(); wait++)
		{
			Thread.sleep(10);
		}
	}

	static void runService(int action) throws InterruptedException
	{
		runService(new Intent().putExtra("com.ixnenix.pathpuzzledemo.Action", action));
	}

	/** Reads a private field of the game, where a test looks at its state. */
	static Object field(PuzzleRenderThread game, String name) throws ReflectiveOperationException
	{
		final Field field = PuzzleRenderThread.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(game);
	}

	@After
	public void runStartedServices() throws InterruptedException
	{
		Intent intent;
		while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			runService(intent);
		}
	}
}
