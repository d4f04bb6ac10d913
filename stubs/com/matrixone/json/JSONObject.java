// Stand-in for the platform's com.matrixone.json.JSONObject: hands on to org.json.
package com.matrixone.json;

public class JSONObject extends org.json.JSONObject {

	public JSONObject() {
	}

	@Override
	public JSONArray getJSONArray(String key) {
		return new JSONArray(super.getJSONArray(key).toString());
	}
}
