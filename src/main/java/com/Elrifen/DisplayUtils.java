package com.Elrifen;

import android.content.Context;

final class DisplayUtils {

    /** Width of the display in pixels. */
    static int getScreenWidth(Context context) {
        // Follows the current orientation, so the value changes when the device rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    static boolean useDynamicSpanCount(Context context) {
        // Read from resources, so it can differ between resource configurations.
        return context.getResources().getBoolean(R.bool.use_dynamic_span_count);
    }
}
