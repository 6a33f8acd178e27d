/*
 * Names the content provider authority and builds seven content URIs from it, one for recipes and
 * one for each kind of recipe child row, which the app queries to copy recipes.
 */
package com.syvovia.brewassist2.providers;

import android.net.Uri;

/**
 * The contract of the free edition's recipe provider, which this app reads to copy recipes over.
 */
public final class Brew {
	/**
	 * Every URI below is built from this string, so a provider registered under any other
	 * authority answers none of them.
	 */
	public static final String AUTHORITY = "com.syvovia.brewassist.free.providers.Brew";

	public static final class Brews {
		public static final Uri RECIPES = Uri.parse("content://" + AUTHORITY + "/recipes");
		public static final Uri FERMENTABLES = Uri.parse("content://" + AUTHORITY + "/fermentables");
		public static final Uri HOPS = Uri.parse("content://" + AUTHORITY + "/hops");
		public static final Uri MISCS = Uri.parse("content://" + AUTHORITY + "/miscs");
		public static final Uri YEASTS = Uri.parse("content://" + AUTHORITY + "/yeasts");
		public static final Uri MASH_STEPS = Uri.parse("content://" + AUTHORITY + "/mash_steps");
		public static final Uri SPARGE_STEPS = Uri.parse("content://" + AUTHORITY + "/sparge_steps");
	}
}
