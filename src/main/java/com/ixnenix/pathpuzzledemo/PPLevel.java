package com.ixnenix.pathpuzzledemo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The program's start: the levels that this demo plays, each with the number of its
 * configurations that have a best time.
 */
public class PPLevel extends ListActivity
{
	/**
	 * PuzzleRenderThread.loadGraph steps from size 5 type A to size 8 type A and back, so the demo
	 * plays these two rows.
	 */
	static final int[] SIZES = {5, 8};

	private PPLevelHandler handler;

	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		handler = new PPLevelHandler(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(adapter);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		LevelStore.addListener(handler);
		LevelStore.requestDataLoad(this);
		refreshLabels();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		LevelStore.removeListener(handler);
	}

	void refreshLabels()
	{
		// Before the data has loaded a row shows no count.
		final int[][] counts = new int[11][3];
		final boolean loaded = LevelStore.countPerLevel(counts);
		adapter.clear();
		for (int size : SIZES)
		{
			adapter.add("size " + size + ", type A" + (loaded ? ": " + counts[size - 5][0] + " of 18 solved" : ""));
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		startActivity(new Intent(this, PPSubLevel.class).putExtra(GraphBoard.SIZE, SIZES[position])
				.putExtra(GraphBoard.TYPE, 0));
	}
}
