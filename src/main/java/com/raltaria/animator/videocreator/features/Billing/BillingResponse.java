package com.raltaria.animator.videocreator.features.Billing;

/**
 * Represents the response to be reported to the user.
 * <p/>
 * This class contains all the information required to explain the response, either with a success or an error message.
 */
public final class BillingResponse {
    /**
     * The status code of the response.
     */
    public int responseCode;
    /**
     * The message associated to the response.
     */
    public String message;

    /**
     * Creates a response from a status code. Unknown codes map to code 14.
     *
     * @param code the status code
     * @return BillingResponse object
     */
    public static BillingResponse fromCode(int code) {
        // Codes 0 and 9 both report "Success", and 14 has no case of its own, so it is reached
        // only through the default branch.
        switch (code) {
            case 0:
                return new BillingResponse(code, "Success");
            case 1:
                return new BillingResponse(code, "User pressed back or canceled a dialog");
            case 2:
                return new BillingResponse(code, "Network connection is down");
            case 3:
                return new BillingResponse(code, "Billing API version is not supported for the type requested");
            case 4:
                return new BillingResponse(code, "Requested product is not available for purchase");
            case 5:
                return new BillingResponse(code, "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest");
            case 6:
                return new BillingResponse(code, "Fatal error during the API action");
            case 7:
                return new BillingResponse(code, "Failure to purchase since item is already owned");
            case 8:
                return new BillingResponse(code, "Failure to consume since item is not owned");
            case 9:
                return new BillingResponse(code, "Success");
            case 10:
                return new BillingResponse(code, "Unknown error. Transaction failed.");
            case 11:
                return new BillingResponse(code, "Invalid sku");
            case 12:
                return new BillingResponse(code, "Item was already purchased");
            case 13:
                return new BillingResponse(code, "Item not supported");
            case 15:
                return new BillingResponse(code, "Google Play in-app billing v3 not supported");
            case 16:
                return new BillingResponse(code, "Could not verify purchase");

            // Any unlisted code, including 14, negative values and anything above 16, is reported
            // as 14 with a generic message, so the caller's original code is lost here.
            default:
                return new BillingResponse(14, "Unknown error");
        }
    }

    /**
     * Produce the object from a received message.
     * <p/>
     * This method is used to produce an object from an error message.
     *
     * @param message the received error message
     * @return BillingResponse object
     */
    public static BillingResponse fromMessage(String message) {
        // Code 14 is always used here because the message, usually an exception text, does not say
        // which billing status applies, and the message may be null.
        return new BillingResponse(14, message);
    }

    /**
     * The constructor is private, so fromCode and fromMessage are the only ways to create a
     * response.
     */
    private BillingResponse(int code, String str) {
        this.responseCode = code;
        this.message = str;
    }
}
