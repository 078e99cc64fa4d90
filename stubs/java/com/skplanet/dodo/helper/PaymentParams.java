// Stand-in for the ONE store IAP SDK's PaymentParams (com.skplanet.dodo.helper), which no registry
// serves: the app, product and extra fields of one payment request.
package com.skplanet.dodo.helper;

public class PaymentParams {
    private final String mAppId;
    private final String mProductId;
    private final String mTid;
    private final String mBpInfo;

    private PaymentParams(Builder builder) {
        mAppId = builder.mAppId;
        mProductId = builder.mProductId;
        mTid = builder.mTid;
        mBpInfo = builder.mBpInfo;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getProductId() {
        return mProductId;
    }

    public static class Builder {
        private final String mAppId;
        private final String mProductId;
        private String mTid;
        private String mBpInfo;

        public Builder(String appId, String productId) {
            mAppId = appId;
            mProductId = productId;
        }

        public Builder addTid(String tid) {
            mTid = tid;
            return this;
        }

        public Builder addBpInfo(String bpInfo) {
            mBpInfo = bpInfo;
            return this;
        }

        public PaymentParams build() {
            return new PaymentParams(this);
        }
    }
}
