package beldetia.marvin.modelling.util;

/**
 * Notified when a calculation reaches a point of interest.
 */
public interface Pinger {
    void ping();
}
