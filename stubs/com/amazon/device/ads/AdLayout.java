package com.amazon.device.ads;

/**
 * Stand-in for the Amazon ad SDK's AdLayout (ad services are not rebuilt here).
 */
public class AdLayout {
}
