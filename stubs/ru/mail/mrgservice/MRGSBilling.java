package ru.mail.mrgservice;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stubdata.StubData;

/**
 * Stand-in for the MRGS SDK's billing. The store's name ("billing") and catalogue ("products":
 * sku, price, currency, micros) come from the stand-in data file (section "mrgs"). Nothing is ever
 * paid: buyItem answers purchaseFail. Only test code may set paidForTests; then a bought item
 * stays owned until closePayment, and restoreTransaction reports the owned ones again.
 */
public class MRGSBilling {
    /** Set by tests only: no code of the app or the stand-ins sets it. */
    public static boolean paidForTests;

    private MRGSBillingDelegate delegate;
    private final List<MRGSPurchaseItem> owned = new ArrayList<>();
    private int orders;

    MRGSBilling() {
    }

    public static MRGSBilling instance() {
        return MRGService.instance().billing;
    }

    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = delegate;
    }

    public static String getBillingName() {
        return StubData.section("mrgs").optString("billing", "google");
    }

    /** Billing works when the store app of this build's store is installed. */
    public static boolean isBillingAvailable(Context context) {
        String name = getBillingName();
        String store = name.equals("samsung") ? MRGSSamsungBilling.IAP_PACKAGE
                : name.equals("amazon") ? "com.amazon.venezia" : "com.android.vending";
        return isInstalled(context, store);
    }

    static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void getProductsInfo(final ArrayList<String> skus) {
        MRGService.post(new Runnable() {
            public void run() {
                ArrayList<MRGSPurchaseItem> items = new ArrayList<>();
                for (String sku : skus) {
                    MRGSPurchaseItem item = catalogueItem(sku);
                    if (item != null) {
                        items.add(item);
                    }
                }
                if (delegate != null) {
                    delegate.loadProductsDidFinished(MRGSBilling.this, items);
                }
            }
        });
    }

    public void buyItem(final String sku) {
        MRGService.post(new Runnable() {
            public void run() {
                MRGSPurchaseItem item = catalogueItem(sku);
                if (delegate == null) {
                    return;
                }
                if (item == null) {
                    delegate.purchaseFail(MRGSBilling.this, new MRGSPurchaseItem(sku, ""), "unknown product " + sku);
                } else if (getBillingName().equals("samsung")
                        && !isInstalled(MRGService.instance().context, MRGSSamsungBilling.IAP_PACKAGE)) {
                    MRGSSamsungBilling.instance().iapMissing();
                    delegate.purchaseFail(MRGSBilling.this, item, "Samsung IAP package not installed");
                } else if (!paidForTests) {
                    delegate.purchaseFail(MRGSBilling.this, item, "payment for " + sku + " not made");
                } else {
                    // The order id is made up here from the sku and a count of purchases in this
                    // object, so the first "gems" bought gives "gems.1". It is not an id issued by
                    // a store.
                    item.transactionId = sku + "." + (++orders);
                    owned.add(item);
                    delegate.purchaseComplete(MRGSBilling.this, item, item.transactionId);
                }
            }
        });
    }

    /** The game has delivered the item: it is no longer owned and not restored again. */
    public void closePayment(MRGSPurchaseItem item) {
        for (int i = 0; i < owned.size(); i++) {
            MRGSPurchaseItem own = owned.get(i);
            if (own.sku.equals(item.sku) && own.transactionId.equals(item.transactionId)) {
                owned.remove(i);
                return;
            }
        }
    }

    public void restoreTransaction() {
        MRGService.post(new Runnable() {
            public void run() {
                // Owned items live only in this object's list, so a restore after the app restarts
                // reports nothing. Google Play, by contrast, keeps an unconsumed purchase and
                // returns it on a later query.
                for (MRGSPurchaseItem item : new ArrayList<>(owned)) {
                    if (delegate != null) {
                        delegate.purchaseComplete(MRGSBilling.this, item, item.transactionId);
                    }
                }
            }
        });
    }

    private static MRGSPurchaseItem catalogueItem(String sku) {
        JSONArray products = StubData.section("mrgs").optJSONArray("products");
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product.optString("sku").equals(sku)) {
                MRGSPurchaseItem item = new MRGSPurchaseItem(sku, product.optString("price"));
                if (product.has("currency")) {
                    item.dictionary.put("price_currency_code", product.optString("currency"));
                }
                if (product.has("micros")) {
                    item.dictionary.put("price_amount_micros", product.optLong("micros"));
                }
                return item;
            }
        }
        return null;
    }
}
