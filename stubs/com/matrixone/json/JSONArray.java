// Stand-in for the platform's com.matrixone.json.JSONArray: hands on to org.json.
package com.matrixone.json;

public class JSONArray extends org.json.JSONArray {

	public JSONArray() {
	}

	public JSONArray(String json) {
		super(json);
	}
}
