/*
 * Parses a parking lot price from JSON. The amount, code and type come from a nested "price"
 * object, and the lot name, lot UUID, lot type and section come from the top level. List builds
 * these from a "lots" array and skips entries that aren't objects.
 */
package com.cynetor.stadium.data;

import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkingLotPrice
{
	protected String m_PriceCode;
	protected String m_PriceType;
	protected float m_Price;
	
	protected String m_Name;
	protected String m_LotUUID;
	protected int m_ParkingLotType;
	protected String m_ParkingLotSection;

	
	protected ParkingLotPrice() {}
	
	protected ParkingLotPrice(JSONObject data)
	{
		load(data);
	}
	
	protected static ParkingLotPrice fromJSON(JSONObject data)
	{
		return data != null ? new ParkingLotPrice(data) : null;
	}
	
	protected void load(JSONObject data)
	{
		JSONObject price = data.optJSONObject("price");
		m_PriceCode = Utils.JSON.optString(price, "price_code", null);
		m_PriceType = Utils.JSON.optString(price, "price_type", null);
		m_Price = Utils.JSON.optFloat(price, "price", 0);
		
		m_Name = Utils.JSON.optString(data, "name", null);
		m_LotUUID = Utils.JSON.optString(data, "lot_uuid", null);
		
		// The name is split on single spaces. The first word gives the lot type, and the section
		// is the third word when there are three or more, else the second. "A Lot 5" gives section
		// "5" from the third word, "A 5" gives "5" from the second, and a one-word name leaves
		// type 0 and section null.
		if (null != m_Name) {
			String[] components = m_Name.split(" ");
			if (1 < components.length) {
				m_ParkingLotType = Tickets.Ticket.ParkingLotType.fromString(components[0]);
				if (components.length > 2) {
					m_ParkingLotSection = components[2];
				} else {
					m_ParkingLotSection = components[1];
				}
			}
		}
		
	}
	
	/**
	 * Equality and hash use only the lot UUID and price code, so two prices differing just in
	 * amount or name count as equal. The getClass check keeps a subclass instance from ever
	 * matching this class.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((m_LotUUID == null) ? 0 : m_LotUUID.hashCode());
		result = prime * result
				+ ((m_PriceCode == null) ? 0 : m_PriceCode.hashCode());
				return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ParkingLotPrice other = (ParkingLotPrice) obj;
		if (m_LotUUID == null) {
			if (other.m_LotUUID != null)
				return false;
		} else if (!m_LotUUID.equals(other.m_LotUUID))
			return false;
		if (m_PriceCode == null) {
			if (other.m_PriceCode != null)
				return false;
		} else if (!m_PriceCode.equals(other.m_PriceCode))
			return false;
		return true;
	}

	public String getPriceCode() {
		return m_PriceCode;
	}

	public String getPriceType() {
		return m_PriceType;
	}

	public float getPrice() {
		return m_Price;
	}

	public String getName() {
		return m_Name;
	}

	public String getLotUUID() {
		return m_LotUUID;
	}

	public int getParkingLotType() {
		return m_ParkingLotType;
	}

	public String getParkingLotSection() {
		return m_ParkingLotSection;
	}

	public static class List extends ArrayList<ParkingLotPrice>
	{
		private static final long serialVersionUID = 1L;
		
		protected List() {}
		
		protected List(JSONArray list)
		{
			load(list);
		}
		
		public static List fromJSON(JSONArray list)
		{
			return list != null ? new List(list) : null;
		}
		
		public static List fromJSON(JSONObject data)
		{
			return data != null ? fromJSON(data.optJSONArray("lots")) : null;
		}
		
		protected void load(JSONArray list)
		{
			// Clears first, so load replaces the contents rather than appending.
			clear();
			for (int index = 0, count = list != null ? list.length() : 0; index < count; index++)
			{
				ParkingLotPrice menu = ParkingLotPrice.fromJSON(list.optJSONObject(index));
				if (menu != null)
					add(menu);
			}
		}
		
	}


}
