package com.altetia.bean;

import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * Class Credit, one credit product of the purchase list
 *
 */
public class Credit implements Comparable<Credit> {
	private String id = "";
	private String title = "";
	private String amount = "";
	private String subtitle = "";
	private String purchaseType = "";

	/**
	 * amount is the price text, "$" followed by the price, e.g. "$4.5".
	 */
	public Credit(String id, String title, String amount, String purchaseType) {
		this.id = id;
		this.title = title;
		this.amount = amount;
		this.purchaseType = purchaseType;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getAmount() {
		return amount;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getPurchaseType() {
		return purchaseType;
	}

	/**
	 * Cheapest first, by the price after the "$" (written with the "###.##" format of the default
	 * locale).
	 */
	public int compareTo(Credit another) {
		return Double.compare(getPrice(), another.getPrice());
	}

	private double getPrice() {
		try {
			return new DecimalFormat("###.##").parse(amount.substring(1)).doubleValue();
		} catch (ParseException e) {
			return 0;
		}
	}
}
