package beldetia.marvin.util;

/**
 * Stand-in for the host editor's callback API: named requests to a module.
 */
public interface CallbackIface {
    Object callback(String name, Object arg);
}
