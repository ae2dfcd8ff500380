package com.ixderex.util;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/** Makes the Glide compiler generate GlideApp in this package. */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
