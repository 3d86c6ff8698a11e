/*
 * Holds three Android database cursors as public fields for callers to set and read.
 */
package com.melmero.reflective;

import android.database.Cursor;

public class DbObject {
	public Cursor cursor;
	public Cursor cursor1;
	public Cursor cursor2;
}
