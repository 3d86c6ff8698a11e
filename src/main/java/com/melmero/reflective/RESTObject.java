/*
 * Extends JSONObject with lenient access: each overridden getter returns 0, "", false or a new
 * empty array or object when the key is missing or the JSONException path is hit, and put swallows
 * JSONException and returns this. Request metadata (result, error message, HTTP response code and
 * async task hash) is stored as "rest_" keys in the same object, alongside the response fields.
 * The no-connection and interrupted flags are plain fields and are not part of the JSON.
 * isNoConnectivity reports either flag or a 503 response code.
 */
package com.melmero.reflective;

import android.os.AsyncTask;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RESTObject extends JSONObject {
	private boolean mNoConnection;
	private boolean mInterrupted;

	public RESTObject() {
		super();
	}

	public RESTObject(String source) throws JSONException {
		super(source);
	}

	/**
	 * Copies each key of the given object; a null argument gives an empty object.
	 */
	public RESTObject(JSONObject object) {
		if (object == null)
			return;
		Iterator<String> iter = object.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			put(key, object.opt(key));
		}
	}

	@Override
	public int getInt(String name) {
		int value = 0;
		try {
			if (has(name))
				value = super.getInt(name);
		} catch (JSONException ignored) {
		}
		return value;
	}

	@Override
	public String getString(String name) {
		String value = "";
		try {
			// The isNull check makes a JSON null return "" rather than the text "null".
			if (has(name) && !isNull(name))
				value = super.getString(name);
		} catch (JSONException ignored) {
		}
		return value;
	}

	@Override
	public boolean getBoolean(String name) {
		boolean value = false;
		try {
			if (has(name)) {
				try {
					// This handles booleans and the strings "true" and "false". The fallback below
					// reads a number, so 1 gives true and 2 or 0 give false; any other value fails
					// again and the outer catch leaves false.
					value = super.getBoolean(name);
				} catch (JSONException e) {
					// if value is a number, like 1 or 0, then parse it as a number
					value = super.getInt(name) == 1;
				}
			}
		} catch (JSONException ignored) {
		}
		return value;
	}

	@Override
	public double getDouble(String name) {
		double value = 0;
		try {
			if (has(name))
				value = super.getDouble(name);
		} catch (JSONException ignored) {
		}
		return value;
	}

	@Override
	public JSONArray getJSONArray(String name) {
		// Defaults are new objects that are not attached to this one, so writing into them does
		// not change this object.
		JSONArray array = new JSONArray();
		try {
			if (has(name))
				array = super.getJSONArray(name);
		} catch (JSONException ignored) {
		}
		return array;
	}

	@Override
	public JSONObject getJSONObject(String name) {
		JSONObject object = new JSONObject();
		try {
			if (has(name))
				object = super.getJSONObject(name);
		} catch (JSONException ignored) {
		}
		return object;
	}

	@Override
	public JSONObject put(String name, int value) {
		try {
			return super.put(name, value);
		} catch (JSONException e) {
			return this;
		}
	}

	@Override
	public JSONObject put(String name, Object value) {
		try {
			return super.put(name, value);
		} catch (JSONException e) {
			return this;
		}
	}

	/**
	 * A missing rest_result reads as 0, so fromInt is then given 0.
	 */
	public RESTClient.RESTResult getResult() {
		return RESTClient.RESTResult.fromInt(getInt("rest_result"));
	}

	public void setResult(RESTClient.RESTResult result) {
		put("rest_result", result.getValue());
	}

	public String getError() {
		return getString("rest_error_message");
	}

	public void setError(String error) {
		put("rest_error_message", error);
	}

	public int getResponseCode() {
		return getInt("rest_response_code");
	}

	public void setResponseCode(int value) {
		put("rest_response_code", value);
	}

	/**
	 * Passing false records 200, which overwrites any other response code.
	 */
	public void setIsNotFound(boolean value) {
		setResponseCode(value ? 404 : 200);
	}

	public boolean isNotFound() {
		return getResponseCode() == 404;
	}

	public boolean isNotAuthorized() {
		return getResponseCode() == 401;
	}

	/**
	 * Reads the response's own "code" field, not rest_response_code.
	 */
	public boolean isFatalError() {
		return getInt("code") == 1;
	}

	public boolean isNoConnection() {
		return mNoConnection;
	}

	public void setNoConnection(final boolean noConnection) {
		mNoConnection = noConnection;
	}

	public boolean isInterrupted() {
		return mInterrupted;
	}

	public void setInterrupted(final boolean interrupted) {
		mInterrupted = interrupted;
	}

	public boolean isNoConnectivity() {
		return mNoConnection || mInterrupted || getResponseCode() == 503;
	}

	/**
	 * Stores only the task's hash code, and checkAsyncTask compares it with a given task's hash
	 * code.
	 */
	public void setAsyncTask(final AsyncTask task) {
		put("rest_async_task", task.hashCode());
	}

	public boolean hasAsyncTask() {
		return has("rest_async_task");
	}

	public boolean checkAsyncTask(final AsyncTask task) {
		return task.hashCode() == getInt("rest_async_task");
	}
}
