/*
 * Reads the fields that a menu item's variants share from its JSON object. Missing values default
 * to null, false, 0 or empty lists. Each object in "modifiers" becomes a Product whose ProductInfo
 * is parsed from that same object, so nested modifiers are read recursively.
 */
package com.cynetor.stadium.data.stadium;

import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the variants of a menu item share: texts, category, images, flags and the modifiers that
 * can be added to each unit (keyed by their menu item uuid, in menu order).
 */
public class ProductInfo {

    protected String name;
    protected String description;
    protected String category;
    protected String variantGroupName;
    protected boolean alcohol;
    protected String specialType;
    protected float defaultPrice;
    protected ArrayList<String> listImageUrls;
    protected ArrayList<String> detailImageUrls;
    /**
     * Keeps menu order for getProductModifiersList. A later modifier with the same uuid replaces
     * the earlier value but keeps the earlier position.
     */
    protected Map<String,Product> productModifiers = new LinkedHashMap<String,Product>();
    protected ArrayList<String> defaultModifiers;

    protected ProductInfo(JSONObject json) {
        name = Utils.JSON.optString(json, "name", null);
        description = Utils.JSON.optString(json, "description", null);
        category = Utils.JSON.optString(json, "category", null);
        variantGroupName = Utils.JSON.optString(json, "variant_group_name", null);
        alcohol = Utils.JSON.optBoolean(json, "is_alcohol", false);
        // Same wording as an order line's special type: "delivery_fee" is the service fee.
        specialType = Utils.JSON.optString(json, "item_special_type", null);
        defaultPrice = Utils.JSON.optFloat(json, "default_price", 0);
        listImageUrls = Utils.JSON.optStringList(json, "list_image_urls", new ArrayList<String>());
        detailImageUrls = Utils.JSON.optStringList(json, "detail_image_urls", new ArrayList<String>());
        // Empty when the item lists no default modifiers.
        defaultModifiers = Utils.JSON.optStringList(json, "default_modifiers", new ArrayList<String>());

        JSONArray modifiers = json.optJSONArray("modifiers");
        // A missing "modifiers" array gives zero iterations.
        int count = modifiers != null ? modifiers.length() : 0;
        for (int i = 0; i < count; i++) {
            JSONObject modifierJSON = modifiers.optJSONObject(i);
            if (modifierJSON != null) {
                Product modifier = new Product(modifierJSON, new ProductInfo(modifierJSON));
                // A modifier without a menu item uuid cannot be keyed, so it is dropped.
                if (modifier.getMenuItemUuid() != null)
                    productModifiers.put(modifier.getMenuItemUuid(), modifier);
            }
        }
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getCategoryString() { return category; }
    public String getVariantGroupName() { return variantGroupName; }
    public boolean isAlcohol() { return alcohol; }
    /**
     * True only for a special type of "delivery_fee", in any letter case.
     */
    public boolean isServiceFee() { return specialType != null && specialType.compareToIgnoreCase("delivery_fee") == 0; }
    public float getDefaultPrice() { return defaultPrice; }
    public ArrayList<String> getListImageUrls() { return listImageUrls; }
    public ArrayList<String> getDetailImageUrls() { return detailImageUrls; }

    /**
     * Menu item uuids of the modifiers every new unit starts with.
     */
    public Collection<String> getDefaultModifiers() { return defaultModifiers; }

    public Map<String,Product> getProductModifiers() { return productModifiers; }

    /**
     * Builds a new list on each call, in menu order, so changing the list leaves the map alone;
     * the Product objects are shared with the map.
     */
    public Product.List getProductModifiersList() {
        Product.List list = new Product.List();
        list.addAll(productModifiers.values());
        return list;
    }
}
