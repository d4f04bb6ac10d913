// Stand-in for the platform's matrix.db.Relationship: an entry of the database's "objects" that
// has "from" and "to", found by its physical id.
package matrix.db;

import matrix.util.MatrixException;

public class Relationship {

	private final String physicalid;

	public Relationship(String physicalid) {
		this.physicalid = physicalid;
	}

	public void setAttributeValues(Context ctx, AttributeList atts) throws MatrixException {
		BusinessObject.setAttributes(ctx, physicalid, atts);
	}
}
