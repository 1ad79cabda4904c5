/*
 * Maps each purchase state to a string code from "0" to "4" and back.
 */
package com.raltaria.animator.videocreator.product;

public enum ProductPurchaseState {
    NOT_PURCHASED("0"),
    PURCHASED_DOWNLOAD("1"),
    PURCHASED_UPDATE("2"),
    PURCHASED_DOWNLOADING("3"),
    PURCHASED_READY("4");
    public String code;

    @SuppressWarnings("rawtypes")
    public static ProductPurchaseState fromCode(String code) {
        Enum states[] = values();
        int len = states.length;
        int i = 0;
        do {
            if (i >= len)
                throw new IllegalArgumentException((new StringBuilder("Invalid product state ")).append(code).append("!").toString());
            ProductPurchaseState productState = (ProductPurchaseState) states[i];
            if (productState.code.equals(code))
                return productState;
            i++;
        } while (true);
    }

    private ProductPurchaseState(String code) {
        this.code = code;
    }

}
