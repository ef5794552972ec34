package net.ralmelor.dstarmonitor;

import java.util.Arrays;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;

import net.ralmelor.objgen.ObjectGenerator;
import net.ralmelor.util.AddonClassLoader;
import net.ralmelor.util.ciPropMap;

/**
 * Class permitting external repeater controller support.
 */
public abstract class RepeaterController implements Runnable {

  /**
   * Create controller instance by searching for an appropriate one and loading it.
   * @param props controller properties
   * @return real instance or null if none was found or invalid properties supplied
   */
  public static RepeaterController createController(ciPropMap props) {
    // Providers are tried in the order the add-on class loader discovers them, and the first one
    // that accepts the properties wins, so overlapping controllers depend on that order.
    for (RepeaterController rc : ServiceLoader.load(RepeaterController.class, AddonClassLoader.getClassLoader())) {
      RepeaterController rci = rc.createControllerInstance(props);
      if (rci != null) return rci;
    }
    // This is reached when no provider is registered or none accepts the properties.
    return null;
  }

  /**
   * Create instance of a controller with specified properties (if supported by controller).
   * @param props controller properties
   * @return this instance or a new instance of this controller with specified properties if they are supported
   */
  protected abstract RepeaterController createControllerInstance(ciPropMap props);
  
  /**
   * Set ObjectWrapper for this controller.
   * @param owrap ObjectWrapper
   */
  protected abstract void SetObjectWrapper(ObjectGenerator.ObjectWrapper owrap);
  
  /**
   * Create Set of supported controller types from a list of model numbers.
   * @param types list of controller types (model numbers)
   * @return Set of types
   */
  protected static Set<String> createControllerTypeSet(String... types) {
    // Lookups ignore case, and model numbers differing only in case collapse to one entry; a null
    // model number throws.
    Set<String> tset = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    tset.addAll(Arrays.asList(types));
    return tset;
  }
  
}
