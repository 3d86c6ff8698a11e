/*
 * Plain data holder with an id, a needs_ack flag and a map of string data.
 */
package com.melmero.reflective;

import java.util.HashMap;

public class PollItem {
	public String id;
	public boolean needs_ack;
	public HashMap<String, String> data;
}
