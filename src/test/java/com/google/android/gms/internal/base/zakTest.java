/*
 * Puts eleven drawables keyed 0 to 10 into a zak and expects it to hold ten afterwards, with the
 * first key inserted gone and the last one still present.
 */
package com.google.android.gms.internal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class zakTest {

    @Test
    public void keepsTheTenMostRecentDrawables() {
        zak cache = new zak();
        for (int i = 0; i <= 10; i++) {
            cache.put(i, new ColorDrawable(i));
        }
        assertNull(cache.get(0));
        assertNotNull(cache.get(10));
        assertEquals(10, cache.size());
    }
}
