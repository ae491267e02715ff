package org.drasalio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.scijava.command.CommandModule;

public class MeanInterceptLengthPluginTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void runsThroughTheLicenceToTheDeviceCodeAndFreesTheLock() throws Exception {
		TestSupport.choosePoclDevice();
		final TestSupport host = new TestSupport();
		final CommandModule module = host.run("MeanInterceptLengthPlugin", TestSupport.binaryImage(
			folder.getRoot(), 255), "minIterations=0");
		assertFalse(module.isCanceled());
		// The kernels are encrypted and don't decrypt without a voucher, so the calculator can't start
		assertTrue(host.log.toString(), host.log.contains(
			"Couldn't run Anisotropy+. Run Check GPUs, restart ImageJ, and try again."));
		assertFalse(Regulator.isLocked());
	}

	@Test
	public void refusesANonBinaryImage() throws Exception {
		final CommandModule module = new TestSupport().run("MeanInterceptLengthPlugin",
			TestSupport.binaryImage(folder.getRoot(), 100), "minIterations=0");
		assertEquals("Need a binary image", module.getCancelReason());
	}

	@Test
	public void aFailedStartIsReleasedAndBuiltAgain() throws Exception {
		TestSupport.choosePoclDevice();
		new TestSupport().run("MeanInterceptLengthPlugin", TestSupport.binaryImage(folder.getRoot(), 255),
			"minIterations=0");
		final GpuAnisotropyCalculator failed = GpuAnisotropyCalculator.currentInstance();
		assertNotSame(failed, GpuAnisotropyCalculator.getInstance());
		GpuAnisotropyCalculator.currentInstance().release();
		assertNull(GpuAnisotropyCalculator.currentInstance());
	}
}
