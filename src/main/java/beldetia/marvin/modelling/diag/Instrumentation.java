package beldetia.marvin.modelling.diag;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the flags that a clean raises, such as exceptions reported along the way.
 */
public class Instrumentation {
    private final List<Object> flags = new ArrayList<Object>();

    /** A reported exception. */
    public static class ExceptionReported {
        private final Exception ex;

        public ExceptionReported(Exception ex) {
            this.ex = ex;
        }

        public String toString() {
            return "ExceptionReported: " + ex;
        }
    }

    public void addFlag(Object flag) {
        flags.add(flag);
    }

    public List<Object> getFlags() {
        return flags;
    }
}
