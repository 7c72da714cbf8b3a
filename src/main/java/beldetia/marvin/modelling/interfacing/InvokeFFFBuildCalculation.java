package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.build.FuseBuilder;
import beldetia.marvin.modelling.util.myList;

/**
 * FFF builder: the fuse builder with a single fast parameter set (one candidate per
 * fragment).
 */
public class InvokeFFFBuildCalculation extends InvokeFAFBuildCalculation {
    public InvokeFFFBuildCalculation() {
        FuseBuilder.CleanParams fast = new FuseBuilder.CleanParams();
        // With one candidate, build() scores 0 without energies and tries only the stereo
        // variants.
        fast.OPT_CP_FRAGMULTI_CHAIN = 1;
        fast.OPT_CP_FRAGMULTI_RING = 1;
        fast.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = 1;
        fast.OPT_CP_FRAGMULTI_MAX = 1;
        myList params = new myList(1);
        params.add(fast);
        setParams(params);
    }
}
