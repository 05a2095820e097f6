// Stand-in for the SumUp card-reader SDK (com.sumup.merchant.reader), which no registry serves.
// Only the member the app calls.
package com.sumup.merchant.reader.util;

import com.sumup.merchant.reader.api.SumUpState;

public class Utils {
    /**
     * Reads the app's string through the context kept by SumUpState.init.
     */
    public static String getString(int resId) {
        return SumUpState.getContext().getString(resId);
    }
}
