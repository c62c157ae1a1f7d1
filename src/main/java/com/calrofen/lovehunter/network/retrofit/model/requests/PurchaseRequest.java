/*
 * Request body that Gson serialises into the productId, purchaseToken and signature keys for the
 * server's purchase check. All three fields are set once in the constructor and have no getters.
 */
package com.calrofen.lovehunter.network.retrofit.model.requests;

import com.google.gson.annotations.SerializedName;

/**
 * A store purchase for the server to check.
 */
public class PurchaseRequest {

    @SerializedName("productId")
    private String productId;

    @SerializedName("purchaseToken")
    private String purchaseToken;

    @SerializedName("signature")
    private String signature;

    /**
     * By default Gson leaves out null fields, so a null signature drops its key from the body.
     */
    public PurchaseRequest(String productId, String purchaseToken, String signature) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.signature = signature;
    }
}
