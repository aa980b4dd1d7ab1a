/*
 * Holds one product's data for map display: the constructor converts its degree coordinates into a
 * GeoPoint while also keeping them as text, and getProductData packs every stored string into a
 * keyed map.
 */
package com.cyviria.CyviRia;

import com.google.android.maps.GeoPoint;

import java.util.HashMap;
import java.util.Map;

public class MapLocation {

	private GeoPoint point;
	private String prodName;
	private String prodImage;
	private String prodThumb;

	private String prodId;
	private String prodPrice;
	private String prodComment;
	private String prodKeyword;
	private String prodDate;
	private String prodLati;
	private String prodLongi;
	private String prodEmail;

	public MapLocation(String name, double lati, double longi, String productId,
			String keyword, String price, String comment, String date,
			String image,String thumb,String email) {
		prodName = name;
		// GeoPoint takes integer microdegrees, so degrees are scaled by a million and truncated;
		// for example 12.3456789 becomes 12345678.
		point = new GeoPoint((int) (lati * 1E6), (int) (longi * 1E6));

		prodLati = Double.toString(lati);
		prodLongi = Double.toString(longi);

		prodId = productId;
		prodKeyword = keyword;
		prodPrice = price;
		prodComment = comment;
		prodDate = date;
		prodImage = image;
		prodThumb = thumb;
		prodEmail = email;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getName() {
		return prodName;
	}

	public String getPrice() {
		return prodPrice;
	}

	/**
	 * Builds a new map on each call with fixed upper-case keys; callers must look values up by
	 * these exact strings.
	 */
	public Map<String, String> getProductData() {

		Map<String, String> item = new HashMap<String, String>();
		item.put("PRODUCT_ID", prodId);
		item.put("PRODUCT_NAME", prodName);
		item.put("KEYWORDS", prodKeyword);
		item.put("PRICE", prodPrice);
		item.put("COMMENTS", prodComment);
		item.put("DATE", prodDate);
		item.put("IMAGE", prodImage);
		item.put("THUMB", prodThumb);
		item.put("LATITUDE", prodLati);
		item.put("LONGITUDE", prodLongi);
		item.put("EMAIL", prodEmail);

		return item;
	}
}
