package beldetia.marvin.modelling.interfacing;

/**
 * A calculation step of a clean. Its input is a CxnMoleculeInput or the
 * MultipleConformerResult of an earlier step; it gives back a MultipleConformerResult.
 */
public interface InvokeCalculation {
    /** Same as invoke(input, true). */
    default Object invoke(Object input) throws CalculationFailedException, CalculationAbortedException {
        return invoke(input, true);
    }

    /**
     * @param input the input of the step
     * @param copyInput true: the input result stays as it was; false: it may be changed in place
     */
    Object invoke(Object input, boolean copyInput) throws CalculationFailedException, CalculationAbortedException;
}
