// Stand-in for the platform's ownership service: sets owner, project and organization of objects.
package com.lanvebex.basicServicesClasses;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;

import matrix.db.Context;

import org.json.JSONObject;

public class TOSServiceImplementation {

	/** Gives {"Status":200} for each object changed, {"Status":500,"error":...} for an unknown id. */
	public static Map<String, JsonObject> updateOwner_CAA(Context ctx, List<String> physicalids, String owner, String project, String organization, String unused) {
		JSONObject objects = ctx.getDatabase().getJSONObject("objects");
		Map<String, JsonObject> result = new HashMap<String, JsonObject>();
		for (String pid : physicalids) {
			JSONObject object = objects.optJSONObject(pid);
			if (object == null) {
				result.put(pid, Json.createObjectBuilder().add("Status", 500).add("error", "No such object").build());
			} else {
				object.put("owner", owner).put("project", project).put("organization", organization);
				result.put(pid, Json.createObjectBuilder().add("Status", 200).build());
			}
		}
		return result;
	}
}
