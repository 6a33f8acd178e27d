package com.syvovia.billing;

/**
 * Stand-in for the in-app billing helper's inventory (billing is not rebuilt here): it owns
 * nothing.
 */
public class Inventory {
	public Purchase getPurchase(String sku) {
		return null;
	}
}
