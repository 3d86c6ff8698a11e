/*
 * Serializable holder for a sharer's username, user id and creation time.
 */
package com.melmero.reflective;

import java.io.Serializable;

public class ReflectionShare implements Serializable
{
    public String username;
    public int user_id;
    public int created_at;
}
