// Plain stand-in for com.android.billingclient.api.Purchase of the Play Billing library
// (com.android.billingclient:billing), which Maven Central does not serve. Only the members the
// app calls, with the library's names. The stand-in store returns none unless a test makes one.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    /** Purchase states. */
    public static final int UNSPECIFIED_STATE = 0;
    public static final int PURCHASED = 1;
    public static final int PENDING = 2;

    private final String originalJson;
    private final JSONObject json;
    private final String productType;

    /** originalJson as the store gives it (productIds/productId, purchaseState, purchaseToken, ...); productType "inapp" or "subs". */
    public Purchase(String originalJson, String productType) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
        this.productType = productType;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /** Stand-in only: the product type this purchase was made in. */
    public String getProductType() {
        return productType;
    }

    public List<String> getProducts() {
        ArrayList<String> products = new ArrayList<>();
        if (json.has("productIds")) {
            org.json.JSONArray ids = json.optJSONArray("productIds");
            if (ids != null) {
                for (int i = 0; i < ids.length(); i++) {
                    products.add(ids.optString(i));
                }
            }
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return Collections.unmodifiableList(products);
    }

    /** PURCHASED or PENDING (the JSON's purchaseState 4 means pending). */
    public int getPurchaseState() {
        return json.optInt("purchaseState", 1) != 4 ? PURCHASED : PENDING;
    }

    public String getPurchaseToken() {
        return json.optString("token", json.optString("purchaseToken"));
    }

    public String getOrderId() {
        String orderId = json.optString("orderId");
        return orderId.isEmpty() ? null : orderId;
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", true);
    }
}
