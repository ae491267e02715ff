package org.drasalio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class GpuDevicesTest {

	@Test
	public void sizesBatchesOnThePoclDeviceAndRefusesOverlongImages() throws Exception {
		TestSupport.choosePoclDevice();
		GpuDevices.getInstance();

		final int batch = GpuDevices.computeBatchSize(20, 20, 20, 1000);
		assertTrue("batch " + batch, batch >= 1 && batch <= 32);
		assertEquals("batch " + batch, 0, 32 % batch);

		assertThrows(IOException.class, () -> GpuDevices.computeBatchSize(Short.MAX_VALUE + 1, 2, 2,
			1));
	}
}
