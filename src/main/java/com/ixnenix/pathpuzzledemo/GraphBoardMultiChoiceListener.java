package com.ixnenix.pathpuzzledemo;

import android.content.DialogInterface;

class GraphBoardMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener
{
	final GraphBoard board;

	GraphBoardMultiChoiceListener(GraphBoard board)
	{
		super();
		this.board = board;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked)
	{
		// Item 0 toggles sound and item 1 toggles chain mode; any other index is ignored.
		switch (which)
		{
			case 0:
				board.gameRunnable.setSound(isChecked);
				break;
			case 1:
				board.gameRunnable.setChainMode(isChecked);
				break;
		}
	}
}
