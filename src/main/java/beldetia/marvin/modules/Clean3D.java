/*
 * Cleans a molecule into 3D coordinates. modfunc checks the input, resets the shared static option
 * state, and rewrites multicenter groups before runClean and restores them after it. runClean
 * reads the option string into settings, static OPT_ fields and a list of FuseBuilder.CleanParams
 * sets, then builds coordinates with the selected builder. It may then optimize the result and
 * compute an energy, stores the conformers back on the molecule, and returns Integer 0 or 1.
 * noCleanReinvoke and the CleanArgs statics are shared by every call, so runs must not overlap.
 * The nested FragmentOptimizer gives an optimizer a fragment-local view of a FragmentStore
 * molecule, with topology tables and coordinates held in a multiDim store.
 */
package beldetia.marvin.modules;

import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.FragmentStore;
import beldetia.marvin.modelling.build.FuseBuilder;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.interfacing.CalculationAbortedException;
import beldetia.marvin.modelling.interfacing.CalculationFailedException;
import beldetia.marvin.modelling.interfacing.CxnMoleculeAdapter;
import beldetia.marvin.modelling.interfacing.CxnMoleculeInput;
import beldetia.marvin.modelling.interfacing.InvokeCalculation;
import beldetia.marvin.modelling.interfacing.InvokeFAFBuildCalculation;
import beldetia.marvin.modelling.interfacing.InvokeFFFBuildCalculation;
import beldetia.marvin.modelling.interfacing.InvokeMinkowskiCalculation;
import beldetia.marvin.modelling.interfacing.MultipleConformerResult;
import beldetia.marvin.modelling.interfacing.OptimizerCalculation;
import beldetia.marvin.modelling.interfacing.RandomCoordinatesCalculation;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MulticenterTransform;
import beldetia.struc.Molecule;

/**
 * Module entry point for 3D cleaning, and the receiver of string-named callbacks through
 * CallbackIface. Most option state lives in public static fields, so a value set by one run stays
 * visible to later runs unless reset() or an option changes it.
 */
public class Clean3D extends MarvinModule implements CallbackIface{
    /**
     * Default for OPT_CP_EPS, and the threshold below which askLocalCoordinates skips normalizing
     * an axis.
     */
    public static final double EPS = 0.0001;
    public static int OPT_counter_dreidingvdwcount = 0;
    public static boolean OPT_killflags = true;
    public static double OPT_CP_MINMET = 2.0;
    public static double OPT_CP_MINORTHOCANDIDATE = 0.2;

    /**
     * Overwritten by the [CPeps] option; reset() does not restore it, so a parsed value carries
     * into later runs.
     */
    public static double OPT_CP_EPS = EPS;
    public static boolean OPT_CP_ONETORSION = true;
    public static boolean OPT_CP_SKIP_NONPLACED_WISHES = true;


    public static boolean OPT_CP_OPTIMIZEONLYTHELASTRINGCLOSE = false;
    static double clean3dThresholdA = 20.0;
    static double clean3dThresholdB = 100.0;
    static double clean3dThresholdC = 10.0*1000.0;

    public static boolean OPT_CP_NOTORSIONIFDETERMINED = true;
    public static boolean OPT_CP_RICTENABLED = true;

    /**
     * Set to true by the [skipbuild] option and not cleared by reset().
     */
    public static boolean OPT_DEBUG_SKIPBUILD = false;


    /**
     * Both flags are set together by the "skiponelicensecheck" callback. The requested flag stays
     * true, so later calls of that callback change nothing.
     */
    protected static boolean skipOneLicenseCheck = false;
    protected static boolean skipOneLicenseCheckRequested = false;

    /**
     * When true, modfunc throws at once. runClean sets it while a debug printout is active and
     * clears it at its end; modfunc also clears it when a RuntimeException escapes.
     */
    public static boolean noCleanReinvoke = false;

    private boolean optionsEnabled = true;

    /**
     * Full reset of all options and static fields.
     */
    public static void reset(){
        // Only the counter, the reentry flag and CleanArgs are reset here; the other OPT_CP_
        // fields keep whatever options last set them to.
        OPT_counter_dreidingvdwcount = 0;
        noCleanReinvoke = false;
        CleanArgs.reset();
    }

    /**
     * Reset of options that depends on previous clean run.
     */
    public static void resetReinvokeDependents(){
        CleanArgs.resetReinvokeDependents();
    }

    /**
     * Prints the message and then throws UnsupportedOperationException, so none of the caller's
     * later checks run and the whole clean call stops with this exception.
     */
    private void reportOptionError(String message) {
        System.err.println("ERROR IN OPTIONS: " + message);
        throw new UnsupportedOperationException(message);
    }

    private void applyFragSequenceOption(int argcount, debugPrintout dbp, String arg1) {
        // The count checks come first, so a missing argument (arg1 is "") fails with the "No
        // argument" message rather than the "Invalid argument" one.
        if (argcount==0) reportOptionError("No argument given for option [fragsequence]. Use 1 for balanced or 2 for unbalanced");
        if (argcount>1) reportOptionError("Too many argument given for option [fragsequence]. Use 1 for balanced or 2 for unbalanced");
        // Only the exact strings "1" and "2" are accepted; anything else, for example "3", throws.
        if (arg1.equalsIgnoreCase("1")) {
            CleanArgs.OPT_FRAGSEQUENCE = 1;
        } else {
            if (arg1.equalsIgnoreCase("2")) {
                CleanArgs.OPT_FRAGSEQUENCE = 2;
            } else {
                reportOptionError("Invalid argument given for option [fragsequence]. Use 1 for balanced or 2 for unbalanced");
            }
        }
    }

    /**
     * [reinvoked] takes no argument. modfunc has already set the same flag by searching the raw
     * option string, so this mainly enforces the no-argument rule.
     */
    private void applyReinvokedOption(int argcount, debugPrintout dbp, String arg1) {
        if (argcount>0) reportOptionError("An argument passed for option [reinvoked].");
        CleanArgs.CLEANER_REINVOKED = true;
    }

    private void applyOptimizerOption(int argcount, debugPrintout dbp,String arg1 ) {
        if (argcount==0) reportOptionError("No optimizer selection argument given for option [optimizer]. Use 0 or 1");
        // User values map to different internal codes: "0" stores 1, with a warning, and "1"
        // stores 2.
        if (arg1.equalsIgnoreCase("0")) {
            CleanArgs.OPT_OPTIMIZERTOUSE = 1;
            System.err.println("Warning! Using IS optimizer not recommended.");
        } else {
            if (arg1.equalsIgnoreCase("1")) CleanArgs.OPT_OPTIMIZERTOUSE = 2;
            else {
                reportOptionError("Missing or invalid optimizer selection in option [optimizer]. Use 0 or 1");
            }
        }
        // This check runs after the value is stored, so input such as "1 x" leaves
        // OPT_OPTIMIZERTOUSE set to 2 before the exception is thrown.
        if (argcount>1) reportOptionError("More than 1 argument given for option [optimizer].");
    }

    /**
     * opts[0] is the option name, matched ignoring case, and the remaining entries are its
     * arguments. It returns true when the option is handled here, so runClean skips its own chain;
     * an empty array gives the name "" and returns false.
     */
    private boolean applyOption(String[] opts, debugPrintout dbp) {
        String opt = ((opts.length>0)?(opts[0]):(""));
        int argcount = opts.length-1;
        String arg1 = ((argcount>=1)?(opts[1]):(""));
        if (opt.equalsIgnoreCase("optimizer")){
            applyOptimizerOption(argcount, dbp, arg1);
            return true;
        } else if (opt.equalsIgnoreCase("fragsequence")){
            applyFragSequenceOption(argcount,dbp,arg1);
            return true;

        } else if (opt.equalsIgnoreCase("reinvoked")){
            applyReinvokedOption(argcount,dbp,arg1);
            return true;
        }

        return false;
    }



    /**
     * Main entry point of the module.
     * @param arg  Object[] : First arg  : Molecule to clean
     *                        Second arg : String of options
     *                        Third arg  : MProgressMonitor
     * @return  : Integer 0 : if no problem occured
     *                   1 : if exception signed
     */
    public Object modfunc(Object arg) {
        // Guards against a nested clean while a debug run has set noCleanReinvoke.
        if (noCleanReinvoke) {
            throw new UnsupportedOperationException("Clean3D reentry disabled");
        }
        // arg must be an Object[]. Element 0 must be a Molecule or null, element 1 a String or
        // null, and element 2 an MProgressMonitor or null; other types throw ClassCastException.
        Object[] arr = (Object[]) arg;
        Molecule mol = (Molecule) arr[0];
        String ops = "";
        if (arr.length > 1) {
            if (arr[1] != null) ops = (String) arr[1];
        }
        // A null or atom-free molecule returns 0 at once. The options are not parsed and the
        // static state is not reset; an empty molecule is only marked as 3D.
        if (mol == null || mol.getAtomCount() == 0) {
            if (mol != null) mol.setDim(3);
            return new Integer(0);
        }

        // CLEANER_REINVOKED is cleared after the full reset and set again only when the raw string
        // contains "[reinvoked]". Because this substring test runs before tokenizing, it decides
        // below whether the reinvoke-dependent state is also reset.
        reset();
        CleanArgs.CLEANER_REINVOKED = false;

        if (ops.indexOf("[reinvoked]") >=0) {
            CleanArgs.CLEANER_REINVOKED = true;
        }
        // A fresh, non-reinvoked run also drops the state that a previous clean left for a
        // follow-up run.
        if (CleanArgs.CLEANER_REINVOKED == false) {
           resetReinvokeDependents();
        }

        MProgressMonitor smv = null;
        if (arr.length > 2) {
            if (arr[2] != null) smv = (MProgressMonitor) arr[2];
        }

        // The multicenter rewrite is undone in the finally block, so the caller's molecule gets
        // its multicenters back even when runClean throws.
        MulticenterTransform mcTransform = new MulticenterTransform();
        mcTransform.transformMulticenters(mol);
        Object retval;
        try {
            retval = runClean(mol, ops, smv);
        } catch (RuntimeException ex) {
            noCleanReinvoke = false;
            if (CleanArgs.cltracer !=null) {
               CleanArgs.cltracer.close();
            }
            throw ex;
        } finally {
            mcTransform.restoreMulticenters(mol);
        }
        return retval;

    }

    /**
     * Steps run in a fixed order: parse options into settings and paramsets, choose a default
     * strategy, hydrogenize if asked, build, optimize, compute energy, store the conformers,
     * report failures, and finish with cleanup. The return value is 1 when any exception was
     * caught and 0 otherwise.
     */
    private Object runClean(Molecule mol, String ops, MProgressMonitor smv) {
        CleanSettings settings = new CleanSettings(mol, smv);
        String[][] optionsAL = settings.tokenizeOptions(ops);
        boolean strategysetflag = false;

        // vp may be null, so every print through it is guarded.
        VerbosePrinter vp = settings.getVerbosePrinter("C3Dstart");

        CleanArgs.checkToPrintHelpMessage(ops);

        debugPrintout dbp = CleanArgs.getDebug();
        // While debug output is active, nested clean calls are refused until this run ends.
        if (dbp != null && dbp.getWillPrint()) {
            System.err.println("WARNING: Clean reentry disabled");
            noCleanReinvoke = true;
        }

        // paramsets starts with one default parameter set. cps always refers to the last element,
        // which is the set that later options modify.
        FuseBuilder.CleanParams cps = new FuseBuilder.CleanParams();

        myList paramsets = new myList(10);
        paramsets.add(cps);

        if (vp !=null) vp.print("Process remaining options");

        if (dbp!=null){
           dbp.incLevel("Process options");

        }

        // Each tokenized option goes to applyOption first and then through this chain. "S",
        // "CPminmet", "CPeps", "CPonet" and "CPfragmulti" are compared case-sensitively; the other
        // names ignore case.
        for(int k=0;k<optionsAL.length;k++){
           String opt = ((optionsAL[k].length>0)?(optionsAL[k][0]):(""));
           int argcount = optionsAL[k].length-1;
           String arg1 = ((argcount>=1)?(optionsAL[k][1]):(""));

           if (applyOption(optionsAL[k], dbp)) {
           } else if (opt.equals("S")){
                // Each valid strategy value marks the strategy as chosen, which stops the default
                // strategy 1 from being applied after the loop; an invalid value leaves the flag
                // unchanged.
                if(arg1.equals("0")){
                    strategysetflag=true;
                    setCleanStrategy(0, paramsets, dbp, settings);
                } else if (arg1.equals("1") || arg1.equals("fast")){
                    setCleanStrategy(1, paramsets, dbp, settings);
                    strategysetflag=true;
                } else if (arg1.equals("2") || arg1.equals("nofaulty")){
                    strategysetflag=true;
                    setCleanStrategy(2, paramsets, dbp, settings);
                } else if (arg1.equals("3") || arg1.equals("fine")){
                    setCleanStrategy(3, paramsets, dbp, settings);
                    strategysetflag=true;
                } else if (arg1.equals("5")){
                    strategysetflag=true;
                    setCleanStrategy(5, paramsets, dbp, settings);
                }else{
                    System.err.println("Invalid clean strategy: "+arg1);
                    System.err.println("Default strategy will be used");
                }
                // setCleanStrategy may append clones to paramsets, so cps is moved to the new last
                // set before later options change it.
                cps = (FuseBuilder.CleanParams)paramsets.get(paramsets.size()-1);
                // end of S
           } else if (opt.equalsIgnoreCase("nolookup")){
                CleanArgs.OPT_CLEAN_SKIPDBLOOKUP = true;
           } else if (opt.equalsIgnoreCase("debug") || opt.equalsIgnoreCase("trace")) {
                // nothing to do here
           } else if (opt.equalsIgnoreCase("skipbuild")){
                Clean3D.OPT_DEBUG_SKIPBUILD = true;
                if (dbp!=null) dbp.println("[skipbuild] Skip build steps.");
           } else if (opt.equals("CPminmet")) {
                try {
                    // If parsing fails, OPT_CP_MINMET keeps its previous value and only a message
                    // is printed.
                    OPT_CP_MINMET = Double.parseDouble(arg1);
                    if (dbp!=null) dbp.println("[CPminmet] OPT_CP_MINMET="+OPT_CP_MINMET);
                } catch (Exception ex){
                    if (dbp!=null) dbp.println("[CPminmet] parse error.");
                    System.err.println("Bad [CPminmet] argumantum.");
                }
           } else if (opt.equals("CPeps")) {
                try{
                    OPT_CP_EPS = Double.parseDouble(arg1);
                    if (dbp!=null) dbp.println("[CPeps] OPT_CP_EPS="+OPT_CP_EPS);
                } catch (Exception ex) {
                    if (dbp!=null) dbp.println("[CPeps] parse error.");
                    System.err.println("Bad [CPeps] argumantum.");
                }
           } else if (opt.equals("CPonet")) {
                // Boolean.valueOf gives true only for "true" in any letter case; a missing
                // argument ("") or any other text sets false.
                OPT_CP_ONETORSION = Boolean.valueOf(arg1).booleanValue();
                if (dbp!=null) dbp.println("[CPonet] OPT_CP_ONETORSION="+OPT_CP_ONETORSION);
           } else if (opt.equalsIgnoreCase("nextparamset") || opt.equalsIgnoreCase("np")){
                //the new parameter set starts as a copy of the current one
                cps = (FuseBuilder.CleanParams)cps.clone();
                // Options after this point change only the new copy; earlier sets keep the values
                // they had when it was cloned.
                paramsets.add(cps);
                if (dbp!=null) dbp.println("[nextparamset] Parameter list new item");
           } else if (opt.equalsIgnoreCase("acceptfault")) {
                // Applies only to the current, last parameter set.
                cps.ACCEPT_STEREO_NOK=true;
                if (dbp!=null) dbp.println("[acceptfault] Accept any structure generated");
           } else if (opt.equals("CPfragmulti") || opt.equalsIgnoreCase("fm")) {
                // Arguments apply in layers. One argument sets chain, ring and ring-before-close;
                // a second overrides ring and ring-before-close; a third overrides only
                // ring-before-close. For example, "fm 3 9 27" gives chain 3, ring 9 and
                // ring-before-close 27. A non-integer argument throws NumberFormatException out of
                // runClean.
                if (argcount>=1) {
                   int fm = Integer.parseInt(optionsAL[k][1]);
                   cps.OPT_CP_FRAGMULTI_CHAIN = fm;
                   cps.OPT_CP_FRAGMULTI_RING = fm;
                   cps.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = fm;
                }
                if (argcount>=2) {
                   int fm = Integer.parseInt(optionsAL[k][2]);
                   cps.OPT_CP_FRAGMULTI_RING = fm;
                   cps.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = fm;
                }
                if (argcount>=3) {
                   int fm = Integer.parseInt(optionsAL[k][3]);
                   cps.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = fm;
                }
                // MAX holds the largest of the three multipliers; for "fm 3 9 27" it is 27.
                cps.OPT_CP_FRAGMULTI_MAX =
                    Math.max(Math.max(cps.OPT_CP_FRAGMULTI_CHAIN,cps.OPT_CP_FRAGMULTI_RING), cps.OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
                if (dbp!=null){
                    dbp.println("[CPfragmulti]");
                    dbp.println("    OPT_CP_FRAGMULTI_CHAIN="+cps.OPT_CP_FRAGMULTI_CHAIN);
                    dbp.println("    OPT_CP_FRAGMULTI_RING="+cps.OPT_CP_FRAGMULTI_RING);
                    dbp.println("    OPT_CP_FRAGMULTI_RINGBEFORECLOSE="+cps.OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
                }

           } else {
                System.err.println("Unknown Clean3D option: "+opt);
           }
        }

        if (dbp!=null){
            dbp.decLevel();
        }



        // The default strategy 1 is applied only when no valid S option was seen and the cleaner
        // selection is 0.
        if (strategysetflag==false){
            if (settings.getOptionCleanerToUse()==0) {
                if (vp !=null) vp.print("Clean strat not set, set.");
                setCleanStrategy(1, paramsets, dbp, settings);
            }
        }

        InvokeCalculation invFragmentOptimize = null;
        InvokeCalculation invFragmentEnergy = null;
        InvokeCalculation invBuild = null;

        // fixedHydrogens ends as the atom count after hydrogenizing minus the count before it. For
        // example, 10 atoms growing to 22 gives 12 added hydrogens.
        int fixedHydrogens = 0;
        Molecule molCopy = null;

        if (settings.isOptionPrehydrogenizeGiven()){
            if (vp!=null) vp.print("Hydrogenize input structure");
            // The copy keeps the structure without added hydrogens, for the failure printout
            // below.
            molCopy= mol.cloneMolecule();
            fixedHydrogens = -mol.getAtomCount();
            mol.hydrogenize(true);
            fixedHydrogens += mol.getAtomCount();
            if (vp!=null) vp.print("Added " + fixedHydrogens + " explicit H atoms.");
        }
        CxnMoleculeInput molInput = new CxnMoleculeInput(mol);


        // Cleaner 2 never builds. Otherwise force mode 0 always builds, mode 1 builds only input
        // that is not already 3D, and any other mode leaves cleanRequired false.
        boolean cleanRequired = false;
        if (settings.getOptionCleanerToUse() == 2) {
            cleanRequired = false;
            if (vp!=null) vp.print("No clean3D will be invoked");
        } else {
            switch (settings.getOptionCleanForce()){
                case 0:
                   cleanRequired = true;
                   if(vp!=null) vp.print("Clean3D will be invoked");
                   break;
                case 1:
                   cleanRequired = (!molInput.isMolecule3D());
                   if(vp!=null) vp.print("Clean only non 3D structures. Clean reqquired: "+cleanRequired);
                   break;
                default:
                   break;
            }
        }

        MultipleConformerResult res = null;

        // exceptionstatus decides the return value. cexceptionstatus triggers the console failure
        // report, and it is not set on an abort. abortstatus marks the energy result as aborted.
        boolean exceptionstatus = false; //decides the return value
        boolean cexceptionstatus = false; //failure reported on the console
        boolean abortstatus = false;

        if (CleanArgs.getTracer() != null) {
           CleanArgs.getTracer().changeTaskID(2);
           CleanArgs.getDebug();
        }

        // Without a progress monitor and without the plugin-group license, a request for several
        // conformers is reduced to one. The inner if is the only statement of the outer one.
        boolean iscac =LicenseHandler.isLicensed("Conformation Plugin Group");
        if (smv == null && iscac==false) //if no progress monitor was given
            if (settings.getReportedConformerCount() !=1 && settings.isOptionCAGiven()) {
                System.err.println("Error! License not set for Conformers Plugin");
                System.err.println("Only the lowest energy found conformer will be given back.");
                settings.setSingleReportedConformer();
            }
        try {
            if (cleanRequired) {
               // The builder follows the cleaner selection: 0 is the fuse builder driven by
               // paramsets, 1 is the Minkowski builder, 3 is the FFF builder, and any other value
               // is random coordinates. Each one is wrapped in a CxnMoleculeAdapter.
               if (invBuild == null) {
                   if (vp!=null) vp.print("Construct builder");
                   InvokeCalculation theBuilder = null;
                   switch (settings.getOptionCleanerToUse()) {
                       default:
                          theBuilder = new RandomCoordinatesCalculation();
                          System.err.println("WARNING! Using random coordinate calculations");
                          break;
                       case 1:
                           if (vp!=null) vp.print("Construct Minkowski builder");
                           System.err.println("WARNING! Using old coordinate generator is not supported.");
                           InvokeMinkowskiCalculation invMinkowski = new InvokeMinkowskiCalculation();
                           invMinkowski.setSettings(settings);
                           theBuilder = invMinkowski;
                           break;
                       case 0:
                           if (vp!=null) vp.print("Construct fuse builder");
                           InvokeFAFBuildCalculation invFAF =
                                new InvokeFAFBuildCalculation();
                           invFAF.setParams(paramsets);
                           invFAF.setSettings(settings);
                           theBuilder = invFAF;
                           break;
                       case 3:
                           if (vp!=null) vp.print("Construct FFF builder");
                           InvokeFFFBuildCalculation fff =
                                new InvokeFFFBuildCalculation();
                           fff.setSettings(settings);
                           theBuilder = fff;
                           break;
                   }

                   if (vp!=null) vp.print("Construct molecule adapter");
                   invBuild = new CxnMoleculeAdapter(theBuilder);
               }
               if (vp!=null) vp.print("Invoke actual building process");
               res = (MultipleConformerResult)invBuild.invoke(molInput);
               if (vp!=null) vp.print("Building process returned");
            }


            // Optimization runs when nothing was built, or when the build's optimization limit is
            // negative or above the final limit. For example, a result limit of 0.5 against a
            // final limit of 0.01 is optimized again.
            if (settings.isOptimizeResultsRequired()){
               if (vp!=null) vp.print("Check for optimization");
               boolean optimizeRequired = false;
               if (res == null){
                  optimizeRequired = true;
               } else{
                  if (res.getOptLimit() < 0 ||  res.getOptLimit() > settings.getOptLimitFinaloptValue()) optimizeRequired = true;
               }
               if (optimizeRequired) {
                   if (vp!=null) vp.print("Optimization required");
                   if (invFragmentOptimize == null)  {
                       if (vp!=null) vp.print("Construct optimizer");
                       OptimizerCalculation calcFO = new OptimizerCalculation(2);

                       calcFO.setOptLimit(settings.getOptLimitFinaloptValue());
                       calcFO.setCleanSettings(settings);

                       invFragmentOptimize = new CxnMoleculeAdapter(calcFO);
                   }
                   // With no build result the input structure is optimized; otherwise the built
                   // conformers are passed on, so the optimizer refines them.
                   if (res == null){
                      if (vp!=null) vp.print("Optimize input structure");
                      res = (MultipleConformerResult)invFragmentOptimize.invoke(molInput,false);
                   }else {
                      if (vp!=null) vp.print("Optimize (further) generated structure");
                      res = (MultipleConformerResult)invFragmentOptimize.invoke(res, false);
                   }

               }
            }

            if (settings.isOptionEgiven()){
               if (vp!=null) vp.print("Check for additional energy calculation");
               // When the last result already carries energies, the energy of conformer 0 is
               // stored without running the force field again.
               if (res !=null && res.isEnergyAvailable()){
                   if (vp!=null) vp.print("Energy already calculated");
                   molInput.storeEnergy(res.getEnergy(0));
               } else {
                   if (vp!=null) vp.print("Energy calculation required");
                   if (invFragmentEnergy == null)  {
                       if (vp!=null) vp.print("Construct force field");
                       OptimizerCalculation calcFE = new OptimizerCalculation(1);
                       calcFE.setCleanSettings(settings);
                       invFragmentEnergy = new CxnMoleculeAdapter(calcFE);
                   }
                   // The energy is taken from conformer 0 of whichever structure is current: the
                   // input when nothing was built or optimized, otherwise the latest result.
                   if (res == null ){
                      if (vp!=null) vp.print("Invoke energy calculation on input structure");
                      molInput.storeEnergy(((MultipleConformerResult)invFragmentEnergy.invoke(molInput)).getEnergy(0));
                   } else {
                      if (vp!=null) vp.print("Invoke energy calculation on generated/optimized structure");
                      molInput.storeEnergy(((MultipleConformerResult)invFragmentEnergy.invoke(res)).getEnergy(0));
                   }
               }
            }

            if (res !=null) {
               if (vp!=null) vp.print("Store generated 3D coordinates");
               // Conformers are written back only when some step produced a result; if none ran,
               // the molecule keeps its coordinates.
               molInput.storeConformer(res, settings.isOptionCAGiven());
            }

        }catch(CalculationFailedException ex){
            if (vp!=null) vp.print("Clean failed.");
            exceptionstatus = true;
            cexceptionstatus = true;
            if (CleanArgs.getTracer() != null) {
               CleanArgs.getTracer().reportException(ex);
            }
        }catch(CalculationAbortedException aborted){
            if (vp!=null) vp.print("Clean aborted.");
            exceptionstatus = true;
            abortstatus = true;
            if (CleanArgs.getTracer() != null) {
               CleanArgs.getTracer().reportException(aborted);
            }
            System.err.println("Timelimit exceeded. Try to increase timelimit with option [timelimit]");

        }catch(Exception ex){
            exceptionstatus = true;
            cexceptionstatus = true;
            if (settings.getInst() != null) {
               settings.getInst().addFlag(new Instrumentation.ExceptionReported(ex));
            }

            System.err.print("Exception in Clean3D. Failed structure:");
            System.err.println(mol.toFormat("smiles:-H"));
            ex.printStackTrace();
            if (CleanArgs.getTracer() != null) {
               CleanArgs.getTracer().reportException(ex);
            }
        }

        // The structure printed is the copy from before hydrogenizing when one exists. A failure
        // while printing is caught, so it cannot hide the original error.
        if (cexceptionstatus){
           if (settings.isOptionEgiven()) {
               molInput.storeEnergyFailed();
           }
           System.err.println("Clean failed.");
           try {
              Molecule exceptionMol = (molCopy == null)?mol:molCopy;
              System.err.println(exceptionMol.toFormat("smiles"));
           }catch (Exception ex2){
              if (settings.getInst() != null) {
                 settings.getInst().addFlag(new Instrumentation.ExceptionReported(ex2));
              }

              System.err.println("Structure print failed.");
              if (ex2.getMessage() !=null){
                 System.err.println("Exception: "+ex2.getMessage());
                 ex2.printStackTrace();
              }
           }
        }
        if (abortstatus){
           if (settings.isOptionEgiven()) {
               molInput.storeEnergyAborted();
           }
        }

        // After a caught error, the last fixedHydrogens atoms are removed, undoing the count that
        // hydrogenize added earlier in this run.
        if (exceptionstatus && fixedHydrogens>0) {
           for(int k=0;k<fixedHydrogens;k++){
               mol.removeNode(mol.getAtomCount()-1);
           }
        }
        settings.storeProperties();

        settings.closeProgress();

        // Reentry is allowed again and the tracer is closed; modfunc does the same work when an
        // unchecked exception escapes.
        noCleanReinvoke = false;

        if (CleanArgs.cltracer !=null) {
           CleanArgs.cltracer.close();
        }

        if (exceptionstatus) {
            return new Integer(1);
        }
        return new Integer(0);
    }

    /**
     * Works on the last set in paramsets and may append clones, each copied from the current set.
     * Choice 0 and unknown values change nothing; choice 4 throws.
     */
    public void setCleanStrategy(int choice, myList paramsets, debugPrintout dbp, CleanSettings settings) {
        if (dbp != null) dbp.println("Set clean strategy to "+choice);
        FuseBuilder.CleanParams cps = (FuseBuilder.CleanParams) paramsets.get(paramsets.size() - 1);
        switch (choice) {
            case 0:
                if (dbp != null) dbp.println("0: No strategy.");
                break;
            case 1:
                if (dbp != null) dbp.println("1 (fast): default strategy");
                settings.setCleanerToUse(0);
                // k runs through 1, 3, 9, 27, 81 and 243. k never equals 729 inside the loop, so a
                // clone is added after every value. The result is sets with multipliers 1 to 243,
                // followed by one extra clone with 243 that accepts faulty stereo as the last
                // fallback.
                for (int k = 1; k <= 3 * 3 * 3 * 3 * 3; k *= 3) {
                    cps.OPT_CP_FRAGMULTI_CHAIN = k;
                    cps.OPT_CP_FRAGMULTI_RING = k;
                    cps.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = k;
                    cps.OPT_CP_FRAGMULTI_MAX = k;
                    cps.ACCEPT_STEREO_NOK = false;
                    if (k != 3 * 3 * 3 * 3 * 3 * 3) {
                        cps = (FuseBuilder.CleanParams) cps.clone();
                        paramsets.add(cps);
                    }
                }
                cps.ACCEPT_STEREO_NOK = true;
                break;
            case 2:
                if (dbp != null) dbp.println("2 (nofaulty): default strategy with no acceptance of faulty structures");
                //fine grained:
                for (int k = 3; k <= 3 * 3 * 3 * 3 * 3; k *= 3) {
                    cps.OPT_CP_FRAGMULTI_CHAIN = k;
                    cps.OPT_CP_FRAGMULTI_RING = k;
                    cps.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = k;
                    cps.OPT_CP_FRAGMULTI_MAX = k;
                    cps.ACCEPT_STEREO_NOK = false;
                    if (k != 3 * 3 * 3 * 3 * 3) {
                        cps = (FuseBuilder.CleanParams) cps.clone();
                        paramsets.add(cps);
                    }
                }
                break;
            case 3:
                if (dbp != null)
                    dbp.println("3 (fine): fine search: ifnd low energy conformer");
                //fine grained:
                for (int k = 3 * 3 * 3; k <= 3 * 3 * 3 * 3 * 3; k *= 3) {
                    cps.OPT_CP_FRAGMULTI_CHAIN = k;
                    cps.OPT_CP_FRAGMULTI_RING = k;
                    cps.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = k;
                    cps.OPT_CP_FRAGMULTI_MAX = k;
                    cps.ACCEPT_STEREO_NOK = false;
                    if (k != 3 * 3 * 3 * 3 * 3) {
                        cps = (FuseBuilder.CleanParams) cps.clone();
                        paramsets.add(cps);
                    }
                }
                break;
            case 4:
                // strategy 4 is not supported
                throw new UnsupportedOperationException();

            case 5:
                if (dbp != null)
                    dbp.println("5: Fast only generation with no acceptance of faulty structures");

                // Changes only the current set: multiplier 1 everywhere and faulty stereo
                // rejected, with no further sets added.
                cps.OPT_CP_FRAGMULTI_CHAIN = 1;
                cps.OPT_CP_FRAGMULTI_RING = 1;
                cps.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = 1;
                cps.OPT_CP_FRAGMULTI_MAX = 1;
                cps.ACCEPT_STEREO_NOK = false;

                break;
            default:
                break;
        }

    }

    /**
     * Dispatches on the command string. The two check commands return Boolean true or null, never
     * false. An unknown command prints a message and returns null, like the commands that have no
     * result.
     */
    public Object callback(String s, Object arg) {
        if (s.equals("calcConformers")){
            return ConformersDescriptor.getConformers((Molecule)arg,false);
        } else if (s.equals("gethelpstring")){
            return CleanArgs.getDefaultHelpMessage();
        } else if (s.equals("checkStructure")){
            if (ConformersDescriptor.checkConformersDescriptor((Molecule)arg,false)==true) return new Boolean(true);
            else return null;
        } else if (s.equals("checkDescriptorPresence")){
            if (ConformersDescriptor.checkDescriptorPresence((Molecule)arg,false)==true) return new Boolean(true);
            else return null;
        } else if (s.equals("retrieveConformers")){
            return ConformersDescriptor.constructConformers((Molecule)arg);
        } else if (s.equals("skiponelicensecheck")){
            // Only the first "skiponelicensecheck" request raises skipOneLicenseCheck; a later
            // request changes nothing.
            if (skipOneLicenseCheckRequested==false) {
                skipOneLicenseCheckRequested = true;
                skipOneLicenseCheck = true;
            }
        } else {
            System.err.println("Clean3D callback method not found: "+s);
        }
        return null;
    }


    public static Molecule[] calcConformers(Molecule m){
        return ConformersDescriptor.getConformers(m, false);
    }

    /**
     * Builds a copy of one fragment's topology, renumbered from 0 to the fragment size minus 1:
     * element numbers, bonds with both ends inside the fragment, and per-atom neighbour,
     * bond-index and bond-order rows. Coordinates are read and written through a multiDim once
     * setStoreMultiDim has been called.
     */
    static public class FragmentOptimizer implements Opt3D.MolCT{
      FragmentStore store = null;
      int command = 0;
      /**
       * fragmentAtoms maps a fragment index to a molecule atom. atomToFragAtom maps the other way,
       * with -1 for atoms outside the fragment.
       */
      int[] fragmentAtoms = null;
      int[] atomToFragAtom = null;

      int[] atomNumbers = null;
      int[] bondOrders = null;
      int[] bondAtom1 = null;
      int[] bondAtom2 = null;
      int[][] ctab = null;
      int[][] bList = null;
      int[][] bOList = null;
      double[] atomCoordinates = null;
      double[][] atomLocalCoordinates = null;
      int[] atomNumberScratch = null;
      double [][] localDerivateScratch;
      public static final int COORD_MULTIDIM = 1;
      /**
       * Stays -1 until setStoreMultiDim is called. Until then the coordinate methods do nothing
       * and getMetric returns an array of zeros.
       */
      int coordinateMode = -1;
      multiDim storedMultiDim = null;
      /**
       * When true, the multiDim is indexed by molecule atoms, so each fragment index is mapped
       * through fragmentAtoms before it is read or written.
       */
      boolean useFragmentAtomMap = false;
      int metricDimension = 0;

      /**
       * Writes the atom list, bond list and per-atom neighbour rows as HTML tables; it needs a
       * fully constructed instance.
       */
      public void printout(debugPrintout dbp){
          dbp.println("fragmentAtoms:");
          dbp.printVector(fragmentAtoms);
          dbp.println("AtomTFragment proj:");
          dbp.printVector(atomToFragAtom);

          dbp.print("<CENTER><B>Atoms</B></CENTER>");
          dbp.print("Atoms: "+fragmentAtoms.length+"");
          dbp.print("<TABLE BORDER=1><TR><TD></TD><TD><B>No</B></TD></TR>");
          for(int k=0;k<fragmentAtoms.length;k++) {
              dbp.print("<TR><TD><B>" + k + "</B></TD><TD>" +
                        atomNumbers[k] +
                        "</TD></TR>");
          }
          dbp.print("</TABLE>");

          dbp.print("<CENTER><B>BONDS</B></CENTER>");
          dbp.print("Bonds: "+bondAtom1.length+"");
          dbp.print("<TABLE BORDER=1><TR><TD></TD><TD><B>A1</B></TD><TD><B>A2</B></TD><TD><B>Len</B></TD><TD><B>Type</B></TD><TD><B>Ring info</B></TD></TR>");
          for(int k=0;k<bondAtom1.length;k++) {
              dbp.print("<TR><TD><B>" + k + "</B></TD><TD>" +
                        bondAtom1[k] + "</TD><TD>" +
                        bondAtom2[k]+ "</TD><TD>" +
                        bondOrders[k] + "</TD></TR>");
          }
          dbp.print("</TABLE>");

          dbp.print("<CENTER><B>CTAB and BLIST</B></CENTER>");
          dbp.print("<TABLE BORDER=1><TR><TD><B>Atom</B></TD><TD><B>Connected atoms</B></TD><TD><B>Connected bonds</B></TD><TD><B>Connected bond orders</B></TD></TR>");
          for(int k=0;k<ctab.length;k++) {
              dbp.print("<TR><TD><B>" + k + "</B></TD><TD>");
              for(int l=0;l<ctab[k].length;l++) {
                  dbp.print(""+ctab[k][l]+(l<ctab[k].length-1?", ":""));
              }
              dbp.print("</TD><TD>");
              for(int l=0;l<bList[k].length;l++) {
                dbp.print(""+bList[k][l]+(l<bList[k].length-1?", ":""));
              }
              dbp.print("</TD><TD>");
              for(int l=0;l<bOList[k].length;l++) {
                dbp.print(""+bOList[k][l]+(l<bList[k].length-1?", ":""));
              }
              dbp.print("</TD></TR>");

          }
          dbp.print("</TABLE>");
      }

      /**
       * Must be called before the coordinate scratch is first requested, because that array is
       * sized from metricDimension when it is first allocated.
       */
      public void setStoreMultiDim(multiDim multi, boolean fragmentAtomMap, int dimension){
          storedMultiDim = multi;
          useFragmentAtomMap = fragmentAtomMap;
          metricDimension = dimension;
          coordinateMode = COORD_MULTIDIM;

      }



      /**
       * Creates a FragmentOptimizer on a given FragmentStore with
       * a command.
       *
       * @param fs the fragment store
       * @param com the command whose atoms form the fragment
       * @param fragmentAtoms fragment atoms, or null to take them from the command
       * @param atomToFragAtom atom to fragment atom table, or null to compute it
       */
      public FragmentOptimizer(FragmentStore fs, int com, int[] fragmentAtoms, int[] atomToFragAtom){
          store = fs;
          command = com;
          if (fragmentAtoms !=null) {
             this.fragmentAtoms = fragmentAtoms;
          } else {
             // When no tables are passed in, the atoms come from the command in the store's
             // sequence, and the reverse table is built from those atoms.
             this.fragmentAtoms = store.seq.getAtomsForCommand(command);
          }
          if (atomToFragAtom !=null) {
             this.atomToFragAtom = atomToFragAtom;
          } else{
             this.atomToFragAtom= store.seq.getAtomsToFragAtomsTable(this.fragmentAtoms);
          }
          myMolecule self = store.seq.mol;

          this.atomNumbers = new int[this.fragmentAtoms.length];
          for(int k = 0;k<atomNumbers.length;k++) {
              atomNumbers[k] = self.anum[this.fragmentAtoms[k]];
          }

          // The first pass only counts the bonds with both ends inside the fragment, so the bond
          // arrays can be allocated at their exact size before the second pass fills them.
          int bcount=0;
          for(int k = 0;k<self.b;k++) {
              if (this.atomToFragAtom[self.bat[0][k]] == -1 ||
                  this.atomToFragAtom[self.bat[1][k]] == -1) {
                  continue;
              }
              bcount++;
          }
          this.bondOrders = new int[bcount];
          this.bondAtom1 = new int[bcount];
          this.bondAtom2 = new int[bcount];
          ctab = new int[this.fragmentAtoms.length][];
          bList = new int[this.fragmentAtoms.length][];
          bOList = new int[this.fragmentAtoms.length][];

          int bcount2 = 0;
          for(int k = 0;k<self.b;k++) {
              if (this.atomToFragAtom[self.bat[0][k]] == -1 ||
                  this.atomToFragAtom[self.bat[1][k]] == -1) {
                  continue;
              }
              // Bond endpoints are stored as fragment indices. Bond k here is the k-th kept bond,
              // not the molecule's bond number.
              bondOrders[bcount2] = self.getBondOrder(k);
              bondAtom1[bcount2] = this.atomToFragAtom[self.bat[0][k]];
              bondAtom2[bcount2] = this.atomToFragAtom[self.bat[1][k]];
              bcount2++;
          }

          // Each row keeps only neighbours inside the fragment, in the molecule's neighbour order,
          // renumbered as fragment indices.
          for(int k = 0;k<this.fragmentAtoms.length;k++) {
              int myconnCount = 0;
              for(int l = 0;l<self.ctab[this.fragmentAtoms[k]].length;l++) {
                  if (this.atomToFragAtom[self.ctab[this.fragmentAtoms[k]][l]] != -1) {
                      myconnCount++;
                  }
              }
              // bList and bOList get the same length as the ctab row, so position i of each
              // describes the same neighbour; they are filled in the bond loop below.
              this.ctab[k] = new int[myconnCount];
              bList[k] = new int[myconnCount];
              bOList[k] = new int[myconnCount];
              int myccount = 0;
              for(int l = 0;l<self.ctab[this.fragmentAtoms[k]].length;l++) {
                  if (this.atomToFragAtom[self.ctab[this.fragmentAtoms[k]][l]] != -1) {
                      this.ctab[k][myccount] = this.atomToFragAtom[self.ctab[this.fragmentAtoms[k]][l]];
                      myccount++;
                  }
              }
          }

          // For each kept bond, both endpoints' rows are searched for the other atom, and the bond
          // index and order are stored at the matching position. The search stops at the first
          // match or at the row end. For example, bond 4 between atoms 0 and 2 with ctab[0] = {1,
          // 2} sets bList[0][1] = 4.
          for(int k = 0;k<bcount;k++) {
              //search for bond atoms
              int tl=0;
              boolean found = false;
              while(found==false){
                  if (ctab[bondAtom1[k]][tl]==bondAtom2[k]){
                      bList[bondAtom1[k]][tl] = k;
                      bOList[bondAtom1[k]][tl] =bondOrders[k];
                      found = true;
                  }
                  tl++;
                  if (tl>=ctab[bondAtom1[k]].length) found=true;
              }
              tl=0;
              found = false;
              while(found==false){
                  if (ctab[bondAtom2[k]][tl]==bondAtom1[k]){
                      bList[bondAtom2[k]][tl] = k;
                      bOList[bondAtom2[k]][tl] =bondOrders[k];
                      found = true;
                  }
                  tl++;
                  if (tl>=ctab[bondAtom2[k]].length) found=true;
              }
          }
      }

      /**
       * Reads one metric value per dimension from the stored multiDim.
       */
      public double[] getMetric(){
          double[] res = new double[this.metricDimension];
          if (coordinateMode == COORD_MULTIDIM) {
              for(int k = 0;k<this.metricDimension;k++) {
                  res[k] = storedMultiDim.getM(k);
              }
          }
          return res;
      }


      /**
       * Fills the first metricDimension entries and zeroes the rest. For example, with
       * metricDimension 3 and a 4-element array, xyz[3] becomes 0.0. The array must have at least
       * metricDimension entries.
       */
      public void askCoordinates(int localFragAtom, double[] xyz) {
           if (coordinateMode == COORD_MULTIDIM) {
              if (useFragmentAtomMap) localFragAtom = fragmentAtoms[localFragAtom];
              for(int k=0;k<metricDimension;k++){
                  xyz[k] = storedMultiDim.getV(localFragAtom,k);
              }
              for(int k=metricDimension;k<xyz.length;k++){
                  xyz[k] = 0.0;
              }
           }
      }

      /**
       * Writes from the coordinate scratch array, so getAtomCoordinateScratch must have been
       * called and its values set before this.
       */
      public void setCoordinates(int localFragAtom){
           if (coordinateMode == COORD_MULTIDIM) {
              if (useFragmentAtomMap) localFragAtom = fragmentAtoms[localFragAtom];
              for(int k=0;k<this.metricDimension;k++){
                  storedMultiDim.putV(localFragAtom,k,atomCoordinates[k]);
              }
           }
      }


      /**
       * Reads into the coordinate scratch array, which must already exist from
       * getAtomCoordinateScratch.
       */
      public void askCoordinates(int localFragAtom) {
           askCoordinates(localFragAtom, atomCoordinates);
      }

      /**
       * atomNumberScratch[0..topind) holds fragment indices. Up to 3 dimensions, coordinates are
       * copied straight into the rows of atomLocalCoordinates. Above 3 dimensions, up to four
       * atoms are mapped into a 3D local frame, with atom 0 at the origin and axes built from the
       * difference vectors using metric dot products.
       */
      public void askLocalCoordinates(int topind) {
          if (metricDimension <=3) {
            for(int k = 0;k<topind;k++) {
                askCoordinates(atomNumberScratch[k], atomLocalCoordinates[k]);
            }
          } else {
             // Row 0, the origin, is always zeroed. With topind of 1 or less, nothing more is
             // written.
             for(int k=0;k<3;k++) atomLocalCoordinates[0][k] = 0.0;
             if (topind>1){
                 // topind is capped at 4 to match the four-row scratch arrays.
                 if (topind>4) topind=4;
                 double[] metric = getMetric();
                 double[][] coords = new double[topind][metricDimension];
                 for(int k=0;k<topind;k++){
                     askCoordinates(atomNumberScratch[k],coords[k]);
                 }
                 double[][] es = new double[topind-1][];
                 double dotval;
                 for(int k=0;k<(topind-1);k++){
                     // Each difference vector from atom 0 has its parts along the earlier axes
                     // removed. It is then scaled by the square root of its metric self-product,
                     // but only when that exceeds EPS.
                     es[k] = V.minus(coords[k+1],coords[0]);
                     for(int m=0;m<k;m++){
                         V.minusWriteBackToa(es[k],V.dot(V.dotUsingMetric(es[k],es[m],
                                                        metric),es[m]));
                      }
                      dotval = V.dotUsingMetric(es[k],metric);
                      if(Math.abs(dotval)>EPS) V.normalize(es[k],Math.sqrt(Math.abs(dotval)));
                 }

                 // Local coordinate m of atom k+1 is the metric product of its offset from atom 0
                 // with axis m. Components m >= topind-1 are zero; for example, with topind 2 only
                 // the first component can be nonzero.
                 for(int k=0;k<(topind-1);k++){
                     for(int m=0;m<3;m++){
                         atomLocalCoordinates[k+1][m] = (m<(topind-1))?V.dotUsingMetric(V.minus(coords[k+1],coords[0]),es[m],metric):0.0;
                     }
                 }

             }
          }
      }

      public void derivateUpdatedNotification() {

      }

      /**
       * Allocated on first use with length metricDimension; if requested before setStoreMultiDim,
       * its length is 0.
       */
      public double[] getAtomCoordinateScratch() {
          if (atomCoordinates == null) {
              atomCoordinates = new double[metricDimension];
          }
          return atomCoordinates;
      }

      /**
       * A fixed four rows of three values, matching the cap of four atoms in askLocalCoordinates.
       */
      public double[][] getAtomLocalCoordinateScratch() {
          if (atomLocalCoordinates == null) {
              atomLocalCoordinates = new double[4][3];
          }
          return atomLocalCoordinates;
      }

      public int[] getAtomNumberScratch() {
          if (atomNumberScratch == null) {
              atomNumberScratch = new int[4];
          }
          return atomNumberScratch;
      }

      public int[] getAtomNumbers() {
          return atomNumbers;
      }

      public int[] getBAtom1()  {
          return bondAtom1;
      }


      public int[] getBAtom2() {
          return bondAtom2;
      }

      public int[][] getBOlist() {
          return bOList;
      }

      /**
       * Scans row a1 of ctab for a2 and returns the bond index stored at the same position, or -1
       * when the atoms are not neighbours inside the fragment.
       */
      public int getBond(int a1, int a2) {
          int rbond = -1;
          int ai=0;
          boolean found =false;
          while(found==false && ai <ctab[a1].length) {
              if (ctab[a1][ai] == a2) {
                  rbond = bList[a1][ai];
                  found = true;
              }
              ai++;
          }
          return rbond;

      }

      public int[] getBondOrders() {
          return bondOrders;
      }

      public int[][] getCtab() {
          return ctab;
      }

      public double[][] getLocalDerivateScratch() {
          if (localDerivateScratch == null) {
              localDerivateScratch = new double[4][3];
          }
          return localDerivateScratch;
      }

      public int[][] getBList() {
          return bList;
      }
  }

}
