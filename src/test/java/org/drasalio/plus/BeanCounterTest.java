/*
 * Tests the licence counter, which refuses tokens and transfers and keeps a zero balance, and the
 * Regulator lock, which admits one holder at a time.
 */
package org.drasalio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class BeanCounterTest {

	@Test
	public void theLicenceServerRefusesEveryRequestAndTheBalanceStaysZero() {
		final BeanCounter beanCounter = BeanCounter.getInstance();
		assertFalse(beanCounter.validate(""));
		assertFalse(beanCounter.validate("dm91Y2hlcg=="));
		try {
			beanCounter.transfer();
			fail("transfer should be refused");
		} catch (final IllegalArgumentException expected) {
			assertEquals("Token could not be transferred", expected.getMessage());
		}
		assertEquals(0, beanCounter.getBalance());
		// A zero balance can cover a cost of 0 but not 1.
		assertTrue(BeanCounter.canRedeem(0));
		assertFalse(BeanCounter.canRedeem(1));
	}

	@Test
	public void theLockIsHeldByOneCommandAtATime() throws Exception {
		assertTrue(Regulator.tryLock());
		try {
			// A second tryLock fails while this test holds the lock.
			assertFalse(Regulator.tryLock());
			final TestSupport host = new TestSupport();
			// A command started while the lock is held logs a refusal and leaves the lock with
			// this test.
			host.run("DeviceCheckPlugin");
			assertTrue(host.logged("A DrasaLio+ plugin is already running."));
			assertTrue(Regulator.isLocked());
		} finally {
			// Released in finally so that a failed assertion doesn't block later tests.
			Regulator.unlock();
		}
		assertTrue(Regulator.tryLock());
		Regulator.unlock();
	}
}
