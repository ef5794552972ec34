/**
 * Exports the monitor package and finds RepeaterController implementations through the service
 * loader.
 */
module dstarmonitor.main {
    exports net.ralmelor.dstarmonitor;
    requires java.logging;
    requires transitive javaprssrvr.core;
    requires transitive net.ralmelor.objgen;
    uses net.ralmelor.dstarmonitor.RepeaterController;
}
