package com.melmero.reflective;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * One preview of a ray-gallery list (ray_gallery / ray_gallery_ex rows): a reflection of a ray,
 * or, with an empty reflection_id, a ray without reflections. An item whose ray_id and
 * reflection_id are both empty stands for "rays to reflect".
 */
public class RayGalleryItem extends BaseListItem implements Serializable {
    public String ray_id;
    public String reflection_id;
    public String reflection;
    public int created_at;
    public int media_type;
    public int style_id;
    public int sort_order;

    @Override
    public boolean isEqualKey(BaseListItem item) {
        return item != null && TextUtils.equals(ray_id, ((RayGalleryItem) item).ray_id)
                && TextUtils.equals(reflection_id, ((RayGalleryItem) item).reflection_id);
    }

    @Override
    public int getItemId() {
        return (ray_id + "," + reflection_id).hashCode();
    }
}
