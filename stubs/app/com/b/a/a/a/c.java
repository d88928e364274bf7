// Stand-in for the billing library's billing processor (no billing service is reached here):
// every purchase answers unpaid, through the handler's error call.
package com.b.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class c {

    /** Billing unavailable, the answer to every purchase. */
    public static final int BILLING_UNAVAILABLE = 3;

    public interface b {
        /** A product was purchased. */
        void a(String productId, h details);

        /** Purchases were restored. */
        void b();

        /** The billing service is ready. */
        void b_();

        /** Billing failed. */
        void a(int errorCode, Throwable error);
    }

    private final b handler;

    public c(Context context, String licenseKey, b handler) {
        this.handler = handler;
    }

    /** Purchases the product: always unpaid here. */
    public boolean a(Activity activity, String productId) {
        handler.a(BILLING_UNAVAILABLE, null);
        return false;
    }

    /** Handles a purchase result: none comes from this stand-in. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Releases the billing service. */
    public void c() {
    }
}
