// Stand-in for the APRS server core: an APRS object built from object properties.
package net.ralmelor.aprs;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.ralmelor.util.ciPropMap;

public final class ObjectItemInfo implements Comparable<ObjectItemInfo>
{
	private final static DateTimeFormatter DHM = DateTimeFormatter.ofPattern("ddHHmm'z'", Locale.US);

	public final String objectName;
	public volatile boolean isLive;
	private final ciPropMap props;
	private final PositInfo positInfo;

	public ObjectItemInfo(String name, ciPropMap objprops)
	{
		objectName = name;
		props = objprops;
		isLive = Boolean.parseBoolean(objprops.getProperty("Live", "true").trim());
		positInfo = new PositInfo(new GeoLocation(parseDegrees(objprops.getProperty("Latitude")), parseDegrees(objprops.getProperty("Longitude"))));
	}

	private static double parseDegrees(String text)
	{
		try
		{
			return(Double.parseDouble(text.trim()));
		}
		catch(Exception e)
		{
			return(Double.NaN);
		}
	}

	public PositInfo getPositInfo()
	{
		return(positInfo);
	}

	private static String formatDegrees(double degrees, int width, char positive, char negative)
	{
		double absdeg = Math.abs(degrees);
		return(String.format(Locale.US, "%0" + width + "d%05.2f%c", (int)absdeg, (absdeg - (int)absdeg) * 60.0, degrees < 0 ? negative : positive));
	}

	/**
	 * The APRS object body.
	 */
	@Override
	public String toString()
	{
		String symbol = props.getProperty("Symbol", "//");
		return(String.format("%s%-9.9s%c%s%s%c%s%c%s%s", ";", objectName, isLive ? '*' : '_',
				props.getProperty("TimeStamp", DHM.format(ZonedDateTime.now(ZoneOffset.UTC))),
				formatDegrees(positInfo.GeoLocation.latitude, 2, 'N', 'S'), symbol.charAt(0),
				formatDegrees(positInfo.GeoLocation.longitude, 3, 'E', 'W'), symbol.charAt(1),
				props.getProperty("DataExtension", ""), props.getProperty("Comment", "")));
	}

	@Override
	public int compareTo(ObjectItemInfo o)
	{
		return(objectName.compareTo(o.objectName));
	}

	@Override
	public boolean equals(Object obj)
	{
		return(obj instanceof ObjectItemInfo && objectName.equals(((ObjectItemInfo)obj).objectName));
	}

	@Override
	public int hashCode()
	{
		return(objectName.hashCode());
	}

	public static final class PositInfo
	{
		public final GeoLocation GeoLocation;

		private PositInfo(GeoLocation location)
		{
			GeoLocation = location;
		}
	}

	public static final class GeoLocation
	{
		public final double latitude;
		public final double longitude;

		private GeoLocation(double latitude, double longitude)
		{
			this.latitude = latitude;
			this.longitude = longitude;
		}

		public boolean isValid()
		{
			return(Math.abs(latitude) <= 90.0 && Math.abs(longitude) <= 180.0);
		}
	}
}
