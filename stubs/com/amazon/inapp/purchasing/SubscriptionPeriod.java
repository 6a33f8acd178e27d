package com.amazon.inapp.purchasing;

import java.util.Date;

/**
 * Stand-in for the Amazon in-app purchasing SDK's SubscriptionPeriod (billing is not rebuilt here): no store fills it, so
 * every value reads as empty.
 */
public class SubscriptionPeriod {
	private Date startDate;

	public Date getStartDate() {
		return startDate;
	}
}
