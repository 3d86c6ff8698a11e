/*
 * Serializable pairing of a chat with a list of URI strings; serializing it also needs Chat to be
 * serializable.
 */
package com.melmero.reflective;

import java.io.Serializable;
import java.util.ArrayList;

public class TargetChat implements Serializable
{
    public Chat chat;
    public ArrayList<String> uris = new ArrayList<>();

    public TargetChat(Chat chat)
    {
        this.chat = chat;
    }
}
