package com.melmero.reflective;

import com.bumptech.glide.request.RequestOptions;

/**
 * Stands in for the GlideOptions that Glide's annotation processor generates: the RequestOptions type
 * GlideRequests keeps (GlideRequests.setRequestOptions).
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
