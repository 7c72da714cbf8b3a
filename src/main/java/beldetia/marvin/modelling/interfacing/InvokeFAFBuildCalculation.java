package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.FuseBuilder;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.modules.Clean3D;

/**
 * The fuse builder over a list of parameter sets, tried in their order: a set whose
 * structure is broken, or does not keep the input's stereo (and does not accept that),
 * gives way to the next. Up to getReportedConformerCount() distinct structures are given back.
 */
public class InvokeFAFBuildCalculation implements InvokeCalculation {
    private myList params;
    private CleanSettings settings;

    public void setParams(myList params) {
        this.params = params;
    }

    public void setSettings(CleanSettings settings) {
        this.settings = settings;
    }

    public Object invoke(Object input, boolean copyInput) throws CalculationFailedException, CalculationAbortedException {
        MultipleConformerResult res = (MultipleConformerResult) input;
        if (Clean3D.OPT_DEBUG_SKIPBUILD) return copyInput ? res.copy() : res;
        FuseBuilder builder = new FuseBuilder(res.mol);
        MultipleConformerResult out = new MultipleConformerResult(res.mol);
        int wanted = settings == null ? 1 : settings.getReportedConformerCount();
        for (int k = 0; k < params.size() && out.getConformerCount() < wanted; k++) {
            double[][] xyz = builder.build((FuseBuilder.CleanParams) params.get(k), settings);
            if (xyz != null && isNew(out, xyz)) out.addConformer(xyz, Double.NaN);
        }
        if (out.getConformerCount() == 0) {
            throw new CalculationFailedException("No parameter set gave a sound structure that keeps the stereo");
        }
        return out;
    }

    /** Whether xyz differs from each conformer of res by more than 0.1 A somewhere. */
    private static boolean isNew(MultipleConformerResult res, double[][] xyz) {
        for (int c = 0; c < res.getConformerCount(); c++) {
            double max = 0.0;
            for (int i = 0; i < xyz.length; i++)
                for (int d = 0; d < 3; d++) max = Math.max(max, Math.abs(xyz[i][d] - res.getCoordinates(c)[i][d]));
            if (max < 0.1) return false;
        }
        return true;
    }
}
