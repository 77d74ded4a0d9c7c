/*
 * Holds one store purchase or subscription record: the provider, purchase tokens, order and user
 * ids, times, renewal and acknowledgement flags, and a status code. cloneInto copies every field
 * into an existing instance. equals compares all eleven fields, treating null and empty strings as
 * equal for the six string fields.
 */
package com.zalberio.completetrainerapps.api.data;

import android.text.TextUtils;

public class UserLicense {
    /**
     * Provider names as plain strings. equals compares provider by content, so a value read from
     * elsewhere matches these if the text is equal.
     */
    public final static String BINARY_GUILT_SOFTWARE = "binary_guilt_software";
    public final static String PADDLE = "paddle";
    public final static String GOOGLE = "google";
    public final static String AMAZON = "amazon";
    public final static String APPLE = "apple";
    public final static String HUAWEI = "huawei";

    /**
     * Values for the status field. They are not contiguous (-1, 1, 2, 4, 10, 11), so a simple
     * range check does not pick out one state.
     */
    public final static int STATUS_ERROR = -1;
    public final static int STATUS_OK = 1;
    public final static int STATUS_PENDING = 2;
    public final static int STATUS_ON_HOLD = 4;
    public final static int STATUS_CANCELLED = 10;
    public final static int STATUS_EXPIRED = 11;

    public String sku;
    public String provider;
    public String purchaseToken;
    public String linkedPurchaseToken;
    public String orderId;
    public String storeUserId;
    public long purchaseTime;
    public long expirationTime;
    public boolean autoRenewing;
    public boolean isAcknowledged;
    public int status;

    /**
     * Leaves strings null, times zero, flags false and status 0, and 0 matches none of the STATUS
     * constants.
     */
    public UserLicense() { }

    /**
     * Overwrites every field of otherLicense, including with nulls and zeros, so afterwards
     * otherLicense.equals(this) is true. The strings are shared references, which is harmless
     * because String is immutable. A null argument throws NullPointerException on the first
     * assignment.
     */
    public void cloneInto(UserLicense otherLicense) {
        otherLicense.sku = this.sku;
        otherLicense.provider = this.provider;
        otherLicense.purchaseToken = this.purchaseToken;
        otherLicense.linkedPurchaseToken = this.linkedPurchaseToken;
        otherLicense.orderId = this.orderId;
        otherLicense.storeUserId = this.storeUserId;
        otherLicense.purchaseTime = this.purchaseTime;
        otherLicense.expirationTime = this.expirationTime;
        otherLicense.autoRenewing = this.autoRenewing;
        otherLicense.isAcknowledged = this.isAcknowledged;
        otherLicense.status = this.status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact runtime classes, so a subclass instance never equals a plain UserLicense,
        // even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        UserLicense that = (UserLicense) o;

        // For example, sku null against "" passes this check, while "a" against null reaches
        // TextUtils.equals and returns false.
        if (TextUtils.isEmpty(sku) && TextUtils.isEmpty(that.sku)) {
            // Null and empty are treated as equal
        } else if (!TextUtils.equals(sku, that.sku)) {
            return false;
        }

        if (TextUtils.isEmpty(provider) && TextUtils.isEmpty(that.provider)) {
            // Null and empty are treated as equal
        } else if (!TextUtils.equals(provider, that.provider)) {
            return false;
        }

        if (TextUtils.isEmpty(purchaseToken) && TextUtils.isEmpty(that.purchaseToken)) {
            // Null and empty are treated as equal
        } else if (!TextUtils.equals(purchaseToken, that.purchaseToken)) {
            return false;
        }

        if (TextUtils.isEmpty(linkedPurchaseToken) && TextUtils.isEmpty(that.linkedPurchaseToken)) {
            // Null and empty are treated as equal
        } else if (!TextUtils.equals(linkedPurchaseToken, that.linkedPurchaseToken)) {
            return false;
        }

        if (TextUtils.isEmpty(orderId) && TextUtils.isEmpty(that.orderId)) {
            // Null and empty are treated as equal
        } else if (!TextUtils.equals(orderId, that.orderId)) {
            return false;
        }

        if (TextUtils.isEmpty(storeUserId) && TextUtils.isEmpty(that.storeUserId)) {
            // Null and empty are treated as equal
        } else if (!TextUtils.equals(storeUserId, that.storeUserId)) {
            return false;
        }

        // Primitive fields need exact matches, with no tolerance on the two times.
        if (purchaseTime != that.purchaseTime) return false;
        if (expirationTime != that.expirationTime) return false;
        if (autoRenewing != that.autoRenewing) return false;
        if (isAcknowledged != that.isAcknowledged) return false;
        return status == that.status;
    }

}
