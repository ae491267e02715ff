/*
 * Tests how GPU device tables are built, checked against stored device choices, sized for batches
 * and released. Before and after each test, stored choices are cleared and all four tables are
 * released, so each test starts with nothing built. Tests that need a working device store pocl
 * device 0:0 first, and then call getInstance to build from that choice.
 */
package org.drasalio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GpuDevicesTest {

	@Test
	public void sizesBatchesOnThePoclDeviceAndRefusesOverlongImages() throws Exception {
		TestSupport.choosePoclDevice();
		GpuDevices.getInstance();

		// The two asserts together allow only 1, 2, 4, 8, 16 or 32 for this 20 x 20 x 20 size and
		// 1000.
		final int batch = GpuDevices.computeBatchSize(20, 20, 20, 1000);
		assertTrue("batch " + batch, batch >= 1 && batch <= 32);
		assertEquals("batch " + batch, 0, 32 % batch);

		// Short.MAX_VALUE + 1 is 32768, one past the largest short, and must raise IOException.
		assertThrows(IOException.class, () -> GpuDevices.computeBatchSize(Short.MAX_VALUE + 1, 2, 2,
			1));
	}

	/** No stored device choice and no device tables, as at a fresh start */
	@Before
	@After
	public void forgetDevices() {
		// Removes the 0:0 name and use flags that choosePoclDevice or a test stored.
		Regulator.getPrefService().clear(DeviceCheckPlugin.class);
		// Releases only the tables that exist; peekInstance and getExistingInstance give null when
		// nothing is built, as the last test asserts.
		for (final Releasable table : new Releasable[] { GpuDevices.peekInstance(),
			DeviceRegistry.getExistingInstance(), GpuDeviceFinder.getExistingInstance(),
			GpuDeviceSelector.getExistingInstance() })
			if (table != null) table.release();
	}

	/** Device 0:0 was stored under another name, then it is stored under its own again */
	@Test
	public void reportsAStoredNameThatNoLongerMatchesAndBuildsAgainOnceItMatches() {
		// A name that no device has, marked in use, so every build sees a mismatch.
		Regulator.getPrefService().put(DeviceCheckPlugin.class, "deviceName[0:0]", "a former device");
		Regulator.getPrefService().put(DeviceCheckPlugin.class, "useDevice[0:0]", true);
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes each printed line reach the buffer at once.
		System.setOut(new PrintStream(printed, true));
		try {
			GpuDevices.getInstance();
			DeviceRegistry.getInstance();
			GpuDeviceFinder.getInstance();
			GpuDeviceSelector.getInstance();
		} finally {
			// Restored in finally so a throwing build can't leave System.out redirected for later
			// tests.
			System.setOut(out);
		}
		// The four builds together must print the warning exactly four times; the whole output is
		// the failure message.
		assertEquals(printed.toString(), 4, printed.toString().lines()
			.filter("Device list inconsistency detected. Check GPUs."::equals).count());

		// Now the stored name is the real one, and the three rebuilt tables must report it for
		// 0:0.
		TestSupport.choosePoclDevice();
		final String name = OpenClSupport.getDeviceName(OpenClDeviceChecker.getDevices()[0][0]);
		GpuDevices.getInstance();
		DeviceRegistry.getInstance();
		GpuDeviceFinder.getInstance();
		assertEquals(name, GpuDevices.getDeviceNames()[0][0]);
		assertEquals(name, DeviceRegistry.getDeviceNames()[0][0]);
		assertEquals(name, GpuDeviceFinder.getDeviceName());
	}

	@Test
	public void releasesTablesBuiltWithoutChosenDevices() {
		// The table is built with no device stored, and release must still clear the instance.
		GpuDevices.getInstance().release();
		DeviceRegistry.getInstance().release();
		assertNull(GpuDevices.peekInstance());
		assertNull(DeviceRegistry.getExistingInstance());
	}
}
