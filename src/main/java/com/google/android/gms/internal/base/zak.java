/*
 * Caches Drawables under arbitrary keys, evicting the least recently used.
 */
package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;
import android.util.LruCache;

public final class zak extends LruCache<Object, Drawable> {
    public zak() {
	// Default sizeOf counts each entry as one, so at most ten Drawables are kept.
	super(10);
    }
}
