// Stand-in for the APRS server core's IGate client: it only registers, so the status and the
// log show its station call and interface name.
package net.ralmelor.aprssrvr;

import java.util.Set;

import net.ralmelor.util.ciPropMap;

public final class IGateClient extends InternalClientRcv
{
	private final static Set<String> types = createClientTypeSet("IGate");

	public IGateClient()	// no-arg constructor for service loading
	{
	}

	private IGateClient(ciPropMap props)
	{
		super(props);
	}

	@Override
	protected InternalClientRcv getInternalClient(ciPropMap props)
	{
		return(types.contains(props.getProperty("ClientType", "")) || loadHelper(props) ? new IGateClient(props) : null);
	}

	@Override
	public String getLogText()
	{
		return("IGate " + stationCall + ' ' + portProps.getProperty("IntfName"));
	}

	@Override
	public void run()
	{
	}
}
