// Stand-in for the SumUp card-reader SDK (com.sumup.merchant.reader), which no registry serves.
// Only the members the app calls, plus what the stand-in's own classes need.
package com.sumup.merchant.reader.api;

import android.content.Context;

public class SumUpState {
    private static Context sContext;

    /**
     * Keeps the context the app gives (the Application); Utils reads the app's strings through it.
     */
    public static void init(Context context) {
        sContext = context;
    }

    /**
     * For the stand-in's own classes (Utils), not part of what the app calls.
     */
    public static Context getContext() {
        return sContext;
    }
}
