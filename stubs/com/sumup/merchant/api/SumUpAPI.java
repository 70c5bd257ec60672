// Stand-in for the SumUp merchant SDK (not served by any reachable registry): SumUpAPI, the login
// and checkout calls. No card terminal and no SumUp server are involved. Each call answers the
// calling activity the way the SDK's screens do, through its onActivityResult with the request
// code the caller passed and the extras "smp-result-code", "smp-message", "smp-tx-code" and
// "tx-info". The answer is posted to the main looper (under Robolectric it arrives when the main
// looper is idled). Login always succeeds; a checkout is NOT paid (ERROR_TRANSACTION_FAILED)
// unless a test has called setPaymentSucceedsForTests(true).
package com.sumup.merchant.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sumup.merchant.Models.TransactionInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SumUpAPI {

    public static class Response {

        public static class ResultCode {
            public static final int SUCCESSFUL = 1;
            public static final int ERROR_TRANSACTION_FAILED = 2;
            public static final int ERROR_ALREADY_LOGGED_IN = 11;
        }
    }

    private static boolean paymentSucceeds = false;
    private static int transactionCounter = 0;

    /**
     * For tests only: true makes the following checkouts paid (card "VISA", last digits "0000")
     * until it is set back to false.
     */
    public static void setPaymentSucceedsForTests(boolean succeeds) {
        paymentSucceeds = succeeds;
    }

    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        Intent data = new Intent();
        data.putExtra("smp-result-code", Response.ResultCode.SUCCESSFUL);
        data.putExtra("smp-message", "Logged in");
        deliver(activity, requestCode, Activity.RESULT_OK, data);
    }

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        Intent data = new Intent();
        if (paymentSucceeds) {
            String txCode = "TX" + String.format("%08d", ++transactionCounter);
            data.putExtra("smp-result-code", Response.ResultCode.SUCCESSFUL);
            data.putExtra("smp-message", "Transaction successful");
            data.putExtra("smp-tx-code", txCode);
            data.putExtra("tx-info", new TransactionInfo(txCode, "VISA", "0000"));
            deliver(activity, requestCode, Activity.RESULT_OK, data);
        } else {
            data.putExtra("smp-result-code", Response.ResultCode.ERROR_TRANSACTION_FAILED);
            data.putExtra("smp-message", "Transaction failed: no card terminal is connected");
            deliver(activity, requestCode, Activity.RESULT_CANCELED, data);
        }
    }

    /**
     * Calls the activity's protected onActivityResult, as the framework does when the SDK's
     * activity finishes.
     */
    private static void deliver(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, requestCode, resultCode, data);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    }
                    throw new RuntimeException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
