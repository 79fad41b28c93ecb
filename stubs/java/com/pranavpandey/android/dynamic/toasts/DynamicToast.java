/*
 * Stand-in (stubs/) for the dynamic-toasts library, which no registry here serves: makeError gives
 * a plain Toast with the text.
 */
package com.pranavpandey.android.dynamic.toasts;

import android.content.Context;
import android.widget.Toast;

public final class DynamicToast {

    private DynamicToast() {
    }

    public static Toast makeError(Context context, CharSequence text) {
        return Toast.makeText(context, text, Toast.LENGTH_SHORT);
    }
}
