/*
 * A Glide decoder that turns an image file into BitmapFactory.Options holding only its size and
 * type, without decoding any pixels.
 */
package com.melmero.reflective;

import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.File;
import java.io.IOException;

class BitmapOptionsDecoder implements ResourceDecoder<File, BitmapFactory.Options> {
    @Override
    public boolean handles(@NonNull File source, @NonNull Options options) throws IOException {
        // Accepts every file; files that are not images still yield Options.
        return true;
    }

    @Nullable
    @Override
    public Resource<BitmapFactory.Options> decode(@NonNull File source, int width, int height, @NonNull Options options) throws IOException {
        // The requested width and height are ignored. With inJustDecodeBounds, decodeFile returns
        // no bitmap and only fills outWidth, outHeight and outMimeType, and a file it cannot
        // decode leaves a size of -1.
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), opt);
        return new SimpleResource<>(opt);
    }
}
