package ru.mail.mrgservice;

import java.util.ArrayList;

/** Stand-in for the MRGS SDK's billing delegate. */
public interface MRGSBillingDelegate {
    void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> items);

    void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String orderId);

    void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String error);
}
