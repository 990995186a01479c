// Stand-in for the Yandex.Money online payment SDK (payment parameters). The real SDK is not
// available here; this keeps the pattern id and the parameters for the PaymentActivity stand-in.
package com.yandex.money.api.methods.payment.params;

import java.util.HashMap;
import java.util.Map;

public abstract class PaymentParams {

    public final String patternId;
    public final Map<String, String> paymentParams;

    protected PaymentParams(String patternId, Map<String, String> paymentParams) {
        this.patternId = patternId;
        this.paymentParams = new HashMap<>(paymentParams);
    }
}
