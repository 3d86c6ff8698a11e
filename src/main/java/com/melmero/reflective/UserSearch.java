/*
 * Plain data holder for one user search result's id, names and avatar.
 */
package com.melmero.reflective;

public class UserSearch {
    public int id;
    public String username;
    public String first_name;
    public String last_name;
    public String avatar;
}
