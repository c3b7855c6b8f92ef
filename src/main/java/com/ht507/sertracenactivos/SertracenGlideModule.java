/*
 * Registers FirebaseUI's loader so Glide can take a Firebase StorageReference as a model and
 * stream its bytes as an InputStream.
 */
package com.ht507.sertracenactivos;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.StorageReference;

import java.io.InputStream;

/**
 * Lets Glide load a StorageReference, as EmpresaAdapter does for the company logos.
 */
@GlideModule
public class SertracenGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // append adds this loader after Glide's own loaders instead of replacing any of them.
        registry.append(StorageReference.class, InputStream.class, new FirebaseImageLoader.Factory());
    }
}
