// Stand-in for the APRS server core: versions read from the manifest of a class's jar.
package net.ralmelor.util;

import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class LocalPackage
{
	private final Attributes attributes;

	private LocalPackage(Attributes attributes)
	{
		this.attributes = attributes;
	}

	public static LocalPackage getPackage(Class<?> cls)
	{
		try(JarFile jar = new JarFile(Paths.get(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).toFile()))
		{
			Manifest manifest = jar.getManifest();
			if(manifest != null) return(new LocalPackage(manifest.getMainAttributes()));
		}
		catch(Exception e)
		{
			// a class folder has no manifest
		}
		return(new LocalPackage(new Attributes()));
	}

	public String getImplementationTitle()
	{
		return(attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE));
	}

	public String getSpecificationVersion()
	{
		return(attributes.getValue(Attributes.Name.SPECIFICATION_VERSION));
	}

	public String getImplementationVersion()
	{
		return(attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
	}
}
