// Stand-in for the Google Mobile Ads SDK's RequestConfiguration (the SDK is not served at this API).
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class RequestConfiguration {

    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED = -1;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE = 0;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1;
    public static final String MAX_AD_CONTENT_RATING_UNSPECIFIED = "";
    public static final String MAX_AD_CONTENT_RATING_G = "G";
    public static final String MAX_AD_CONTENT_RATING_PG = "PG";
    public static final String MAX_AD_CONTENT_RATING_T = "T";
    public static final String MAX_AD_CONTENT_RATING_MA = "MA";

    private final int mChildDirected;
    private final int mUnderAgeOfConsent;
    private final String mMaxAdContentRating;
    private final List<String> mTestDeviceIds;

    private RequestConfiguration(Builder builder) {
        mChildDirected = builder.mChildDirected;
        mUnderAgeOfConsent = builder.mUnderAgeOfConsent;
        mMaxAdContentRating = builder.mMaxAdContentRating;
        mTestDeviceIds = builder.mTestDeviceIds;
    }

    public int getTagForChildDirectedTreatment() {
        return mChildDirected;
    }

    public int getTagForUnderAgeOfConsent() {
        return mUnderAgeOfConsent;
    }

    public String getMaxAdContentRating() {
        return mMaxAdContentRating;
    }

    public Builder toBuilder() {
        return new Builder()
                .setTagForChildDirectedTreatment(mChildDirected)
                .setTagForUnderAgeOfConsent(mUnderAgeOfConsent)
                .setMaxAdContentRating(mMaxAdContentRating)
                .setTestDeviceIds(mTestDeviceIds);
    }

    public static class Builder {
        private int mChildDirected = TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;
        private int mUnderAgeOfConsent = TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED;
        private String mMaxAdContentRating = MAX_AD_CONTENT_RATING_UNSPECIFIED;
        private List<String> mTestDeviceIds = new ArrayList<>();

        /**
         * Any int is stored here, and the same holds for the rating setter below. The SDK keeps
         * only its defined values and ignores any other with a logged warning.
         */
        public Builder setTagForChildDirectedTreatment(int tag) {
            mChildDirected = tag;
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(int tag) {
            mUnderAgeOfConsent = tag;
            return this;
        }

        public Builder setMaxAdContentRating(String rating) {
            mMaxAdContentRating = rating;
            return this;
        }

        /**
         * Copying a null list throws here, while the SDK's builder takes null as clearing the test
         * device ids.
         */
        public Builder setTestDeviceIds(List<String> ids) {
            mTestDeviceIds = new ArrayList<>(ids);
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(this);
        }
    }
}
