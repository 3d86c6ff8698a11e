/*
 * A contact entry whose key comparison and item id both use only its numeric id.
 */
package com.melmero.reflective;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactItem extends BaseListItem implements Serializable
{
    public long id;
    public String name;
    public ArrayList<String> phones = new ArrayList<>();
    public ArrayList<String> emails = new ArrayList<>();

    public String avatar;
    public boolean sent;

    @Override
    public boolean isEqualKey(final BaseListItem item)
    {
        if (item != null)
        {
            // The other item must be a ContactItem; another BaseListItem subtype throws
            // ClassCastException.
            ContactItem contactItem = (ContactItem)item;

            return id == contactItem.id;
        }

        return false;
    }

    @Override
    public int getItemId()
    {
        return (int)id;
    }
}
