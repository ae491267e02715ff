package org.drasalio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.scijava.command.CommandModule;

public class MeanInterceptLengthPluginTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void runsThroughTheLicenceAndSeedsToTheDeviceCodeAndFreesTheLock() throws Exception {
		TestSupport.choosePoclDevice();
		final TestSupport host = new TestSupport();
		final CommandModule module = host.run("MeanInterceptLengthPlugin", TestSupport.binaryImage(
			folder.getRoot(), 255), "minIterations=0");
		assertFalse(module.isCanceled());
		// The kernels are encrypted and don't decrypt without a voucher
		assertTrue(host.log.toString(), host.log.contains("Couldn't run Anisotropy"));
		assertFalse(Regulator.isLocked());

		// Seeds were laid before the device code: a sunflower spiral filling a disc of radius
		// r = half the 20 x 20 x 20 diagonal, r² / 8 = 37 of them, evenly spread over its area
		final double r = Math.sqrt(1200) / 2;
		final double[][] seeds = GpuAnisotropyCalculator.currentInstance().seedPoints;
		assertEquals(37, seeds.length);
		int inner = 0;
		double outermost = 0;
		for (final double[] seed : seeds) {
			assertEquals(0, seed[2], 0);
			final double radius = Math.hypot(seed[0], seed[1]);
			outermost = Math.max(outermost, radius);
			if (radius < r / Math.sqrt(2)) inner++;
		}
		assertEquals(r, outermost, 1e-4);
		assertEquals(18, inner);
	}

	@Test
	public void refusesANonBinaryImage() throws Exception {
		final CommandModule module = new TestSupport().run("MeanInterceptLengthPlugin",
			TestSupport.binaryImage(folder.getRoot(), 100), "minIterations=0");
		assertEquals("Need a binary image", module.getCancelReason());
	}
}
