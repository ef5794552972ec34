// Stand-in for the ICOM repeater controller (DSTARRepeater.jar): it talks to no device.
module dstarrepeater
{
	requires java.logging;
	requires dstarmonitor.main;

	provides net.ralmelor.dstarmonitor.RepeaterController with
		net.ralmelor.dstarrepeater.ICOMController;
}
