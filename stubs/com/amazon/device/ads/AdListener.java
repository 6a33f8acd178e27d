package com.amazon.device.ads;

/**
 * Stand-in for the Amazon ad SDK's listener (ad services are not rebuilt here): nothing calls it.
 */
public interface AdListener {
	void onAdCollapsed(AdLayout layout);

	void onAdExpanded(AdLayout layout);

	void onAdFailedToLoad(AdLayout layout, AdError error);

	void onAdLoaded(AdLayout layout, AdProperties properties);
}
