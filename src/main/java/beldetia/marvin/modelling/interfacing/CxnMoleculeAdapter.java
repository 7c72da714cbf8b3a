package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.struc.Molecule;

/**
 * Turns a CxnMoleculeInput into a MultipleConformerResult of the internal molecule
 * with the input's coordinates, and runs the wrapped calculation on it. A
 * MultipleConformerResult is passed on as it is.
 */
public class CxnMoleculeAdapter implements InvokeCalculation {
    private final InvokeCalculation calc;

    public CxnMoleculeAdapter(InvokeCalculation calc) {
        this.calc = calc;
    }

    public Object invoke(Object input, boolean copyInput) throws CalculationFailedException, CalculationAbortedException {
        if (input instanceof CxnMoleculeInput) {
            Molecule m = ((CxnMoleculeInput) input).getMolecule();
            MultipleConformerResult r = new MultipleConformerResult(new myMolecule(m));
            r.addConformer(myMolecule.getCoordinates(m), Double.NaN);
            return calc.invoke(r, false);
        }
        return calc.invoke(input, copyInput);
    }
}
