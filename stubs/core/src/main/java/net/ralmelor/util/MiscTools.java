// Stand-in for the APRS server core: shared executors and helpers.
package net.ralmelor.util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Pattern;

public final class MiscTools
{
	public final static Pattern semicolonPattern = Pattern.compile("\\s*;\\s*");

	// Non-daemon threads: they keep the program running after main returns.
	public final static ExecutorService threadPerTaskExecSvc = Executors.newCachedThreadPool();

	public final static ScheduledExecutorService scheduledTasks = Executors.newScheduledThreadPool(2);

	private MiscTools()
	{
	}

	public static Path getPath(String filename)
	{
		return(Paths.get(filename.trim()).toAbsolutePath().normalize());
	}

	public static LocalPackage InitializeJava(ciPropMap props, Class<?> mainClass)
	{
		LocalPackage pkg = LocalPackage.getPackage(mainClass);
		System.setProperty("ralmelor.packagename", String.valueOf(pkg.getImplementationTitle()));
		System.setProperty("ralmelor.packageversion", String.valueOf(pkg.getImplementationVersion()));
		return(pkg);
	}

	/**
	 * "AP" + suffix + the digits of the class's specification version, at most 6 characters.
	 */
	public static String createDestAddress(Class<?> cls, String suffix)
	{
		String dest = "AP" + suffix + String.valueOf(LocalPackage.getPackage(cls).getSpecificationVersion()).replaceAll("\\D", "");
		return(dest.substring(0, Math.min(6, dest.length())));
	}
}
