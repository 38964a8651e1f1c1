/*
 * Subclasses Glide's AppGlideModule and overrides nothing, so Glide's defaults stand.
 */
package net.gartavel.audio.util;

import com.bumptech.glide.module.AppGlideModule;

public class GartavelGlideModule extends AppGlideModule {
}
