// Stand-in for the platform's matrix.db.AttributeList.
package matrix.db;

import java.util.ArrayList;

public class AttributeList extends ArrayList<Attribute> {

	public AttributeList(int initialCapacity) {
		super(initialCapacity);
	}
}
