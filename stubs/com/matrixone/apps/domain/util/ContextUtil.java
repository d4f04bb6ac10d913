// Stand-in for the platform's ContextUtil. On the platform, pushContext runs the next calls as a
// user with full access and popContext goes back; this stand-in has no access rules, so there is
// nothing to switch.
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public class ContextUtil {

	public static void pushContext(Context ctx) {
	}

	public static void popContext(Context ctx) {
	}
}
