// Stand-in for the platform's "execute program" command: opens a Context on the database file given
// first, creates the JPO with the other arguments, calls mxMain and exits with its status.
import java.util.Arrays;

import matrix.db.Context;

public class ExecProgram {

	public static void main(String[] args) throws Throwable {
		Context context = new Context(args[0]);
		String[] jpoArgs = Arrays.copyOfRange(args, 1, args.length);
		System.exit(new emxXCADTransformContentCenterData_mxJPO(context, jpoArgs).mxMain(context, jpoArgs));
	}
}
