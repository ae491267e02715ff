/*
 * Tests the settings singletons that read the chosen device from the ImageJ preferences. The After
 * method clears both preference keys, purges the singletons with Utilities.purgeAll and unlocks
 * the Regulator. Each test therefore starts with fresh getInstance calls.
 */
package org.drasalio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ij.Prefs;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;

/**
 * The settings singletons that read the chosen device from the ImageJ preferences.
 */
public class DeviceSettingsTest {

	private static final String USE = "DrasaLio.useDevice[0:0]";
	private static final String NAME = "DrasaLio.deviceName[0:0]";

	@After
	public void forgetTheChoice() {
		// A null value drops the key, so later tests see no preference.
		Prefs.set(USE, (String) null);
		Prefs.set(NAME, (String) null);
		Utilities.purgeAll();
		Regulator.unlock();
	}

	@Test
	public void aStaleDeviceNameIsDroppedAndReadAgainOnceChecked() {
		// Current name of device 0:0, which the stored name must match.
		final String name = DeviceCheck.getDeviceNames(DeviceCheck.getAllDeviceIds())[0][0];
		Prefs.set(USE, true);
		// The mismatching stored name makes initialize throw an IOException that the constructor
		// swallows, so no device is set.
		Prefs.set(NAME, "a device no longer there");
		Skeletonize3DSettings.getInstance();
		MeanInterceptLengthSettings.getInstance();
		EllipsoidFactorSettings.getInstance();
		assertNull(Skeletonize3DSettings.getDevice());
		assertFalse(Regulator.isLocked());

		// Check GPUs stores the current name
		Prefs.set(NAME, name);
		Skeletonize3DSettings.getInstance();
		MeanInterceptLengthSettings.getInstance();
		EllipsoidFactorSettings.getInstance();
		assertEquals(name, Skeletonize3DSettings.getDeviceName());
		assertEquals(name, MeanInterceptLengthSettings.getDeviceNames()[0][0]);
		assertEquals(name, EllipsoidFactorSettings.getDeviceNames()[0][0]);
	}

	@Test
	public void withNoDeviceChosenTheRegulatorIsFreedAndShutdownClears() {
		try {
			// The call may throw here. Either way the lock must end up free.
			Skeletonize3DSettings.getInstance();
		}
		catch (final IllegalStateException e) {
			// the compliance check it turns to refuses while the Regulator is locked
		}
		assertFalse(Regulator.isLocked());

		EllipsoidFactorSettings.getInstance().shutdown();
		// After shutdown, getActiveInstance no longer returns the old instance.
		assertNull(EllipsoidFactorSettings.getActiveInstance());
	}

	@Test
	public void refusesAnEllipsoidIdImageLargerThanADeviceBuffer() {
		Prefs.set(USE, true);
		Prefs.set(NAME, DeviceCheck.getDeviceNames(DeviceCheck.getAllDeviceIds())[0][0]);
		EllipsoidFactorSettings.getInstance();
		final IOException e = assertThrows(IOException.class, () -> EllipsoidFactorSettings
			.calculateChannelCount(1024, 1024, 512, 1));
		assertTrue(e.getMessage(), e.getMessage().startsWith("Ellipsoid ID image size of 2147483648 B"));
	}
}
