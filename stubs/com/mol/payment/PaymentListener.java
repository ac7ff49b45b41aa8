// Stand-in for the MOL payment SDK (com.mol.payment): only what this SDK calls.
package com.mol.payment;

import android.os.Bundle;

/** Gets the outcome of MOLPayment.pay, on the main thread. */
public interface PaymentListener {
    void onBack(int resultCode, Bundle data);
}
