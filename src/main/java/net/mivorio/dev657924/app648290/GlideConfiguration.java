package net.mivorio.dev657924.app648290;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

// Makes Glide decode images as ARGB_8888.
public class GlideConfiguration implements a {
	@Override
	public void a(f_2 builder) {
		// Applies to each builder passed in; nothing else is changed.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
