// Stand-in for the platform's matrix.db.BusinessObject: an entry of the database's "objects",
// found by its physical id.
package matrix.db;

import matrix.util.MatrixException;

import org.json.JSONObject;

/**
 * Each call looks the id up again in the context's data and changes that entry in place, so open()
 * only throws MatrixException when the id is missing.
 */
public class BusinessObject {

	private final String physicalid;

	public BusinessObject(String physicalid) {
		this.physicalid = physicalid;
	}

	public void open(Context ctx) throws MatrixException {
		get(ctx, physicalid);
	}

	/** Nothing is held open: the objects stay in the context's database. */
	public void close(Context ctx) {
	}

	public boolean exists(Context ctx) {
		return ctx.getDatabase().getJSONObject("objects").has(physicalid);
	}

	public User getOwner(Context ctx) throws MatrixException {
		return new User(get(ctx, physicalid).getString("owner"));
	}

	public User getOrganizationOwner(Context ctx) throws MatrixException {
		return new User(get(ctx, physicalid).getString("organization"));
	}

	public void setAttributeValues(Context ctx, AttributeList atts) throws MatrixException {
		setAttributes(ctx, physicalid, atts);
	}

	static JSONObject get(Context ctx, String physicalid) throws MatrixException {
		JSONObject object = ctx.getDatabase().getJSONObject("objects").optJSONObject(physicalid);
		if (object == null) {
			throw new MatrixException("No such object: " + physicalid);
		}
		return object;
	}

	static void setAttributes(Context ctx, String physicalid, AttributeList atts) throws MatrixException {
		JSONObject attributes = get(ctx, physicalid).getJSONObject("attributes");
		for (Attribute att : atts) {
			attributes.put(att.type.name, att.value);
		}
	}
}
