/*
 * An item record with no setters, filled only by createFromJson; string fields default to empty
 * and the price to 0.
 */
package com.ralnevan.android.bank;

import org.json.JSONObject;

/**
 * An item of the bank inventory.
 */
public class ItemData {
	private String id = "";
	private int price;
	private String name = "";
	private String imageUrl = "";
	private String description = "";

	/** Missing keys give "" and 0. */
	public static ItemData createFromJson(JSONObject json) {
		ItemData item = new ItemData();
		item.id = json.optString("id");
		// optInt also accepts a numeric string and truncates a fraction: a price of 9.9 becomes 9.
		item.price = json.optInt("price");
		item.name = json.optString("name");
		item.imageUrl = json.optString("imageUrl");
		item.description = json.optString("description");
		return item;
	}

	public String getId() {
		return id;
	}

	/** Unit price in coins. */
	public int getPrice() {
		return price;
	}

	public String getName() {
		return name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		// Leaves out the image URL and the description.
		return "ItemData{id=" + id + ", price=" + price + ", name=" + name + "}";
	}
}
