package billing;

/**
 * One purchase as the store reports it: the signed purchase data and its signature, which the pay
 * request hands to the charge server to check.
 */
public class Purchase {

    private final String purchaseData;
    private final String signature;

    public Purchase(String purchaseData, String signature) {
        this.purchaseData = purchaseData;
        this.signature = signature;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getSignature() {
        return signature;
    }
}
