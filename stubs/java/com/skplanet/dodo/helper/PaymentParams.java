// Stand-in for the ONE store IAP SDK's PaymentParams (com.skplanet.dodo.helper), which no registry
// serves: one payment request. The stand-in plugin reads only the app; the product and extra
// fields are taken and not kept, as its payments always end cancelled.
package com.skplanet.dodo.helper;

public class PaymentParams {
    private final String mAppId;

    private PaymentParams(Builder builder) {
        mAppId = builder.mAppId;
    }

    public String getAppId() {
        return mAppId;
    }

    public static class Builder {
        private final String mAppId;

        public Builder(String appId, String productId) {
            mAppId = appId;
        }

        public Builder addTid(String tid) {
            return this;
        }

        public Builder addBpInfo(String bpInfo) {
            return this;
        }

        public PaymentParams build() {
            return new PaymentParams(this);
        }
    }
}
