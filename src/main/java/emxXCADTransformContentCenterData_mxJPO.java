/*
 * JPO entry point that refuses to start inside an active transaction, turns the command-line
 * options into a key/value map, and hands it to TransformCCDataManager. Any exception from parsing
 * or from the run is printed and reported as return code 1 instead of being thrown.
 */
import com.lanvebex.xcad.TransformCCDataManager;

import java.util.HashMap;

import matrix.db.Context;

public class emxXCADTransformContentCenterData_mxJPO {
	
	public emxXCADTransformContentCenterData_mxJPO (Context context, String[] args) throws Exception {
	}
	
	/**
	* Main entry point: parses the command line options and runs the Content Center data transformation.
	* @param context
	* @param args command line options (see printHelp)
	* @return 0 on success, 1 on failure
	*/
	public int mxMain(Context context, String[] args) throws Throwable  {
		int statusError = 0;
		try {
			// The check comes before parsing, so no option is processed and no transformation
			// starts on a context that already has a transaction.
			if( context.isTransactionActive() ) {
				throw new Exception("emxXCADTransformContentCenterData_mxJPO: TRANSACTION MUST NOT BE ALREADY STARTED!! ");
			}
			HashMap<String, String> pArguments = parseArguments(args);
			TransformCCDataManager data_migration = new TransformCCDataManager(context, pArguments);
			data_migration.run();
		} catch (Exception e) {
			e.printStackTrace();
			statusError = 1;
		}
		return statusError;
	}
	
	/**
	 * Parse the command line argument.
	 * @param args
	 * @return a HashMap<String,String> with option
	 * @throws Exception
	 */
	private static HashMap<String, String> parseArguments(String[] args) throws Exception {
		HashMap<String, String> pArgumentsMap = new HashMap<String, String>(6);
		int i = 0;
		int argsLen = args.length;
		String argsKey = "";
		String argsValue = "";
		String errorArgsValue = "";
		String optName = "";
		int argsLast = argsLen - 1;
		// Option names match case-insensitively. -input and -uniqueidattribute consume the next
		// argument, which must exist and must not start with '-'; "-input -verbose" stops parsing
		// with an error. Flags store "true", and a repeated option overwrites the earlier value.
		while (i < argsLen) {
			optName = args[i];
			// A carriage return is stripped from the last argument, here from the option name and
			// below from the stored value.
			if (i == argsLast) {
				optName = optName.replaceFirst("\r", "");
			}
			if (optName.equalsIgnoreCase("-input")) {
				argsKey = "input";
				i++;
				if (i < argsLen && ((args[i].charAt(0) != '-'))) {
					argsValue = args[i];
				} else {
					errorArgsValue = "Must enter a valid value for the input.";
					break;
				}
			} else if (optName.equalsIgnoreCase("-uniqueidattribute")) {	
					argsKey = "uniqueidattribute";
					i++;
					if (i < argsLen && ((args[i].charAt(0) != '-'))) {
						argsValue = args[i];
					} else {
						errorArgsValue = "Must enter a valid value for the uniqueidattribute (V_Name for ex).";
						break;
					}
			} else if (optName.equalsIgnoreCase("-keepcollabspace")) {
				argsKey = "keepcollabspace";
				argsValue = "true";
			} else if (optName.equalsIgnoreCase("-verbose")) {
				argsKey = "verbose";
				argsValue = "true";
			} else if (optName.equalsIgnoreCase("-h")) {
				// Prints the help and ends the JVM with status 0 before any transformation runs.
				printHelp();
				System.exit(0);
			} else {
				// An unknown option aborts immediately, unlike missing-value errors, which leave
				// the loop and are raised after it.
				throw new Exception("Unknown argument option: " + args[i]);
			}
			if (i == argsLast) {
				argsValue = argsValue.replaceFirst("\r", "");
			}
			pArgumentsMap.put(argsKey, argsValue);
			i++;
		}
		if (!errorArgsValue.isEmpty() ) {
			throw new Exception(errorArgsValue);
		}
		return pArgumentsMap;
	}
	
	private static void printHelp() {
		System.out.println("emxXCADTransformContentCenterData : Program to transform Content Center Data imported through XPDMXML");	
		System.out.println("");	
		System.out.println("Syntax : ");
		System.out.println("emxXCADTransformContentCenterData [-input <INPUT>] [-uniqueidattribute <UIDAttr>] [-keepcollabspace] [-h]");	
		System.out.println("");	
		System.out.println("Options : ");
		System.out.println("");
		System.out.println("-input : Path to the file listing the Part to treat. The file should contain one physical id per line.");
		System.out.println("-uniqueidattribute (optional) : The database attribute to read the unique identifier in Content Center. Default value is Title");
		System.out.println("-keepcollabspace (optional) : This option will deactivate the transfer of data to \"Common Space\"");
	}
}
