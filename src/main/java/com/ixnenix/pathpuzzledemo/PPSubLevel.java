/*
 * Lists the 18 configurations of the size and type named in the starting intent, labels each with
 * its best time from LevelStore, and opens GraphBoard on the tapped one. The handler is registered
 * with LevelStore only between onResume and onPause. Each resume requests a data load and redraws
 * the rows at once, so rows whose times are not yet loaded show only their number until the
 * handler calls refreshTimes again.
 */
package com.ixnenix.pathpuzzledemo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Configurations #1 to #18 of one size and type, each with its best time.
 */
public class PPSubLevel extends ListActivity
{
	private PPSubLevelHandler handler;

	private ArrayAdapter<String> adapter;

	private int size;

	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without extras the list shows size 5, type A.
		size = getIntent().getIntExtra(GraphBoard.SIZE, 5);
		type = getIntent().getIntExtra(GraphBoard.TYPE, 0);
		handler = new PPSubLevelHandler(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(adapter);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		LevelStore.addListener(handler);
		LevelStore.requestDataLoad(this);
		refreshTimes();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		LevelStore.removeListener(handler);
	}

	void refreshTimes()
	{
		// A best time of 0 means not solved; before the data has loaded a row shows no time.
		final int[] times = new int[18];
		final boolean loaded = LevelStore.copyLevelValues(size, type, times);
		adapter.clear();
		for (int configuration = 0; configuration < 18; configuration++)
		{
			String label = "#" + (configuration + 1);
			if (loaded)
			{
				// formatTime gives 65 seconds as 1:05 and 3725 as 1:02:05, as PPLevelTest checks.
				label += times[configuration] == 0 ? ": not solved" : ": " + PuzzleRenderThread.formatTime(times[configuration]);
			}
			adapter.add(label);
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		// The list position is the zero-based configuration, so the row labelled #3 opens
		// configuration 2.
		startActivity(new Intent(this, GraphBoard.class).putExtra(GraphBoard.SIZE, size)
				.putExtra(GraphBoard.TYPE, type).putExtra(GraphBoard.CONFIGURATION, position));
	}
}
