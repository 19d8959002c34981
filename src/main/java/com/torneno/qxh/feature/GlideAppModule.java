/*
 * Marks the app's Glide module and stops Glide reading modules from the manifest.
 */
package com.torneno.qxh.feature;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class GlideAppModule extends AppGlideModule {
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
