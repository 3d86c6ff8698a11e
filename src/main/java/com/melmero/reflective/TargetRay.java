/*
 * Serializable pairing of a ray with a list of URI strings and an is_new flag, which starts false.
 */
package com.melmero.reflective;

import java.io.Serializable;
import java.util.ArrayList;

public class TargetRay implements Serializable
{
    public Ray ray;
    public ArrayList<String> uris = new ArrayList<>();
    public boolean is_new;

    public TargetRay(Ray ray)
    {
        this.ray = ray;
    }
}
