package com.syvovia.billing;

/**
 * Stand-in for the in-app billing helper's result (billing is not rebuilt here): a response code,
 * 0 meaning success, and its message.
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isFailure() {
		return response != 0;
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
