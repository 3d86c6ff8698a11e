/*
 * Holds a voice note list item, identified by id, and resolves which source to play.
 */
package com.melmero.reflective;

import android.text.TextUtils;

import java.io.Serializable;

public class VoiceNote extends BaseListItem implements Serializable {
    public String id;
    public int creator_id;
    public int created_at;
    public String description;
    public String data;
    public String data_original;
    public double lat;
    public double lng;
    public long duration;

    public String getVoiceNote() {
        // Tries the original URI if it exists, then the local file derived from id, then the data
        // field.
        if (!TextUtils.isEmpty(data_original) && UriUtils.uriExists(data_original)) {
            return data_original;
        }
        String fileName = Reflection.getLocalFileName(id, 2);
        if (Utils.fileExists(fileName)) {
            return fileName;
        }
        return Utils.checkNull(data);
    }

    @Override
    public boolean isEqualKey(BaseListItem item) {
        return item != null && TextUtils.equals(id, ((VoiceNote) item).id);
    }

    @Override
    public int getItemId() {
        // A null id gives -1; otherwise String.hashCode, so distinct ids can collide.
        return id == null ? -1 : id.hashCode();
    }
}
