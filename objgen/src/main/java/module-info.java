/**
 * Declares the module that provides ObjectGenerator as an InternalClientRcv service.
 */
module net.ralmelor.objgen
{
	requires java.logging;
	requires transitive javaprssrvr.core;

	exports net.ralmelor.objgen;

	provides net.ralmelor.aprssrvr.InternalClientRcv with
		net.ralmelor.objgen.ObjectGenerator;
}
