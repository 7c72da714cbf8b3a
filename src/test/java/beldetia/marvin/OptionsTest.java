/*
 * Tests Clean3D option handling through the CleanCheck helpers. Each test cleans a SMILES string
 * with an option string, then checks what the run printed to standard error or what it returned.
 * The tokenizer test calls CleanSettings directly to see which options it applies itself and which
 * it hands back. Options such as the tracer and CLEANER_REINVOKED are read here as static state,
 * so they are reset after every test.
 */
package beldetia.marvin;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modules.Clean3D;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static beldetia.marvin.CleanCheck.*;
import static org.junit.jupiter.api.Assertions.*;

/** Options, settings, help and diagnostics. */
public class OptionsTest {
    @AfterEach
    public void resetOptions() {
        Clean3D.reset();
    }

    /**
     * Passes expected on to clean unchanged and returns only what the run wrote to standard error,
     * not the cleaned molecule.
     */
    static String errOf(String smiles, String options, int expected) throws Exception {
        return stderrOf(() -> clean(smiles, options, expected));
    }

    @Test
    public void tokenizerAppliesItsOwnAndHandsOnTheRest() {
        CleanSettings s = new CleanSettings(new Molecule(), null);
        // [E], [CA]{4}, [cleaner]{3} and [help] are used up by the settings. [S], [fm] and [trace]
        // come back in order as arrays of the name followed by its arguments. [trace] also
        // installs the tracer, so it is both applied and handed on.
        String[][] rest = s.tokenizeOptions("[S]{fine} [fm]{3}{9}[E][CA]{4}[cleaner]{3}[trace][help]");
        assertArrayEquals(new String[][]{{"S", "fine"}, {"fm", "3", "9"}, {"trace"}}, rest);
        assertTrue(s.isOptionEgiven());
        assertTrue(s.isOptionCAGiven());
        assertEquals(4, s.getReportedConformerCount());
        assertEquals(3, s.getOptionCleanerToUse());
        assertNotNull(CleanArgs.getTracer());
        assertFalse(s.isOptionPrehydrogenizeGiven());
    }

    @Test
    public void helpIsPrintedAndServedByCallback() throws Exception {
        String help = (String) new Clean3D().callback("gethelpstring", null);
        assertTrue(errOf("CCO", "[help]", 0).contains(help));
        assertTrue(help.contains("[fragsequence]{1|2}") && help.contains("[timelimit]{s}"));
    }

    @Test
    public void optionErrors() throws Exception {
        // An unknown option and a bad strategy number only print a message, and the clean still
        // ends with result 0; [optimizer] and [fragsequence]{3} throw instead.
        assertTrue(errOf("CCO", "[foo]", 0).contains("Unknown Clean3D option: foo"));
        assertTrue(errOf("CCO", "[S]{7}", 0).contains("Invalid clean strategy: 7"));
        assertThrows(UnsupportedOperationException.class, () -> clean("CCO", "[optimizer]", 0));
        assertThrows(UnsupportedOperationException.class, () -> clean("CCO", "[fragsequence]{3}", 0));
        Molecule m = StructureTest.halfSandwich();
        // The x in [fm]{x} fails number parsing during the run. Afterwards the half sandwich still
        // has its 7 atoms, and the tracer has been closed.
        String err = stderrOf(() -> assertThrows(NumberFormatException.class,
            () -> new Clean3D().modfunc(new Object[]{m, "[debug][trace][fm]{x}", null})));
        assertEquals(7, m.getAtomCount());
        assertTrue(err.contains("TRACE: closed"));
        clean("CCO", "", 0);
        // [reinvoked] must be accepted without the unknown-option message, and it sets the static
        // CLEANER_REINVOKED flag.
        assertFalse(errOf("CCO", "[reinvoked]", 0).contains("Unknown"));
        assertTrue(CleanArgs.CLEANER_REINVOKED);
    }

    @Test
    public void diagnostics() throws Exception {
        String debug = errOf("CCO", "[debug]", 0);
        assertTrue(debug.contains("WARNING: Clean reentry disabled") && debug.contains("<HTML>"));
        assertTrue(errOf("CCO", "[verbose]", 0).contains("Construct fuse builder"));
        assertTrue(errOf("CCO", "[trace]", 0).contains("TRACE: task 2"));
    }

    @Test
    public void timeLimitAbortsTheClean() throws Exception {
        Molecule[] m = new Molecule[1];
        // The one-element array lets the lambda hand the molecule out. A zero-second limit with
        // [E] makes the clean abort with result 1 and sets ENERGY to aborted.
        String err = stderrOf(() -> m[0] = clean("CCCCCCCCCCCCO", "[timelimit]{0}[E]", 1));
        assertTrue(err.contains("Timelimit exceeded"));
        assertEquals("aborted", m[0].getProperty("ENERGY"));
    }
}
