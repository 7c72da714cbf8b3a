package beldetia.license;

/**
 * Stand-in for the licence server: it always refuses.
 */
public class LicenseHandler {
    public static boolean isLicensed(String product) {
        return false;
    }
}
