/*
 * Handler that passes every message it receives to the board's showOptionsDialog, on the looper
 * thread it was created on.
 */
package com.ixnenix.pathpuzzledemo;

import android.os.Handler;
import android.os.Message;

public class GraphBoardHandler extends Handler
{
	final GraphBoard board;

	public GraphBoardHandler(GraphBoard board)
	{
		super();
		this.board = board;
	}

	@Override
	public void handleMessage(Message message)
	{
		board.showOptionsDialog(message);
	}
}
