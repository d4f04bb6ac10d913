// Stand-in for the platform's maturity service: moves objects along the lifecycle
// PRIVATE -> IN_WORK -> FROZEN -> RELEASED -> OBSOLETE. From PRIVATE only IN_WORK may be reached,
// from the other states any later one.
package com.lanvebex.rest.service.lifecycle;

import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.Arrays;
import java.util.List;

import matrix.db.Context;

public class MaturityResource {

	private static final List<String> LIFECYCLE = Arrays.asList("PRIVATE", "IN_WORK", "FROZEN", "RELEASED", "OBSOLETE");

	/**
	 * Reads {"data":[{"physicalid":...,"tostate":...}]}. Gives "status" ("success" when every change
	 * was made, else "failure"), "results" (the changes made) and "report" (the changes refused).
	 */
	public JSONObject maturityChange_internal(Context ctx, String json) {
		org.json.JSONObject objects = ctx.getDatabase().getJSONObject("objects");
		org.json.JSONArray data = new org.json.JSONObject(json).getJSONArray("data");
		JSONArray results = new JSONArray();
		JSONArray report = new JSONArray();
		for (int i = 0; i < data.length(); i++) {
			String pid = data.getJSONObject(i).getString("physicalid");
			String tostate = data.getJSONObject(i).getString("tostate");
			org.json.JSONObject object = objects.optJSONObject(pid);
			String error = null;
			if (object == null) {
				error = "unknown object";
			} else {
				int from = LIFECYCLE.indexOf(object.getString("current"));
				int to = LIFECYCLE.indexOf(tostate);
				if (to < 0) {
					error = "unknown state " + tostate;
				} else if (to <= from || (from == 0 && to != 1)) {
					error = tostate + " can't be reached from " + object.getString("current");
				}
			}
			if (error == null) {
				object.put("current", tostate);
				results.put(new org.json.JSONObject().put("physicalid", pid).put("state", tostate));
			} else {
				report.put(new org.json.JSONObject().put("physicalid", pid).put("error", error));
			}
		}
		JSONObject output = new JSONObject();
		output.put("status", report.length() == 0 ? "success" : "failure");
		output.put("results", results);
		output.put("report", report);
		return output;
	}
}
