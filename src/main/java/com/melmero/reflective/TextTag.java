/*
 * Models an inline tag inside text: a hashtag, user, reflection or asset. Its serialized form
 * "@[type:id:name]" is written by toString() and read back by fromString(). REGEX_OBJECT matches
 * such tokens, and REGEX_HASHTAG matches plain #words. isValidId() checks that the id has the
 * shape its type requires.
 */
package com.melmero.reflective;

import android.text.TextUtils;

public class TextTag {

    public final static String REGEX_OBJECT = "@\\[.*?\\]";
    /**
     * \B rejects a '#' preceded by a word character, and at least one letter is required, so
     * "#123" does not match while "#a1" does.
     */
    public final static String REGEX_HASHTAG = "\\B#\\w*[a-zA-Z]+\\w*";

    public final static int TYPE_HASHTAG = 0;
    public final static int TYPE_USER = 1;
    public final static int TYPE_REFLECTION = 2;
    public final static int TYPE_ASSET = 3;

    public int type;
    public String id;
    public String name;

    public static TextTag newHashtag(String name) {
        TextTag t = new TextTag();
        t.type = TYPE_HASHTAG;
        t.name = name;
        return t;
    }

    public static TextTag newUser(int id, String name) {
        TextTag t = new TextTag();
        t.type = TYPE_USER;
        // The numeric user id is stored as its decimal string, since id is a String for every
        // type.
        t.id = Integer.toString(id);
        t.name = name;
        return t;
    }

    public boolean isValidId() {
        // Only user and reflection tags can pass; a user id must give a nonzero value from
        // Utils.stringToInt, and a reflection id must split into two parts.
        return ((type == TYPE_USER) &&
                Utils.stringToInt(id) != 0) ||
                (type == TYPE_REFLECTION &&
                        getReflection() != null);
    }

    public AppUri.ReflectionKey getReflection() {
        // TextUtils.split takes a regex, here a literal hyphen, so "ab-cd" gives rayId "ab" and
        // reflectionId "cd", while "a-b-c" gives three parts and returns null.
        String[] parts = TextUtils.split(id, "\\-");
        if (parts.length != 2)
            return null;
        AppUri.ReflectionKey key = new AppUri.ReflectionKey();
        key.rayId = parts[0];
        key.reflectionId = parts[1];
        if (TextUtils.isEmpty(key.rayId) ||
                TextUtils.isEmpty(key.reflectionId))
            return null;
        return key;
    }

    public static TextTag fromString(String text) {
        if (!TextUtils.isEmpty(text) &&
                text.startsWith("@[") &&
                text.endsWith("]")) {
            // The limit of 3 lets the name contain colons, so "@[1:42:a:b]" parses as type 1, id
            // "42" and name "a:b".
            String[] parts = text.substring(2, text.length() - 1).split(":", 3);
            if (parts.length != 3)
                return null;
            TextTag result = new TextTag();
            try {
                result.type = Integer.parseInt(parts[0]);
            } catch (NumberFormatException e) {
                return null;
            }
            result.id = parts[1];
            result.name = parts[2];
            return result;
        }
        return null;
    }

    @Override
    public String toString() {
        // Produces the same format that fromString accepts, so a tag with a colon-free id
        // round-trips.
        return String.format("@[%1$s:%2$s:%3$s]",
                Integer.toString(type), id, name);
    }

}
