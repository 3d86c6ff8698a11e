/*
 * Represents a daily time range as separate begin and end hour and minute values, serialized as
 * "HH:MM-HH:MM". setValue() parses that form through the setters, so a registered listener hears
 * about each change. getTime() turns a time into minutes since midnight so that times can be
 * compared. Identity for list purposes comes from an id assigned by the app cache, not from the
 * times.
 */
package com.melmero.reflective;

import android.text.TextUtils;

import java.util.Locale;

public class TimeInterval extends BaseListItem {

    public interface OnChangeListener {
        void onTimeBeginChange();
        void onTimeEndChange();
    }

    public String id;

    public int hourBegin;
    public int minuteBegin;
    public int hourEnd;
    public int minuteEnd;

    public TimeInterval() {
        // Each new instance takes a fresh id from the cache; isEqualKey and getItemId depend on
        // it.
        id = App.getCache().getId();
    }

    private OnChangeListener mListener;

    public void setOnChangeListener(OnChangeListener listener) {
        mListener = listener;
    }

    public String getValue() {
        // Locale.US keeps the digits ASCII, so 9, 5, 17, 30 gives "09:05-17:30".
        return String.format(Locale.US, "%1$02d:%2$02d-%3$02d:%4$02d",
                hourBegin, minuteBegin, hourEnd, minuteEnd);
    }

    public void setValue(String value) {
        // Input that is empty or missing the '-' or either ':' leaves every field unchanged and
        // fires no listener.
        if (TextUtils.isEmpty(value))
            return;
        // The text is split at the first '-', then each half at its first ':'.
        int pos = value.indexOf("-");
        if (pos == -1)
            return;
        String hhmmBegin = value.substring(0, pos);
        int hhmmBeginPos = hhmmBegin.indexOf(":");
        String hhmmEnd = value.substring(pos + 1);
        int hhmmEndPos = hhmmEnd.indexOf(":");
        if (hhmmBeginPos == -1 || hhmmEndPos == -1)
            return;
        setTimeBegin(
                Utils.stringToInt(hhmmBegin.substring(0, hhmmBeginPos)),
                Utils.stringToInt(hhmmBegin.substring(hhmmBeginPos + 1)));
        setTimeEnd(
                Utils.stringToInt(hhmmEnd.substring(0, hhmmEndPos)),
                Utils.stringToInt(hhmmEnd.substring(hhmmEndPos + 1)));
    }

    public static int getTime(int hour, int minute) {
        // For example, 17:30 becomes 1050 minutes.
        return hour * 60 + minute;
    }

    public int getTimeBegin() {
        return getTime(hourBegin, minuteBegin);
    }

    public int getTimeEnd() {
        return getTime(hourEnd, minuteEnd);
    }

    public void setTimeBegin(int hour, int minute) {
        hourBegin = hour;
        minuteBegin = minute;
        // The listener runs after both fields are updated, so it sees the new time.
        if (mListener != null)
            mListener.onTimeBeginChange();
    }

    public void setTimeEnd(int hour, int minute) {
        hourEnd = hour;
        minuteEnd = minute;
        if (mListener != null)
            mListener.onTimeEndChange();
    }

    @Override
    public boolean isEqualKey(BaseListItem obj) {
        if (obj == null)
            return false;
        TimeInterval t = (TimeInterval)obj;
        // Two intervals match by id alone, even when their times differ.
        return TextUtils.equals(id, t.id);
    }

    @Override
    public int getItemId() {
        // -1 stands for an interval without an id.
        return (id == null) ? -1 : id.hashCode();
    }

}
