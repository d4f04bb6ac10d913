// Stand-in for the platform's matrix.db.BusinessObjectWithSelect: the selects read on one object.
package matrix.db;

import java.util.Map;

public class BusinessObjectWithSelect {

	private final Map<String, String> data;

	BusinessObjectWithSelect(Map<String, String> data) {
		this.data = data;
	}

	public String getSelectData(String select) {
		String value = data.get(select);
		return value == null ? "" : value;
	}
}
