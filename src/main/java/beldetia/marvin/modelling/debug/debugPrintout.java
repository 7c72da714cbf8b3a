/*
 * Writes an HTML-formatted debug log to standard error when built with willPrint true, and nothing
 * otherwise, since every output method goes through print. incLevel and decLevel open and close
 * nested lists with a depth counter, the T methods build tables, and the vector methods print four
 * decimals.
 */
package beldetia.marvin.modelling.debug;

import java.io.PrintStream;
import java.text.DecimalFormat;

/**
 * HTML-flavoured debug log on standard error: nested levels, tables and vectors.
 * When getWillPrint() is false it prints nothing.
 */
public class debugPrintout {
    private final boolean willPrint;
    private final PrintStream out = System.err;
    /**
     * Depth of open incLevel calls; decLevel stops it at zero but still writes the closing tag.
     */
    private int level = 0;
    /**
     * Uses the default locale's decimal separator, unlike TextUtils.formatNumber; 1.23456 gives
     * 1.2346 where the separator is a dot.
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("0.0000");

    public debugPrintout(boolean willPrint) {
        this.willPrint = willPrint;
    }

    public static String formatNumber(double d) {
        return FORMAT.format(d);
    }

    public boolean getWillPrint() {
        return willPrint;
    }

    public void startPrint() {
        print("<HTML><BODY>");
    }

    public void print(String s) {
        if (willPrint) out.print(s);
    }

    public void println(String s) {
        print(s + "<BR>\n");
    }

    public void println() {
        println("");
    }

    public void printB(String s) {
        println("<B>" + s + "</B>");
    }

    public void printHR() {
        print("<HR>\n");
    }

    public void reportError(String s) {
        println("<FONT COLOR=RED>" + s + "</FONT>");
    }

    public void incLevel(String title) {
        level++;
        print("<UL><LI><B>" + title + "</B> (level " + level + ")\n");
    }

    public void decLevel() {
        if (level > 0) level--;
        print("</UL>\n");
    }

    /**
     * Order: Tstart, then Trow before each row's cells, then Tstop, which closes the last row.
     */
    public void Tstart() { print("<TABLE BORDER=1>"); }
    public void Trow() { print("</TR>\n<TR>"); }
    public void Tstop() { print("</TR></TABLE>\n"); }
    public void Tprint(String s) { print("<TD>" + s + "</TD>"); }
    public void TprintC(String s) { print("<TD ALIGN=CENTER>" + s + "</TD>"); }
    public void TprintBC(String s) { TprintBC(1, s); }
    public void TprintBC(int i) { TprintBC("" + i); }

    public void TprintBC(int colspan, String s) {
        print("<TD COLSPAN=" + colspan + " ALIGN=CENTER><B>" + s + "</B></TD>");
    }

    public void printVector(double[] v) {
        StringBuilder sb = new StringBuilder();
        // A null vector prints as empty brackets.
        for (int k = 0; v != null && k < v.length; k++) sb.append(formatNumber(v[k])).append(' ');
        println("[ " + sb + "]");
    }

    public void printVector(int[] v) {
        println(java.util.Arrays.toString(v));
    }

    public void printMatrix(double[][] m) {
        for (double[] row : m) printVector(row);
    }
}
