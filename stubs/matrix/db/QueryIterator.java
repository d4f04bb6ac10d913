// Stand-in for the platform's matrix.db.QueryIterator: the objects that a Query found.
package matrix.db;

import java.util.Iterator;

public class QueryIterator {

	private final Iterator<BusinessObjectWithSelect> found;

	QueryIterator(Iterator<BusinessObjectWithSelect> found) {
		this.found = found;
	}

	public boolean hasNext() {
		return found.hasNext();
	}

	public BusinessObjectWithSelect next() {
		return found.next();
	}

	public void close() {
	}
}
