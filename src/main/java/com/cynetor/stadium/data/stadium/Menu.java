/*
 * Parses one stand menu from JSON into fields, resolving its service type and optional image specs
 * and loading its product groups, then offers lookups that scan those groups. Menu.List builds
 * menus from a JSON array or from an object's "stand_menus" array, skipping entries that are not
 * objects. List.getMenu picks a menu by the service type that load resolved.
 */
package com.cynetor.stadium.data.stadium;

import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Menu {
	
	protected String	serviceTypeName;
	protected int		m_ServiceType;
	protected boolean	usesQRCode;
	protected String	displayName;
	protected String	displayDescription;
	protected float		taxRate;
	protected String	m_MicroMenuId;
	protected String	m_StandMenuUuid;
	protected boolean	m_OrdersEnabled;
	protected boolean	m_AlcoholEnabled;
	protected int		m_AlcoholLimit;
	/**
	 * Holds a whole-dollar amount, since load reads it with optInt and widens it to float.
	 */
	protected float		m_MaxTotalPrice;
	protected int		m_WaitTime;
	protected boolean	showWaitWarn;
	protected boolean	m_ExpressWaitWarn;
	protected boolean	m_DeliveryWaitWarn;
	protected String	disabledMessage;
	protected String	waitWarnMessage;
	protected int		crowdedness;
	protected Configs.ConfigImageSpec	toutImageSpec;
	protected Configs.ConfigImageSpec	listBlockImageSpec;
	
	protected ProductGroup.List	m_Products;
	
	protected Menu() {
		super();
	}
	
	protected Menu(JSONObject json) {
		super();
		load(json);
	}
	
	/**
	 * Returns null for null input, so List.load can drop such entries instead of building an empty
	 * menu.
	 */
	protected static Menu fromJSON(JSONObject json) {
		
		return json != null ? new Menu(json) : null;
	}
	
	/**
	 * Needs non-null json, because the "tout", "list_block" and item lookups call it directly.
	 * Absent keys fall back to defaults: false, 0, null, or 40 minutes of wait time.
	 */
	protected void load(JSONObject json) {
		serviceTypeName = Utils.JSON.optString(json, "service_type", null);
		m_ServiceType = Stand.Type.fromString(serviceTypeName);
		usesQRCode = Utils.JSON.optBoolean(json, "uses_qr_code", false);
		// Without a known service_type, uses_qr_code decides: 1 (pickup) when true, 2 (delivery)
		// otherwise. List.getMenu matches against this value.
		if (m_ServiceType == Stand.Type.Unknown) m_ServiceType = usesQRCode ? 1 : 2;
		displayName = Utils.JSON.optString(json, "display_name", null);
		displayDescription = Utils.JSON.optString(json, "display_description", null);
		taxRate = Utils.JSON.optFloat(json, "tax_rate", 0f);
		m_MicroMenuId = Utils.JSON.optString(json, "micros_menu_id", null);
		m_StandMenuUuid = Utils.JSON.optString(json, "stand_menu_uuid", null);
		m_OrdersEnabled = Utils.JSON.optBoolean(json, "orders_enabled", false);
		m_AlcoholEnabled = Utils.JSON.optBoolean(json, "alcohol_enabled", false);
		m_AlcoholLimit = Utils.JSON.optInt(json, "alcohol_limit", 0);
		m_MaxTotalPrice = Utils.JSON.optInt(json, "max_order_amount_in_dollars", 0);
		m_WaitTime = Utils.JSON.optInt(json, "wait_time_in_minutes", 40);
		m_DeliveryWaitWarn = Utils.JSON.optBoolean(json, "show_delivery_wait_warning", false);
		m_ExpressWaitWarn = Utils.JSON.optBoolean(json,"show_express_pickup_wait_warning",false);
		showWaitWarn = Utils.JSON.optBoolean(json, "show_wait_warning", false);
		disabledMessage = Utils.JSON.optString(json, "disabled_message", null);
		waitWarnMessage = Utils.JSON.optString(json, "wait_warning_message", null);
		crowdedness = Stand.Crowdedness.fromString(Utils.JSON.optString(json,"crowdedness",null));
		// Each image spec is built only when its key holds an object. Otherwise the field keeps
		// its value, null on a new menu.
		JSONObject toutJSON = json.optJSONObject("tout");
		if (toutJSON != null) {
			toutImageSpec = new Configs.ConfigImageSpec(toutJSON);
		}
		JSONObject listJSON = json.optJSONObject("list_block");
		if (listJSON != null) {
			listBlockImageSpec = new Configs.ConfigImageSpec(listJSON);
		}
		// "menu_items" is read only when the "items" lookup yields null, so a present "items"
		// array wins even when it is empty.
		m_Products = ProductGroup.List.fromJSON(json.optJSONArray("items"));
		if (m_Products == null) {
			m_Products = ProductGroup.List.fromJSON(json.optJSONArray("menu_items"));
		}
	}
	
	public String getServiceTypeName() {
		return serviceTypeName;
	}
	
	public int getServiceType() {
		return m_ServiceType;
	}
	
	public boolean isUsesQRCode() {
		return usesQRCode;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public String getDisplayDescription() {
		return displayDescription;
	}
	
	public float getTaxRate() {
		return taxRate;
	}
	
	public String getMicroMenuId() {
		return m_MicroMenuId;
	}
	
	public String getStandMenuUuid() {
		return m_StandMenuUuid;
	}
	
	public boolean isOrdersEnabled() {
		return m_OrdersEnabled;
	}
	
	public boolean isAlcoholEnabled() {
		return m_AlcoholEnabled;
	}
	
	public int getAlcoholLimit() {
		return m_AlcoholLimit;
	}
	
	public float getMaxTotalPrice() {
		return m_MaxTotalPrice;
	}
	
	public int getWaitTime() {
		return m_WaitTime;
	}
	
	public boolean isShowWaitWarn() {
		return showWaitWarn;
	}
	
	public String getDisabledMessage() {
		return disabledMessage;
	}
	
	public String getWaitWarnMessage() {
		return waitWarnMessage;
	}

	public int getCrowdedness() {
		return crowdedness;
	}

	public boolean isDeliveryWaitWarn() {
		return m_DeliveryWaitWarn;
	}
	
	public boolean isExpressWaitWarn() {
		return m_ExpressWaitWarn;
	}

	public Configs.ConfigImageSpec getToutImageSpec() {
		return toutImageSpec;
	}

	public Configs.ConfigImageSpec getListBlockImageSpec() {
		return listBlockImageSpec;
	}

	public ProductGroup.List getProductGroups() {
		return m_Products;
	}
	
	/**
	 * Returns the first variant of the first group whose info is flagged as a service fee. Flagged
	 * groups with no variants are passed over, and null comes back when nothing matches or there
	 * are no groups.
	 */
	public Product getServiceFeeProduct() {
		if (m_Products != null) {
			for (ProductGroup product_group : m_Products) {
				ProductInfo info = product_group.getProductInfo();
				if (info.isServiceFee() && product_group.getProductVariants().size() > 0) {
					return product_group.getProductVariants().get(0);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Does a linear scan of every variant in every group and returns the first whose menu item
	 * uuid equals the given one. It returns null for a null uuid, for no groups, or for no match.
	 * Variants without a uuid are skipped.
	 */
	public Product getProduct(String uuid) {
		if (uuid != null && m_Products != null) {
			for (ProductGroup pg : m_Products) {
				for (Product p : pg.getProductVariants()) {
					String menuItem = p.getMenuItemUuid();
					if (menuItem != null) {
						if (menuItem.equals(uuid)) {
							return p;
						}
					}
				}
			}
		}
		return null;
	}
	
	public static class List extends ArrayList<Menu> {

		private static final long serialVersionUID = 1L;

		public List() {
			super();
		}
		
		protected List(JSONArray json) {
			super();
			load(json);
		}
		
		public static List fromJSON(JSONArray json) {
			
			return json != null ? new List(json) : null;
		}
		
		/**
		 * A missing or non-array "stand_menus" gives null, because optJSONArray yields null and
		 * the array overload passes it through.
		 */
		public static List fromJSON(JSONObject json) {
			
			return json != null ? fromJSON(json.optJSONArray("stand_menus")) : null;
		}
		
		/**
		 * Clearing first makes a reload replace the contents. optJSONObject yields null for a
		 * non-object element, and Menu.fromJSON then returns null, so the element is skipped. For
		 * example, [{...}, 5, {...}] gives two menus.
		 */
		protected void load(JSONArray json) {
			clear();
			int count = json != null ? json.length() : 0;
			for (int i = 0; i < count; ++i) {
				Menu menu = Menu.fromJSON(json.optJSONObject(i));
				if (menu != null) {
					add(menu);
				}
			}
		}
		
		/**
		 * Returns the first menu in list order whose resolved type matches, so later duplicates
		 * are never reached. It returns null when none match.
		 */
		public Menu getMenu(int service_type) {
			
			for (Menu menu : this) {
				if (menu.getServiceType() == service_type) {
					return menu;
				}
			}
			
			return null;
		}
	}
}
