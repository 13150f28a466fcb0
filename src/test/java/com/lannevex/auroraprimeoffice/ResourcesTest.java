/*
 * Checks that the string and color resource ids resolve to their expected values in the
 * application context; the color is compared as opaque ARGB.
 */
package com.lannevex.auroraprimeoffice;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void handWrittenIdsResolve() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("极光办公", context.getString(R.string.app_name));
        assertEquals(0xFF0D47A1, context.getColor(R.color.aurora_system_bar));
    }
}
