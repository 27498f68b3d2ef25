/*
 * Holds a product's SKU, title, price, description and purchase count; nothing in this class
 * assigns them, and they are read through getters.
 */
package com.landeza.stmdfublue;

public class CProductItem {
    protected String mSku;
    protected String mTitle;
    protected int mPurchaseCount;
    protected String mPrice;
    protected String mDescription;

    public String getTitle() {
        return mTitle;
    }
    public String getSku() { return mSku; }
    public int getPurchaseCount() { return mPurchaseCount; }
    public String getPrice() { return mPrice; }
    public String getDescription() { return mDescription; }
}
