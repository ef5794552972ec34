// Stand-in for the ICOM repeater controller: it talks to no device and no address; it logs
// its settings and keeps and logs the objects it is handed.
package net.ralmelor.dstarrepeater;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.dstarmonitor.RepeaterController;
import net.ralmelor.objgen.ObjectGenerator;
import net.ralmelor.util.ciPropMap;

public final class ICOMController extends RepeaterController
{
	private final static Logger classlogger = Logger.getLogger(ICOMController.class.getName());

	private final static Set<String> types = createControllerTypeSet("ICOM");

	private final ciPropMap props;
	private final List<ObjectGenerator.ObjectWrapper> objects = new CopyOnWriteArrayList<>();

	public ICOMController()	// no-arg constructor for service loading
	{
		props = null;
	}

	private ICOMController(ciPropMap props)
	{
		this.props = props;
	}

	@Override
	protected RepeaterController createControllerInstance(ciPropMap props)
	{
		return(types.contains(props.getProperty("ControllerType", "")) ? new ICOMController(props) : null);
	}

	@Override
	protected void SetObjectWrapper(ObjectGenerator.ObjectWrapper owrap)
	{
		objects.add(owrap);
		classlogger.log(Level.INFO, "ICOM controller object \"{0}\"", owrap.getObjectName());
	}

	@Override
	public void run()
	{
		classlogger.log(Level.INFO, "ICOM controller at {0}:{1} on interface {2}",
				new Object[] {props.getProperty("CtrlrIP"), props.getProperty("UDPPort"), props.getProperty("GWIntf")});
	}
}
