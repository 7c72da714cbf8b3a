package beldetia.marvin.util;

/**
 * Stand-in for the host editor's progress monitor of a running module.
 */
public interface MProgressMonitor {
    /** Closes the monitor when the work ends. */
    void close();
}
