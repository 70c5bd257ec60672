// Stand-in for the SumUp merchant SDK (not served by any reachable registry): SumUpState, the
// SDK's one-time set-up. The stand-in talks to no SumUp service, so there is nothing to set up.
package com.sumup.merchant.api;

import android.content.Context;

public class SumUpState {

    public static void init(Context context) {
    }
}
