// Stand-in for the platform's authoring provider. Its mapping authoring adds the element to the
// database's "mappings", and refuses when the object is missing or was changed since the cestamp
// given.
package com.lanvebex.vplm.xcad.authoring.utility;

import com.lanvebex.vplm.mapping.authoring.interfaces.IVPLMMappingAuthoring;

import matrix.util.MatrixException;

import org.json.JSONArray;
import org.json.JSONObject;

public class XCADAuthoringProvider {

	public static IVPLMMappingAuthoring getMappingAuthoring(String version) {
		return (ctx, contextName, name1, name2, name3, physicalid1, physicalid2, cestamp, physicalid3) -> {
			JSONObject object = ctx.getDatabase().getJSONObject("objects").optJSONObject(physicalid1);
			if (object == null || !object.getString("cestamp").equals(cestamp)) {
				throw new MatrixException("Object " + physicalid1 + " is missing or was changed since cestamp " + cestamp);
			}
			ctx.getDatabase().getJSONArray("mappings").put(new JSONObject().put("context", contextName.name())
					.put("names", new JSONArray().put(name1).put(name2).put(name3))
					.put("ids", new JSONArray().put(physicalid1).put(physicalid2).put(physicalid3)).put("cestamp", cestamp));
		};
	}
}
