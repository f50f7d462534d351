/* Stand-in for the Google Play in-app billing helper (play_billing_util), written from the calls BuyPopupActivity makes; no Play service, and purchases are unpaid unless a test marks one paid. */
package com.lanbedex.play_billing_util;

import java.util.ArrayList;
import java.util.List;

/** The purchases the Play account owns: none, in the stand-in. */
public class Inventory {
	Inventory() {
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<>();
	}
}
