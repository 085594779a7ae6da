/*
 * Handler that calls refreshTimes on its sub-level whenever any message arrives, ignoring the
 * message contents.
 */
package com.ixnenix.pathpuzzledemo;

import android.os.Handler;
import android.os.Message;

public class PPSubLevelHandler extends Handler
{
	final PPSubLevel subLevel;

	public PPSubLevelHandler(PPSubLevel subLevel)
	{
		super();
		this.subLevel = subLevel;
	}

	@Override
	public void handleMessage(Message message)
	{
		subLevel.refreshTimes();
	}
}
