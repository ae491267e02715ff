package org.drasalio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.scijava.command.CommandModule;

public class LocalThicknessPluginTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void runsThroughTheLicenceToTheDeviceCodeAndFreesTheLock() throws Exception {
		TestSupport.choosePoclDevice();
		final TestSupport host = new TestSupport();
		final CommandModule module = host.run("LocalThicknessPlugin", TestSupport.binaryImage(folder.getRoot(), 255));
		assertFalse(module.isCanceled());
		// The kernels are encrypted and don't decrypt without a voucher
		assertTrue(host.log.toString(), host.logged("Couldn't run Local Thickness+"));
		assertFalse(Regulator.isLocked());
	}

	@Test
	public void refusesANonBinaryImage() throws Exception {
		final CommandModule module = new TestSupport().run("LocalThicknessPlugin",
			TestSupport.binaryImage(folder.getRoot(), 100));
		assertEquals("Need a binary image", module.getCancelReason());
	}
}
