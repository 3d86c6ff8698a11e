/*
 * Wraps one of several item kinds, chosen by type, and derives a reflection id and a composite key
 * from whichever payload is set.
 */
package com.melmero.reflective;

import java.io.Serializable;

public class ReflectionItem implements Serializable {

    public static final int TYPE_REFLECTION = 0;
    public static final int TYPE_NEWS_ITEM = 1;
    public static final int TYPE_GALLERY_ITEM = 2;
    public static final int TYPE_CHAT_ITEM = 3;

    public int type;
    public String reflection_id;
    public NewsItem news_item;
    public GalleryItem gallery_item;
    public ChatItem chat_item;

    /**
     * Reads the id from the payload matching type; gallery items and unknown types give an empty
     * string.
     */
    public String getReflectionId() {
        if (type == TYPE_REFLECTION)
            return reflection_id;
        else if (type == TYPE_NEWS_ITEM)
            return news_item.reflection.id;
        else if (type == TYPE_CHAT_ITEM)
            return AppUri.parseReflection(chat_item.info).reflectionId;
        return "";
    }

    /**
     * Key is the type, a comma, then the gallery item id for gallery items or the reflection id
     * otherwise. Examples: type 2 with gallery id 17 gives "2,17", and type 0 with "ab" gives
     * "0,ab".
     */
    public String getId() {
        return new StringBuilder().append(Integer.toString(type)).append(",").append(type == TYPE_GALLERY_ITEM ? Long.toString(gallery_item.id) : getReflectionId()).toString();
    }

}
