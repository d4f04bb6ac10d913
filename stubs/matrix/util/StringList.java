// Stand-in for the platform's matrix.util.StringList.
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {

	public void addElement(String element) {
		add(element);
	}
}
