/*
 * Glide module that routes Glide's URL loading through the SDK's OkHttp client when one exists; it
 * sets no builder options.
 */
package com.gardafen.members.sdk.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.GardafenAPI;

import java.io.InputStream;

@SuppressWarnings("UnusedDeclaration")
public final class TDGlideModule implements GlideModule {


    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // do nothing
    }

    @Override
    public void registerComponents(Context context, Glide glide) {

        GardafenAPI gardafenAPI = ApiInstance.gardafenAPI;
        // If the API object or its client is not yet set when Glide registers components, nothing
        // is registered and Glide keeps its own loader.
        if (gardafenAPI == null || gardafenAPI.getClient() == null)
            return;
        glide.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(ApiInstance.gardafenAPI.getClient()));

    }

}
