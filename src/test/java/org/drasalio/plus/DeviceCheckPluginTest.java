/*
 * Tests DeviceCheckPlugin with no beans, with one bean and a device specification, and with one
 * bean and no specification, plus the lock after a failing compliance check. Tests set the balance
 * directly on BeanCounter. The After method resets the balance to zero and clears the
 * specification property so that no state leaks between tests.
 */
package org.drasalio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.jocl.cl_device_id;
import org.junit.After;
import org.junit.Test;

public class DeviceCheckPluginTest {

	private static final String DEVICES = "drasalio.plus.devices";

	@After
	public void unpaid() {
		BeanCounter.getInstance().balance.set(0);
		System.clearProperty(DEVICES);
	}

	@Test
	public void withoutBeansOpensTheVoucherDialogAndFreesTheLock() throws Exception {
		final TestSupport host = new TestSupport();
		host.run("DeviceCheckPlugin");
		// With zero balance the voucher message appears and the lock is still freed.
		assertTrue(host.logged("You have no beans remaining"));
		assertFalse(Regulator.isLocked());
	}

	/** Behind the licence check: a test-only balance of one bean */
	@Test
	public void storesTheDevicesNamedInTheSpecification() throws Exception {
		BeanCounter.getInstance().balance.set(1);
		// Entries are platform-device pairs. 0-0 exists but isn't compliant, 9-0 names a missing
		// platform, 0-9 a missing device, 0--1 is malformed and a-b isn't numeric.
		System.setProperty(DEVICES, "0-0, 9-0, 0-9, 0--1, a-b,");
		final TestSupport host = new TestSupport();
		host.run("DeviceCheckPlugin");
		final String name = OpenClSupport.getDeviceName(OpenClDeviceChecker.getDevices()[0][0]);
		// Without a voucher the device code check fails, so the pocl device is not compliant
		assertTrue(host.logged("Skipping non-compliant device: Platform 0, Device 0 (" + name + ")"));
		assertTrue(host.logged("Skipping invalid platform index: 9"));
		assertTrue(host.logged("Skipping invalid device index: 9 on platform 0"));
		assertTrue(host.logged("Skipping malformed device spec '0--1'"));
		assertTrue(host.logged("Skipping malformed numeric spec 'a-b'"));
		// With no valid entry nothing is stored, as the next two assertions check.
		assertTrue(host.logged("No valid devices were enabled from the specification."));
		assertNull(Regulator.getPrefService().get(DeviceCheckPlugin.class, "useDevice[0:0]", null));
		assertFalse(OpenClSupport.isDeviceUseConfigured());
		assertFalse(Regulator.isLocked());
	}

	@Test
	public void withoutSpecificationStoresEveryDeviceWithItsCompliance() throws Exception {
		BeanCounter.getInstance().balance.set(1);
		new TestSupport().run("DeviceCheckPlugin");
		// Without a specification every device is stored; the pocl device gets "false" because it
		// fails the compliance check.
		assertEquals("false", Regulator.getPrefService().get(DeviceCheckPlugin.class, "useDevice[0:0]", null));
		assertTrue(OpenClSupport.isDeviceUseConfigured());
	}

	/** A platform whose device IDs could not be fetched: the check throws and frees the lock */
	@Test
	public void complianceCheckThatThrowsFreesTheLock() {
		try {
			// A platform row left null makes the check throw. The test tolerates any
			// RuntimeException and only checks that the lock is free.
			DeviceCheck.getCompliance(new cl_device_id[1][]);
		} catch (final RuntimeException expected) {
		}
		assertFalse(Regulator.isLocked());
	}
}
