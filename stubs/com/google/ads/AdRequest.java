package com.google.ads;

import java.util.Set;

/**
 * Stand-in for the AdMob SDK's ad request: it only keeps the keywords it is given.
 */
public class AdRequest {
	private Set<String> keywords;

	public void setKeywords(Set<String> keywords) {
		this.keywords = keywords;
	}
}
