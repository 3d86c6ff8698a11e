package com.melmero.reflective;

import android.text.TextUtils;

/**
 * The app's own URIs for media attached to chat messages (ChatItem.info of media_type 1):
 * "rfl://RAY_ID/REFLECTION_ID/MEDIA_TYPE" for a reflection of a ray, and "rfl:///MEDIA_ID/MEDIA_TYPE"
 * (no ray) for media uploaded for the chat only.
 */
public class AppUri {
    private static final String SCHEME = "rfl://";

    public static class ReflectionKey {
        public String rayId = "";
        public String reflectionId = "";
    }

    public static String makeReflection(String rayId, String reflectionId, int mediaType) {
        return SCHEME + (rayId == null ? "" : rayId) + "/" + reflectionId + "/" + mediaType;
    }

    public static String makeMedia(String id, int mediaType) {
        return makeReflection("", id, mediaType);
    }

    /**
     * The ray and reflection ids of the URI; both are empty when it is not one of the app's URIs.
     */
    public static ReflectionKey parseReflection(String uri) {
        ReflectionKey key = new ReflectionKey();
        String[] parts = split(uri);
        if (parts != null) {
            key.rayId = parts[0];
            key.reflectionId = parts[1];
        }
        return key;
    }

    /**
     * The media type of the URI (0 photo, 1 video, 2 audio, 3 file, 4 text), or -1 when it is not
     * one of the app's URIs.
     */
    public static int getMediaType(String uri) {
        String[] parts = split(uri);
        if (parts != null) {
            try {
                return Integer.parseInt(parts[2]);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    public static boolean isChatMedia(String uri) {
        String[] parts = split(uri);
        return parts != null && TextUtils.isEmpty(parts[0]);
    }

    private static String[] split(String uri) {
        if (uri == null || !uri.startsWith(SCHEME)) {
            return null;
        }
        String[] parts = uri.substring(SCHEME.length()).split("/", -1);
        return parts.length == 3 ? parts : null;
    }
}
