/*
 * Serializable wrapper holding either a gallery item or a chat item; type tells which field is
 * set, and each factory fills exactly one of them, leaving the other null.
 */
package com.melmero.reflective;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class ShareItem implements Serializable {
    public static final int TYPE_GALLERY_ITEM = 0;
    public static final int TYPE_CHAT_ITEM = 1;

    public int type;
    public GalleryItem gallery_item;
    public ChatItem chat_item;

    /**
     * Builds a new gallery item from a URI: it takes the next id, records the media type and the
     * current time as taken_at, and sets a location only when one is given, before wrapping it as
     * a gallery share item.
     */
    public static ShareItem itemUri(Uri uri, int mediaType, @Nullable LatLng latLng) {
        GalleryItem galleryItem = new GalleryItem();
        galleryItem.id = GalleryItem.getNextId();
        if (latLng != null) {
            galleryItem.setLatLng(latLng);
        }
        galleryItem.uri = uri.toString();
        galleryItem.media_type = mediaType;
        galleryItem.taken_at = Utils.getCreatedAt();

        return itemGalleryItem(galleryItem);
    }

    public static ShareItem itemGalleryItem(GalleryItem galleryItem) {
        ShareItem item = new ShareItem();
        item.type = TYPE_GALLERY_ITEM;
        item.gallery_item = galleryItem;

        return item;
    }

    public static ShareItem itemChatItem(ChatItem chatItem) {
        ShareItem item = new ShareItem();
        item.type = TYPE_CHAT_ITEM;
        item.chat_item = chatItem;

        return item;
    }
}
