/*
 * Tests EllipsoidFactorPlugin in two ways: end to end through TestSupport, and by calling its
 * private image and measurement builders by reflection on a small mask. Before each test, an
 * EllipsoidFactorGpu made by its private constructor and holding hand-set labels and ellipsoids
 * becomes the static instance, and devices is set to an empty array. The builders then read these
 * values instead of device output, and the After method clears both fields. Expected values follow
 * from sorted radii a <= b <= c, with EF = a/b - b/c.
 */
package org.drasalio.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.drasalio.ops.ellipsoid.QuickEllipsoid;
import org.jocl.cl_device_id;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.scijava.command.CommandModule;

public class EllipsoidFactorPluginTest {

	/**
	 * Identity axes, so radii[k] lies along x, y, z in turn.
	 */
	private static final double[][] AXES = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
	private static final float NaN = Float.NaN;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Never run as a command here; only its private methods are invoked on input.
	 */
	private final EllipsoidFactorPlugin plugin = new EllipsoidFactorPlugin();
	/** 4 x 3 x 2 mask: foreground at voxels 0-5 and 13 */
	private ImagePlus input;

	@Test
	public void stopsAtTheVoucherAndRefusesANonBinaryImage() throws Exception {
		final TestSupport host = new TestSupport();
		final CommandModule module = host.run("EllipsoidFactorPlugin",
			TestSupport.binaryImage(folder.getRoot(), 255));
		// With no beans the run logs the voucher message instead of failing, and it isn't
		// cancelled.
		assertFalse(module.isCanceled());
		assertTrue(host.log.toString(), host.logged("You have no beans remaining"));
		assertFalse(host.log.toString(), host.logged("Couldn't run Ellipsoid Factor"));
		assertFalse(Regulator.isLocked());

		final CommandModule grey = new TestSupport().run("EllipsoidFactorPlugin",
			TestSupport.binaryImage(folder.getRoot(), 100));
		// 100 is not a binary value, so the run is cancelled.
		assertEquals("Need a binary image", grey.getCancelReason());
	}

	/**
	 * Labels 1 (radii 1, 2, 4: EF 0) on voxels 0-2 and 2 (radii 4, 1, 1: EF 0.75) on voxel 13; the
	 * label array is longer than the image, as the device fill leaves it.
	 */
	@Before
	public void setLabelsAndEllipsoids() throws Exception {
		final EllipsoidFactorGpu gpu = newGpu();
		// 32 entries for a 24-voxel image; entries past the image are ignored.
		gpu.labels = new int[32];
		// Voxel index is x + 4y + 12z, so 13 is x = 1, y = 0, z = 1.
		gpu.labels[0] = gpu.labels[1] = gpu.labels[2] = 1;
		gpu.labels[13] = 2;
		// Slot 0 is null because a label indexes this array directly and 0 means unlabelled.
		gpu.ellipsoids = new QuickEllipsoid[] { null,
			new QuickEllipsoid(new double[] { 1, 2, 4 }, new double[3], AXES),
			new QuickEllipsoid(new double[] { 4, 1, 1 }, new double[3], AXES) };
		setStatic("devices", new cl_device_id[0][]);
		setStatic("instance", gpu);

		final ImageStack stack = new ImageStack(4, 3);
		for (int z = 0; z < 2; z++) stack.addSlice(new ByteProcessor(4, 3));
		// Pixels 0-5 of slice 1 plus pixel 1 of slice 2 (voxel 13) make the 7 foreground voxels;
		// voxels 3-5 stay unlabelled.
		for (final int i : new int[] { 0, 1, 2, 3, 4, 5 }) stack.getProcessor(1).set(i, 255);
		stack.getProcessor(2).set(1, 255);
		input = new ImagePlus("in", stack);
	}

	@After
	public void dropInstance() throws Exception {
		setStatic("instance", null);
		setStatic("devices", null);
	}

	@Test
	public void buildsEfFlinnAndIdImagesFromLabels() throws Exception {
		final ImagePlus ef = (ImagePlus) call("makeEFimage");
		// Label 1 sorts to 1, 2, 4: 1/2 - 2/4 = 0. Label 2 sorts to 1, 1, 4: 1/1 - 1/4 = 0.75.
		// Unlabelled foreground is NaN like background.
		assertArrayEquals(new float[] { 0, 0, 0, NaN, NaN, NaN, NaN, NaN, NaN, NaN, NaN, NaN },
			(float[]) ef.getStack().getPixels(1), 1e-6f);
		assertArrayEquals(new float[] { NaN, 0.75f, NaN, NaN, NaN, NaN, NaN, NaN, NaN, NaN, NaN,
			NaN }, (float[]) ef.getStack().getPixels(2), 1e-6f);
		// EF lies in [-1, 1], so the display range is fixed to that span.
		assertEquals(-1, ef.getDisplayRangeMin(), 0);
		assertEquals(1, ef.getDisplayRangeMax(), 0);

		// a/b = 0.5, b/c = 0.5 -> (256, 256) three times; a/b = 1, b/c = 0.25 -> (128, 0) once
		final ImagePlus flinn = (ImagePlus) call("makeFlinnImage");
		assertEquals(3, flinn.getProcessor().getf(256, 256), 0);
		assertEquals(1, flinn.getProcessor().getf(128, 0), 0);
		// The mean over 512 x 512 pixels times the pixel count gives a total of 4, one count per
		// labelled voxel.
		assertEquals(4, flinn.getStatistics().mean * 512 * 512, 1e-6);

		final ImagePlus id = (ImagePlus) call("makeIDimage");
		assertArrayEquals(new float[] { 1, 1, 1, NaN, NaN, NaN, NaN, NaN, NaN, NaN, NaN, NaN },
			(float[]) id.getStack().getPixels(1), 0);
		assertArrayEquals(new float[] { NaN, 2, NaN, NaN, NaN, NaN, NaN, NaN, NaN, NaN, NaN, NaN },
			(float[]) id.getStack().getPixels(2), 0);
		// The range covers the labels, as run() sets it: up to the ellipsoid count
		assertEquals(1, id.getDisplayRangeMin(), 0);
		// 3 is the length of the ellipsoids array, counting the null slot.
		assertEquals(3, id.getDisplayRangeMax(), 0);
	}

	@Test
	public void measuresFillingFractionAndAverageVolume() throws Exception {
		// 4 labelled of 7 foreground voxels
		assertEquals(4.0 / 7, (double) call("calculateFillingFraction"), 1e-12);
		// Per labelled voxel: (3 * 4/3 pi 8 + 4/3 pi 4) / 4
		assertEquals(4.0 / 3 * Math.PI * 7, (double) call("calculateAverageVolume"), 1e-9);
	}

	/**
	 * Invokes a private single-ImagePlus method of the plugin on input.
	 */
	private Object call(final String name) throws Exception {
		final Method method = EllipsoidFactorPlugin.class.getDeclaredMethod(name, ImagePlus.class);
		method.setAccessible(true);
		return method.invoke(plugin, input);
	}

	/**
	 * Uses the private constructor so that no device start takes place.
	 */
	private static EllipsoidFactorGpu newGpu() throws Exception {
		final Constructor<EllipsoidFactorGpu> constructor = EllipsoidFactorGpu.class
			.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	private static void setStatic(final String name, final Object value) throws Exception {
		final Field field = EllipsoidFactorGpu.class.getDeclaredField(name);
		field.setAccessible(true);
		// The null receiver sets a static field.
		field.set(null, value);
	}

	@Test
	public void buildsTheDeviceCodeAgainAfterAFailedStart() throws Exception {
		TestSupport.choosePoclDevice();
		// Clears both static fields so that getInstance must start anew.
		dropInstance();
		// Without a voucher the kernel sources stay locked, so every start on the device fails
		final EllipsoidFactorGpu failed = EllipsoidFactorGpu.getInstance();
		// A failed start is not cached, so the second call yields a different object.
		assertNotSame(failed, EllipsoidFactorGpu.getInstance());
	}
}
