package com.raltaria.animator.videocreator.features.Billing;

/**
 * Represents details about the item available for purchase.
 */
public final class SkuDetails {
    /**
     * The sku of this item
     */
    public String sku;
    /**
     * The type of purchase
     */
    public String type;
    /**
     * The current price for that item
     */
    public String price;
    /**
     * The title of that item
     */
    public String title;
    /**
     * A description about that item
     */
    public String description;

    @Override
    public final String toString() {

        // Every field is concatenated as it stands, so a missing value appears as the text "null"
        // instead of throwing.
        String title = "sku: " + this.sku + "\n";
        title += "type: " + this.type + "\n";
        title += "price: " + this.price + "\n";
        title += "title: " + this.title + "\n";
        title += "description: " + this.description + "\n";
        return title;
    }
}
