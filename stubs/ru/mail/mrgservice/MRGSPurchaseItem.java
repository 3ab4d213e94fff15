package ru.mail.mrgservice;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the MRGS SDK's purchase item: sku, price string, the store's dictionary
 * (price_currency_code, price_amount_micros) and, once bought, its transaction id.
 */
public class MRGSPurchaseItem {
    public String sku;
    public String price;
    public String transactionId;
    public MRGSMap dictionary = new MRGSMap();

    MRGSPurchaseItem(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<Object, Object> entry : dictionary.entrySet()) {
                json.put(entry.getKey().toString(), entry.getValue());
            }
            json.put("sku", sku);
            json.put("price", price);
            json.putOpt("transactionId", transactionId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static MRGSPurchaseItem fromJSON(JSONObject json) {
        MRGSPurchaseItem item = new MRGSPurchaseItem(json.optString("sku"), json.optString("price"));
        String transactionId = json.optString("transactionId");
        item.transactionId = transactionId.isEmpty() ? null : transactionId;
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("sku") && !key.equals("price") && !key.equals("transactionId")) {
                item.dictionary.put(key, json.opt(key));
            }
        }
        return item;
    }
}
