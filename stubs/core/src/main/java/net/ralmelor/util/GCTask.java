// Stand-in for the APRS server core: a periodic garbage collection.
package net.ralmelor.util;

import java.util.concurrent.TimeUnit;

public final class GCTask
{
	private GCTask()
	{
	}

	public static void setGCTask(long period, TimeUnit unit)
	{
		MiscTools.scheduledTasks.scheduleAtFixedRate(System::gc, period, period, unit);
	}
}
