// Stand-in for the ads consent library's ConsentStatus (the library is not served at this API).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
