// Stand-in for the platform's matrix.db.Query: finds the objects of one type and vault that meet a
// where expression of clauses (SELECT == 'value') joined by "and", and reads selects on them:
// physicalid, current, cestamp, attribute[NAME], from[REL].physicalid and
// from[REL].to[TYPE].physicalid. A select with no value gives "".
package matrix.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.StringList;

import org.json.JSONObject;

public class Query {

	private static final Pattern CLAUSE = Pattern.compile("\\((\\S+) == '([^']*)'\\)");

	private static final Pattern SELECT = Pattern.compile("attribute\\[(.+)\\]|from\\[(.+?)\\]\\.(?:to\\[(.+?)\\]\\.)?physicalid");

	private String type = "";

	private String vault = "";

	private String where = "";

	public void setBusinessObjectType(String type) {
		this.type = type;
	}

	public void setVaultPattern(String vault) {
		this.vault = vault;
	}

	public void setWhereExpression(String where) {
		this.where = where;
	}

	/** The stand-in reads every object at once, so the page size is not used. */
	public QueryIterator getIterator(Context ctx, StringList selects, short pageSize) {
		JSONObject objects = ctx.getDatabase().getJSONObject("objects");
		List<BusinessObjectWithSelect> found = new ArrayList<BusinessObjectWithSelect>();
		for (String pid : objects.keySet()) {
			JSONObject object = objects.getJSONObject(pid);
			boolean match = type.equals(object.optString("type")) && vault.equals(object.optString("vault"));
			Matcher clause = CLAUSE.matcher(where);
			while (match && clause.find()) {
				match = select(objects, pid, clause.group(1)).equals(clause.group(2));
			}
			if (match) {
				Map<String, String> data = new HashMap<String, String>();
				for (String select : selects) {
					data.put(select, select(objects, pid, select));
				}
				found.add(new BusinessObjectWithSelect(data));
			}
		}
		return new QueryIterator(found.iterator());
	}

	private static String select(JSONObject objects, String pid, String select) {
		JSONObject object = objects.getJSONObject(pid);
		if (select.equals("physicalid")) {
			return pid;
		}
		Matcher m = SELECT.matcher(select);
		if (!m.matches()) {
			return object.optString(select);
		}
		if (m.group(1) != null) {
			return object.getJSONObject("attributes").optString(m.group(1));
		}
		for (String relid : objects.keySet()) {
			JSONObject rel = objects.getJSONObject(relid);
			if (m.group(2).equals(rel.optString("type")) && pid.equals(rel.optString("from"))) {
				if (m.group(3) == null) {
					return relid;
				}
				JSONObject to = objects.optJSONObject(rel.getString("to"));
				if (to != null && m.group(3).equals(to.optString("type"))) {
					return rel.getString("to");
				}
			}
		}
		return "";
	}
}
