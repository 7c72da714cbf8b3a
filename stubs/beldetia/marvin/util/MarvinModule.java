package beldetia.marvin.util;

/**
 * Stand-in for the host editor's module API: a module the editor creates and calls.
 */
public abstract class MarvinModule {
    /** The module's entry point; the argument and result are the module's own. */
    public abstract Object modfunc(Object arg);
}
