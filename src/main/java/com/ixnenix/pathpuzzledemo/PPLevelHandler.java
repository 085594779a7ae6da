/*
 * Handler that calls its level's refreshLabels for every message, whatever the message holds.
 */
package com.ixnenix.pathpuzzledemo;

import android.os.Handler;
import android.os.Message;

public class PPLevelHandler extends Handler
{
	final PPLevel level;

	public PPLevelHandler(PPLevel level)
	{
		super();
		this.level = level;
	}

	@Override
	public void handleMessage(Message message)
	{
		level.refreshLabels();
	}
}
