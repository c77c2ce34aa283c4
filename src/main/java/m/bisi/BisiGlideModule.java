package m.bisi;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide's annotation processor generates m.bisi.GlideApp from this module.
 */
@GlideModule
public final class BisiGlideModule extends AppGlideModule {
}
