// Stand-in for the APRS server core: the class loader that add-on jars are loaded into.
package net.ralmelor.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class AddonClassLoader extends URLClassLoader
{
	private final static Logger classlogger = Logger.getLogger(AddonClassLoader.class.getName());

	private final static AddonClassLoader loader = new AddonClassLoader();

	private AddonClassLoader()
	{
		super(new URL[0], ClassLoader.getSystemClassLoader());
	}

	public static AddonClassLoader getClassLoader()
	{
		return(loader);
	}

	public static boolean isLoadedWithJarSwitch()
	{
		return(System.getProperty("sun.java.command", "").split(" ")[0].endsWith(".jar"));
	}

	/**
	 * Adds the named jar from the folder of the running jar.
	 */
	public void loadClassPathAndPackages(String jarname)
	{
		try
		{
			addURL(Paths.get(System.getProperty("java.class.path")).toAbsolutePath().resolveSibling(jarname).toUri().toURL());
		}
		catch(MalformedURLException e)
		{
			classlogger.log(Level.WARNING, jarname, e);
		}
	}
}
