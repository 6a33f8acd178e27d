package com.syvovia.billing;

/**
 * Stand-in for the in-app billing helper's purchase (billing is not rebuilt here); no purchase is
 * ever made, so it is never filled.
 */
public class Purchase {
	private String sku;

	public String getSku() {
		return sku;
	}
}
