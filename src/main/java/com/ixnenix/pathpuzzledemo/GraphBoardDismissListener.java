/*
 * Clears the board's optionsDialog reference when the dialog is dismissed, so the board stops
 * holding the closed dialog.
 */
package com.ixnenix.pathpuzzledemo;

import android.content.DialogInterface;

class GraphBoardDismissListener implements DialogInterface.OnDismissListener
{
	final GraphBoard board;

	GraphBoardDismissListener(GraphBoard board)
	{
		super();
		this.board = board;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		board.optionsDialog = null;
	}
}
