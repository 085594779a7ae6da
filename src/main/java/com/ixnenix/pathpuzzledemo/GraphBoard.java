package com.ixnenix.pathpuzzledemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * The game screen: one SurfaceView that PuzzleRenderThread draws on, fed with the surface's
 * state and the touches.
 */
public class GraphBoard extends Activity implements SurfaceHolder.Callback, View.OnTouchListener
{
	static final String SIZE = "com.ixnenix.pathpuzzledemo.Size";

	static final String TYPE = "com.ixnenix.pathpuzzledemo.Type";

	static final String CONFIGURATION = "com.ixnenix.pathpuzzledemo.Configuration";

	PuzzleRenderThread gameRunnable;

	AlertDialog optionsDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android may show this screen alone in a new process, so it loads the best times itself.
		LevelStore.requestDataLoad(this);
		final SurfaceView view = new SurfaceView(this);
		setContentView(view);
		view.getHolder().addCallback(this);
		view.setOnTouchListener(this);

		// Size -1 asks setup for the first level.
		final Intent intent = getIntent();
		gameRunnable = new PuzzleRenderThread(this, view.getHolder());
		gameRunnable.setup(new GraphBoardHandler(this), savedInstanceState, intent.getIntExtra(SIZE, -1),
				intent.getIntExtra(TYPE, 0), intent.getIntExtra(CONFIGURATION, 0));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		gameRunnable.startThread();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		gameRunnable.requestStop();
		LevelStore.requestPreferencesSave(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		gameRunnable.saveInstanceState(outState);
	}

	/**
	 * Bit 0 of the message's what is the sound option and bit 1 the chain mode.
	 */
	void showOptionsDialog(Message message)
	{
		final boolean[] checked = {(message.what & 1) != 0, (message.what & 2) != 0};
		optionsDialog = new AlertDialog.Builder(this)
				.setTitle("Options")
				.setMultiChoiceItems(new CharSequence[] {"Sound", "Chain mode"}, checked,
						new GraphBoardMultiChoiceListener(this))
				.setPositiveButton("Reset", new GraphBoardClickListener(this))
				.setOnDismissListener(new GraphBoardDismissListener(this))
				.show();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		gameRunnable.setSurfaceReady(true);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		gameRunnable.setSizeOverride(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		gameRunnable.setSurfaceReady(false);
	}

	/**
	 * Queues the touch as one command row: the masked action, the action pointer's id, the
	 * pointer count (two at most), then id, x and y for each pointer. A touch that finds every
	 * row in use is dropped.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		synchronized (gameRunnable.commandLock)
		{
			if (gameRunnable.commandCount < gameRunnable.commands.length)
			{
				final int[] row = gameRunnable.commands[gameRunnable.commandCount++];
				row[0] = event.getActionMasked();
				row[1] = event.getPointerId(event.getActionIndex());
				row[2] = Math.min(event.getPointerCount(), 2);
				for (int pointer = 0; pointer < row[2]; pointer++)
				{
					row[pointer * 3 + 3] = event.getPointerId(pointer);
					row[pointer * 3 + 4] = (int) event.getX(pointer);
					row[pointer * 3 + 5] = (int) event.getY(pointer);
				}
			}
		}
		return true;
	}
}
