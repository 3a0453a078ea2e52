/*
 * Checks that isExpired reads the valid time as epoch seconds: a time one minute past counts as
 * expired, and one a minute ahead does not.
 */
package com.obrobex.videoView;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdResValueTest {

	@Test
	public void isExpiredComparesValidTimeInSecondsWithNow() {
		AdResValue ad = new AdResValue();
		long now = System.currentTimeMillis() / 1000;
		ad.setValid_time(String.valueOf(now - 60));
		assertTrue(ad.isExpired());
		ad.setValid_time(String.valueOf(now + 60));
		assertFalse(ad.isExpired());
	}
}
