package com.amazon.device.ads;

/**
 * Stand-in for the Amazon ad SDK's AdError (ad services are not rebuilt here).
 */
public class AdError {
}
