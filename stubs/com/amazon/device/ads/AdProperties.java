package com.amazon.device.ads;

/**
 * Stand-in for the Amazon ad SDK's AdProperties (ad services are not rebuilt here).
 */
public class AdProperties {
}
