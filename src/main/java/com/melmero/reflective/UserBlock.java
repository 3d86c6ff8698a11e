/*
 * Plain data pairing a user id with three independent block flags.
 */
package com.melmero.reflective;

public class UserBlock {

    public int id;
    public boolean block_my_rays;
    public boolean block_user_rays;
    public boolean block_follower;

}
