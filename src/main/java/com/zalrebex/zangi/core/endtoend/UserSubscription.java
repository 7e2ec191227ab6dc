/*
 * Pairs a peer's id with its encryption status; the id is fixed and the status can change. A
 * status of OFF makes CryptManager.encrypt report USER_NOT_SUPPORT_E2E and hand the parts back
 * unsealed.
 */
package com.zalrebex.zangi.core.endtoend;

import com.zalrebex.zangi.core.endtoend.enums.CryptSubscriptionStatus;

/**
 * Whether a peer has end-to-end encryption switched on, one row of end_to_end_subscription.
 */
public class UserSubscription {

    private String userId;
    private CryptSubscriptionStatus status;

    public UserSubscription(String userId, CryptSubscriptionStatus status) {
        this.userId = userId;
        this.status = status;
    }

    public String getUserId() {
        return userId;
    }

    public CryptSubscriptionStatus getStatus() {
        return status;
    }

    public void setStatus(CryptSubscriptionStatus status) {
        this.status = status;
    }
}
