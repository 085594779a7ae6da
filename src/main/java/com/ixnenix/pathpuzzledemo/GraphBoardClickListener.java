/*
 * Dialog button listener that, whichever button is pressed, asks the board's gameRunnable to reset
 * through requestReset.
 */
package com.ixnenix.pathpuzzledemo;

import android.content.DialogInterface;

class GraphBoardClickListener implements DialogInterface.OnClickListener
{
	final GraphBoard board;

	GraphBoardClickListener(GraphBoard board)
	{
		this.board = board;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int whichButton)
	{
		board.gameRunnable.requestReset();
	}
}
