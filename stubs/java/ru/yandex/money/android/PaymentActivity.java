// Stand-in for the Yandex.Money online payment SDK (its payment screen). The real billing service
// is not available here; this activity takes no payment and answers unpaid: it finishes at once
// with RESULT_CANCELED.
package ru.yandex.money.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.yandex.money.api.methods.payment.params.PaymentParams;

import java.util.HashMap;

public class PaymentActivity extends Activity {

    public static final String EXTRA_CLIENT_ID = "ru.yandex.money.android.extra.CLIENT_ID";
    public static final String EXTRA_PATTERN_ID = "ru.yandex.money.android.extra.PATTERN_ID";
    public static final String EXTRA_PAYMENT_PARAMS = "ru.yandex.money.android.extra.PAYMENT_PARAMS";

    public static Builder getBuilder(Context context) {
        return new Builder(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK's activity opens its payment form before it finishes. This stub shows no form
        // and sets RESULT_CANCELED before finish(), so code that reads the result only ever gets
        // the cancelled case.
        setResult(RESULT_CANCELED);
        finish();
    }

    public static class Builder {
        private final Context context;
        private PaymentParams paymentParams;
        private String clientId;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setPaymentParams(PaymentParams paymentParams) {
            this.paymentParams = paymentParams;
            return this;
        }

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(context, PaymentActivity.class);
            intent.putExtra(EXTRA_CLIENT_ID, clientId);
            if (paymentParams != null) {
                intent.putExtra(EXTRA_PATTERN_ID, paymentParams.patternId);
                intent.putExtra(EXTRA_PAYMENT_PARAMS, new HashMap<>(paymentParams.paymentParams));
            }
            return intent;
        }
    }
}
