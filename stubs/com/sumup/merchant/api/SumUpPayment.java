// Stand-in for the SumUp merchant SDK (not served by any reachable registry): SumUpPayment, the
// checkout request (total and currency) handed to SumUpAPI.checkout.
package com.sumup.merchant.api;

import java.math.BigDecimal;

public class SumUpPayment {

    /**
     * Only EUR and CZK exist here, while the SumUp SDK's Currency enum lists many more currencies.
     */
    public enum Currency {
        EUR, CZK
    }

    private final BigDecimal total;
    private final Currency currency;
    private final boolean skipSuccessScreen;

    private SumUpPayment(Builder builder) {
        total = builder.total;
        currency = builder.currency;
        skipSuccessScreen = builder.skipSuccessScreen;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return total + " " + currency;
    }

    public static class Builder {

        private BigDecimal total;
        private Currency currency;
        private boolean skipSuccessScreen;

        private Builder() {
        }

        public Builder total(BigDecimal total) {
            this.total = total;
            return this;
        }

        public Builder currency(Currency currency) {
            this.currency = currency;
            return this;
        }

        public Builder skipSuccessScreen() {
            skipSuccessScreen = true;
            return this;
        }

        public SumUpPayment build() {
            return new SumUpPayment(this);
        }
    }
}
