package com.lantara.android.shared.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

public class ViewUtils {

    public static float convertDpToPx(DisplayMetrics displayMetrics, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }
}
