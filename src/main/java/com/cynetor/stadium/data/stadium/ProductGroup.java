package com.cynetor.stadium.data.stadium;

import java.util.ArrayList;

import com.cynetor.stadium.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A menu entry: its ProductInfo and the variants that can be ordered. Without a "variants" array
 * the entry itself is its single variant.
 */
public class ProductGroup {

    public static class List extends ArrayList<ProductGroup> {
        private static final long serialVersionUID = 1L;

        public List() {
        }

        /**
         * Null for a null array; entries that are not objects are skipped.
         */
        public static List fromJSON(JSONArray json) {
            if (json == null)
                return null;
            List list = new List();
            for (int i = 0; i < json.length(); i++) {
                JSONObject item = json.optJSONObject(i);
                if (item != null)
                    list.add(new ProductGroup(item));
            }
            return list;
        }
    }

    protected ProductInfo productInfo;
    protected Product.List productVariants = new Product.List();

    protected ProductGroup(JSONObject json) {
        productInfo = new ProductInfo(json);
        JSONArray variants = json.optJSONArray("variants");
        if (variants != null) {
            for (int i = 0; i < variants.length(); i++) {
                JSONObject variant = variants.optJSONObject(i);
                if (variant != null)
                    productVariants.add(variant(json, variant));
            }
        } else {
            productVariants.add(new Product(json, productInfo));
        }
    }

    /**
     * A variant has the entry's info with its own label as the variant group name, and the entry's
     * name: the variant rows show "Chili", the cart "Hot Dog / Chili".
     */
    private static Product variant(JSONObject group, JSONObject variant) {
        try {
            JSONObject info = new JSONObject(group.toString());
            info.put("variant_group_name", Utils.JSON.optString(variant, "name", null));
            JSONObject item = new JSONObject(variant.toString());
            item.remove("name");
            return new Product(item, new ProductInfo(info));
        } catch (JSONException e) {
            return new Product(variant, new ProductInfo(group));
        }
    }

    public ProductInfo getProductInfo() { return productInfo; }

    public Product.List getProductVariants() { return productVariants; }

    /**
     * True while any variant is available.
     */
    public boolean isInventoryStateAvailable() {
        for (Product variant : productVariants) {
            if (variant.isInventoryStateAvailable())
                return true;
        }
        return false;
    }
}
