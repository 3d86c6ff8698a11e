/*
 * Describes one media entry with its location, duration, size and publish checks, and is
 * Serializable so it can travel in intents between activities. Thumbnails and previews are made on
 * demand, and the publish checks read their limits from Settings on every call. Identity is the
 * media id: isEqualKey compares it and getItemId exposes it, which the adapter uses to match items
 * that come back as new objects.
 */
package com.melmero.reflective;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Date;

public class GalleryItem extends BaseListItem implements Serializable {

    private final String TAG = getClass().getSimpleName();

    /**
     * Counter shared by all instances, from which getNextId hands out values.
     */
    private static int mNextId = -1;

    public long id;
    public double lat;
    public double lng;
    public boolean shared;
    public long duration;
    public int style_id;
    public int media_type;
    public String description;
    public String uri;
    public String remark;
    public int taken_at; // in seconds
    public boolean location_set;
    public int orientation;

    public String getPreview() {
        try {
            // Only types 0 and 1 get a preview file; any other type returns null.
            if (media_type != 0 && media_type != 1)
                return null;

            String fileName = App.getCache().getPublishPreviewFileName(uri);
            // The preview is generated once, and later calls for the same uri reuse the cached
            // file.
            if (!Utils.fileExists(fileName))
                App.getCache().generatePreview(uri, fileName, media_type);

            return fileName;

        } catch (Exception e) {
            // Failures are logged and turn into a null result, which callers must handle.
            Log.e(TAG, e.toString(), e);
        }
        return null;
    }

    public Bitmap getGalleryThumbnail() {
        try {
            if (media_type == 1)
                return MediaUtils.getVideoThumbnail(id);
            else if (media_type == 0)
                return MediaUtils.getImageThumbnail(id, orientation);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return null;
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    /**
     * Marks the location as set explicitly, apart from hasLocation, which only checks the
     * coordinates.
     */
    public void setLatLng(LatLng latLng) {
        lat = latLng.latitude;
        lng = latLng.longitude;
        location_set = true;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(uri);
    }

    public boolean hasLocation() {
        return !Utils.isNullLocation(getLatLng());
    }

    public boolean isTooOld() {
        // Compares epoch seconds: with a 7-day setting the cut-off is now minus 604800 seconds,
        // and an item taken exactly at the cut-off already counts as too old.
        return taken_at <= ((int)(new Date().getTime() / 1000) - Settings.getInt("Core.maxItemAgeToPublish") * 24 * 60 * 60);
    }

    public boolean isTooLong(boolean isVoiceMessage) {
        if (media_type == 1) {
            // Durations are in milliseconds and the settings in seconds: a 60-second limit allows
            // up to 60000.
            return duration > Settings.getInt("Media.videoDuration") * 1000L;
        } else if (media_type == 2) {
            return duration > Settings.getInt(isVoiceMessage ? "Media.externalVoiceMessageDuration" : "Media.externalVoiceNoteDuration") * 1000L;
        }
        return false;
    }

    public boolean isTooBig() {
        // A Media.maxFileSize of 10 means 10485760 bytes; an item without a uri is never too big.
        return !TextUtils.isEmpty(uri) && UriUtils.getSize(uri) > Settings.getInt("Media.maxFileSize") * 1024L * 1024L;
    }

    public PublishMediaType getPublishMediaType(boolean external) {
        PublishMediaType publishMediaType = new PublishMediaType();
        publishMediaType.media_type = media_type;
        publishMediaType.flags = 0;
        // External publishing always turns the type into 3; otherwise only items over the
        // voice-message duration limit do, and both paths set bit 0x10 when the file is over the
        // size limit.
        if (external) {
            if (isTooBig())
                publishMediaType.flags |= 0x10;
            publishMediaType.media_type = 3;
        } else {
            boolean isExternal = isTooLong(true);
            if (isExternal) {
                if (isTooBig())
                    publishMediaType.flags |= 0x10;
                publishMediaType.media_type = 3;
            }
        }
        return publishMediaType;
    }

    synchronized public static int getNextId() {
        int id = mNextId;
        // Ids count down from -1; if the decrement wraps past Integer.MIN_VALUE to a non-negative
        // value, the counter resets to -1, so returned ids are always negative.
        if (--mNextId >= 0)
            mNextId = -1;
        return id;
    }

    @Override
    public int getItemId() {
        return (int)id;
    }

    @Override
    public boolean isEqualKey(BaseListItem item) {
        // The other item is cast to GalleryItem, so any other BaseListItem subclass throws
        // ClassCastException.
        return item != null && id == ((GalleryItem)item).id;
    }
}
