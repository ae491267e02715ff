/*
 * Runs the Mean Intercept Length command on a 20-voxel cube, checks how it ends without decrypted
 * kernels, then drives the calculator directly. The calculator's seed points are then checked.
 * Reflection swaps the calculator's static device table in and out. The other tests check that a
 * non-binary image is refused and that a failed calculator is replaced.
 */
package org.drasalio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ij.IJ;

import java.lang.reflect.Field;

import org.jocl.cl_device_id;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.scijava.command.CommandModule;

public class MeanInterceptLengthPluginTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void runsThroughTheLicenceAndSeedsToTheDeviceCodeAndFreesTheLock() throws Exception {
		// Without a stored device choice the run would not reach the calculator's start.
		TestSupport.choosePoclDevice();
		final TestSupport host = new TestSupport();
		final String image = TestSupport.binaryImage(folder.getRoot(), 255);
		final CommandModule module = host.run("MeanInterceptLengthPlugin", image, "minIterations=0");
		assertFalse(module.isCanceled());
		// The kernels are encrypted and don't decrypt without a voucher, so the calculator can't start
		assertTrue(host.log.toString(), host.log.contains(
			"Couldn't run Anisotropy+. Run Check GPUs, restart ImageJ, and try again."));
		// The lock must be free even though the calculator failed.
		assertFalse(Regulator.isLocked());

		// With a device in its table, the calculator lays the seeds before the device code: a
		// sunflower spiral filling a disc of radius r = half the 20 x 20 x 20 diagonal, r² / 8 = 37
		// of them, evenly spread over its area
		final GpuAnisotropyCalculator calculator = GpuAnisotropyCalculator.currentInstance();
		// deviceIds is static, hence set(null, ...); one null entry makes the table non-empty, so
		// seeding runs before the device code throws.
		final Field deviceIds = GpuAnisotropyCalculator.class.getDeclaredField("deviceIds");
		deviceIds.setAccessible(true);
		deviceIds.set(null, new cl_device_id[][] { { null } });
		try {
			calculator.calculateAnisotropy(IJ.openImage(image));
			fail("the device code can't start");
		} catch (final RuntimeException expected) {
		} finally {
			// Resets the static table in finally so later tests don't see the fake device.
			deviceIds.set(null, null);
		}
		// 1200 is 3 x 20², so r is about 17.32.
		final double r = Math.sqrt(1200) / 2;
		final double[][] seeds = calculator.seedPoints;
		assertEquals(37, seeds.length);
		int inner = 0;
		double outermost = 0;
		for (final double[] seed : seeds) {
			// Every seed lies in the plane z = 0.
			assertEquals(0, seed[2], 0);
			final double radius = Math.hypot(seed[0], seed[1]);
			outermost = Math.max(outermost, radius);
			// A disc of radius r/√2 holds half the area, so about half of the 37 seeds fall inside
			// it; the test expects 18.
			if (radius < r / Math.sqrt(2)) inner++;
		}
		assertEquals(r, outermost, 1e-4);
		assertEquals(18, inner);
	}

	@Test
	public void refusesANonBinaryImage() throws Exception {
		// A foreground of 100 leaves values 0 and 100, which is not binary.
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
		// getInstance must build a new calculator rather than hand back the failed one.
		assertNotSame(failed, GpuAnisotropyCalculator.getInstance());
		// Releases whichever calculator is current after that rebuild.
		GpuAnisotropyCalculator.currentInstance().release();
		assertNull(GpuAnisotropyCalculator.currentInstance());
	}
}
