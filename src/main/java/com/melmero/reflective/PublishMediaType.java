/*
 * Holds a media type code and its flags as two public ints.
 */
package com.melmero.reflective;

public class PublishMediaType {
	public int media_type;
	public int flags;
}
