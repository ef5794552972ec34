// Stand-in for the APRS server core module: only what the project calls.
module javaprssrvr.core
{
	requires java.logging;

	exports net.ralmelor.util;
	exports net.ralmelor.aprs;
	exports net.ralmelor.aprssrvr;
	exports net.ralmelor.serintf;

	uses net.ralmelor.aprssrvr.InternalClientRcv;
	provides net.ralmelor.aprssrvr.InternalClientRcv with
		net.ralmelor.aprssrvr.IGateClient;
}
