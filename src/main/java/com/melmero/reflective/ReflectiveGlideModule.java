package com.melmero.reflective;

import android.content.Context;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

import java.io.File;

/**
 * The app's Glide module: loads as(BitmapFactory.Options.class) of a File read only the image bounds.
 */
@GlideModule
public final class ReflectiveGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.prepend(File.class, BitmapFactory.Options.class, new BitmapOptionsDecoder());
    }
}
