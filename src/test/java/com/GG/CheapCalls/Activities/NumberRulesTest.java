/*
 * Checks PhoneUtil's number cleaning, length check and country table lookups against fixed inputs
 * and expected outputs. clean also passes the app context. The result for short local numbers
 * depends on the SipyUser value stored in the database, so the test writes it between two calls.
 */
package com.GG.CheapCalls.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.GG.IntCalls.Utils.DB;
import com.GG.IntCalls.Utils.PhoneUtil;

import org.junit.Test;

public class NumberRulesTest extends AppTestBase {

	String clean(String number, String prefix) {
		return PhoneUtil.cleanNumber(number, prefix, app);
	}

	/** Access codes, country-code strips and the per-country rules of cleanNumber. */
	@Test
	public void cleanNumberRules() {
		// Spaces and + are removed, and a leading country code equal to the prefix goes too; 00 is
		// an access code, and under prefix 1 so is 011, after which the other country code 44 is
		// kept.
		assertEquals("2079460000", clean("+44 20 7946 0000", "44"));
		assertEquals("2079460000", clean("00442079460000", "44"));
		assertEquals("442079460000", clean("011442079460000", "1"));
		// The 10-digit number keeps its leading 44 while the 12-digit one loses it, so the strip
		// depends on length.
		assertEquals("4420794600", clean("4420794600", "44"));
		assertEquals("2079460000", clean("442079460000", "44"));
		assertEquals("12345678", clean("4512345678", "45"));
		// Leading trunk digits: 020 under 44 loses its 0, 06 under 39 keeps it, 8 under 7 is
		// dropped like +7, and 044 under 52 becomes 1.
		assertEquals("2079460000", clean("020 7946 0000", "44"));
		assertEquals("0612345678", clean("06 1234 5678", "39"));
		assertEquals("4951234567", clean("+7 495 123 45 67", "7"));
		assertEquals("4951234567", clean("8 495 123 45 67", "7"));
		assertEquals("15512345678", clean("044 55 1234 5678", "52"));
		// no stored user yet (registration): no area code to add
		assertEquals("12345678", clean("12345678", "52"));
		// With SipyUser 525512345678 under prefix 52, 12345678 becomes 5512345678, the 55 coming
		// from the stored number.
		new DB(app).putString("SipyUser", "525512345678");
		assertEquals("5512345678", clean("12345678", "52"));
	}

	/** Length limits (Austria, Italy, Andorra, others 10-13) and the country table's first-match lookups. */
	@Test
	public void lengthsAndCountryLookups() {
		// Lengths count the country code: 43 accepts 6 digits but not 5, 39 accepts 14, 376
		// refuses 13, and the others need 10 to 13.
		assertTrue(PhoneUtil.isLegalLength("431234"));
		assertFalse(PhoneUtil.isLegalLength("43123"));
		assertTrue(PhoneUtil.isLegalLength("39061234567890"));
		assertFalse(PhoneUtil.isLegalLength("3761234567890"));
		assertFalse(PhoneUtil.isLegalLength("123456789"));
		assertTrue(PhoneUtil.isLegalLength("1234567890123"));
		assertFalse(PhoneUtil.isLegalLength("12345678901234"));

		PhoneUtil table = app._phoneUtil;
		assertEquals(404, table.getCountryByName("India").getMcc());
		assertNull(table.getCountryByName("Atlantis"));
		assertEquals("United States", table.getCountryByMCC(310).getCountryName());
		// Lookups return the first matching entry in table order, and an unknown name or prefix
		// gives null.
		assertEquals("Falkland Islands", table.getCountryByMCC(999).getCountryName());
		assertEquals("United Kingdom", table.getCountryByPrefix("44").getCountryName());
		assertEquals("Canada", table.getCountryByPrefix("1").getCountryName());
		assertNull(table.getCountryByPrefix("999"));
	}
}
