/*
 * Fills an object's public fields from a JSONObject by reflection, choosing the conversion from
 * each value's runtime type and recursing into nested objects. Any exception while handling one
 * key makes the whole call return null, so callers must treat null as a failed parse.
 */
package com.ixbera.app.NetworkCall;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {
	// Copies JSON values onto the public fields of clObj whose names match the keys (case-insensitive).
	public static Object parseJson(JSONObject jobj,
			Object clObj) {
		// A null jobj returns clObj unchanged.
		if (jobj != null) {
			try {
				Iterator<String> keys = jobj.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					try {
						// getFields returns public fields only, inherited ones included, so
						// private fields are never filled.
						Field[] fields = clObj.getClass().getFields();
						
						// The branch follows the JSON value, not the field type, and values of
						// other types such as JSONObject.NULL are skipped; {"count": 3} on a
						// String field named count throws in f.set and ends the parse with null.
						if (jobj.get(key) instanceof Integer) {
							for (Field f : fields) {
								if (f.getName().equalsIgnoreCase(key)) {
									if (jobj.get(key) != null)
										f.set(clObj, jobj.getInt(key));
									else
										f.set(clObj, 0);
								}
							}
						} else if (jobj.get(key) instanceof Double) {
							for (Field f : fields) {
								if (f.getName().equalsIgnoreCase(key)) {
									if (jobj.get(key) != null)
										f.set(clObj, jobj.getDouble(key));
									else
										f.set(clObj, 0.00);
								}
							}
						} else if (jobj.get(key) instanceof String) {
							for (Field f : fields) {
								if (f.getName().equalsIgnoreCase(key)) {
									try {
										
										f.set(clObj, jobj.getString(key));
										
									} catch (IllegalArgumentException e) {
										// Only string values have this guard, so a string on an
										// int field is printed and skipped, leaving the field as
										// it was.
										e.printStackTrace();
									}
								}
							}
						} else if (jobj.get(key) instanceof Boolean) {
							for (Field f : fields) {
								if (f.getName().equalsIgnoreCase(key)) {
									f.set(clObj, jobj.getBoolean(key));
								}
							}
						}
						else if (jobj.get(key) instanceof JSONArray) {
							JSONArray array = jobj.getJSONArray(key);
							// Only arrays whose first element is an Integer are copied, as a
							// List<Integer>; empty arrays and arrays of other element types are
							// left out.
							if (array.length() > 0 && array.get(0) instanceof Integer) {
								List<Integer>list=new ArrayList<Integer>();
								for(int i=0;i<array.length();i++){
									list.add(array.getInt(i));
								}
								for (Field f : fields) {
									if (f.getName().equalsIgnoreCase(key)) {
										f.set(clObj, list);
									}
								}
								
							}
						} else if (jobj.get(key) instanceof JSONObject) {
							for (Field f : fields) {
								if (f.getName().equalsIgnoreCase(key)) {
									// newInstance needs a public no-argument constructor on the
									// field's type; if it fails, the outer catch returns null for
									// the whole parse.
									f.set(clObj, parseJson(jobj.getJSONObject(key), f.getType().newInstance()));
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
				return null;
			}
		}

		return clObj;

	}
}
