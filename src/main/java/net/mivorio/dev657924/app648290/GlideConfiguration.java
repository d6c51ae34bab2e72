/*
 * Configures Glide through its module hooks: applyOptions sets the preferred bitmap format on the
 * builder, and registerComponents registers nothing.
 */
package net.mivorio.dev657924.app648290;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

// Makes Glide decode images as ARGB_8888.
public class GlideConfiguration implements GlideModule {
	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
