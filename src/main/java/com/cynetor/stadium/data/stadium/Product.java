package com.cynetor.stadium.data.stadium;

import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One orderable menu item (a variant of a ProductGroup, or a modifier): its menu item uuid and
 * price, with the ProductInfo it shares with the other variants.
 */
public class Product {

    /**
     * Product type as int constants with their wire text. toString gives null for an
     * unrecognised value; fromString maps any unrecognised text, null included, to Unknown.
     */
    public static class Type {
        public static final int Unknown = 0;
        public static final int Food = 1;
        public static final int Merchandise = 2;

        public static String toString(int productType) {
            String ret = null;
            switch (productType) {
                case Unknown:     ret = "Unknown"; break;
                case Food:        ret = "Food"; break;
                case Merchandise: ret = "Merchandise"; break;
            }
            return ret;
        }

        public static int fromString(String productType) {
            int ret = Unknown;
            if (productType != null) {
                if (productType.compareToIgnoreCase("Food") == 0) ret = Food;
                else if (productType.compareToIgnoreCase("Merchandise") == 0) ret = Merchandise;
            }
            return ret;
        }
    }

    public static class List extends ArrayList<Product> {
        private static final long serialVersionUID = 1L;

        public List() {
        }
    }

    protected String menuItemUuid;
    protected String name;
    protected float price;
    protected String inventoryState;
    protected ProductInfo productInfo;

    protected Product(JSONObject json, ProductInfo info) {
        menuItemUuid = Utils.JSON.optString(json, "menu_item_uuid", null);
        name = Utils.JSON.optString(json, "name", null);
        price = Utils.JSON.optFloat(json, "price", 0);
        inventoryState = Utils.JSON.optString(json, "inventory_state", null);
        productInfo = info;
    }

    public String getMenuItemUuid() { return menuItemUuid; }

    public float getPrice() { return price; }

    /**
     * The variant's own name, else the item's name.
     */
    public String getName() { return name != null ? name : productInfo.getName(); }

    public ProductInfo getProductInfo() { return productInfo; }

    /**
     * Available unless the menu marks it otherwise ("inventory_state" other than "available").
     */
    public boolean isInventoryStateAvailable() {
        return inventoryState == null || inventoryState.compareToIgnoreCase("available") == 0;
    }
}
