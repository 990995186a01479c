// Stand-in for the Yandex.Money online payment SDK (payment to a shop). The real SDK is not
// available here; the shop's scid is the payment pattern id.
package com.yandex.money.api.methods.payment.params;

import java.util.Map;

public class ShopParams extends PaymentParams {

    public ShopParams(String scid, Map<String, String> paymentParams) {
        super(scid, paymentParams);
    }
}
