// Stand-in for the SumUp card-reader SDK (com.sumup.merchant.reader), which no registry serves.
// Only the members the app calls.
package com.sumup.merchant.reader.api;

import java.math.BigDecimal;

public class SumUpPayment {
    final BigDecimal total;
    final Currency currency;
    final String title;

    private SumUpPayment(BigDecimal total, Currency currency, String title) {
        this.total = total;
        this.currency = currency;
        this.title = title;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only GBP exists in this stub, unlike the SDK's Currency, which lists many currencies.
     */
    public enum Currency {
        GBP
    }

    public static class Builder {
        private BigDecimal total;
        private Currency currency;
        private String title;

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

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public SumUpPayment build() {
            return new SumUpPayment(total, currency, title);
        }
    }
}
