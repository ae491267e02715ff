/*
 * Checks the axis, calibration and binary helpers on small ImageJ 1 images wrapped as Datasets. It
 * also checks the shared results table. Each test builds its own image, changes a calibration or
 * pixel, and reads the helper's answer again.
 */
package org.drasalio.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.ResultsTable;

import net.imagej.Dataset;
import net.imagej.units.UnitService;

import org.junit.Test;
import org.scijava.Context;

public class ImageChecksTest {

	private final UnitService unitService = new Context(UnitService.class).service(UnitService.class);

	@Test
	public void axesOfStacksAndHyperstacks() {
		// Three slices give a Z axis; a single slice at the next line gives none.
		final ImagePlus stack = IJ.createImage("stack", "8-bit black", 4, 4, 3);
		assertTrue(AxisUtils.has3SpatialDimensions(new Dataset(stack)));
		assertFalse(AxisUtils.has3SpatialDimensions(new Dataset(IJ.createImage("plane", "8-bit black", 4, 4, 1))));
		// Two channels, three slices and two frames give channel and time axes.
		final Dataset hyperstack = new Dataset(IJ.createImage("hyper", "8-bit black", 4, 4, 2, 3, 2));
		assertTrue(AxisUtils.hasChannelDimensions(hyperstack));
		assertTrue(AxisUtils.hasTimeDimensions(hyperstack));
		assertFalse(AxisUtils.hasTimeDimensions(new Dataset(stack)));
	}

	@Test
	public void anisotropyComparesScalesInOneUnit() {
		final ImagePlus image = IJ.createImage("stack", "8-bit black", 4, 4, 3);
		// x and y are 1000 µm, which is 1 mm, the same as z, so the test expects no anisotropy.
		image.getCalibration().setXUnit("µm");
		image.getCalibration().setYUnit("µm");
		image.getCalibration().setZUnit("mm");
		image.getCalibration().pixelWidth = 1000;
		image.getCalibration().pixelHeight = 1000;
		image.getCalibration().pixelDepth = 1;
		final Dataset dataset = new Dataset(image);
		assertEquals(0, AxisUtils.getAnisotropy(dataset, unitService), 1e-9);
		// z is now 2 mm against 1 mm for x and y, and the expected anisotropy is 1.
		image.getCalibration().pixelDepth = 2;
		assertEquals(1, AxisUtils.getAnisotropy(dataset, unitService), 1e-9);
		// A tolerance of 0.01 can't cover that difference.
		assertFalse(AxisUtils.isSpatialCalibrationsIsotropic(dataset, 0.01, unitService));
	}

	@Test
	public void binaryMeansEightBitWithOnly0And255WithinTheElementsRead() {
		final ImagePlus image = IJ.createImage("stack", "8-bit black", 4, 4, 3);
		image.getStack().getProcessor(1).set(0, 0, 255);
		assertTrue(ElementUtil.isIJ1Binary(new Dataset(image), 1_000_000));
		// The value 1 in slice 2 makes the stack non-binary when enough elements are read.
		image.getStack().getProcessor(2).set(0, 0, 1);
		assertFalse(ElementUtil.isIJ1Binary(new Dataset(image), 1_000_000));
		// A limit of 16 is one 4 x 4 slice, so only slice 1, holding 0 and 255, is read.
		assertTrue(ElementUtil.isIJ1Binary(new Dataset(image), 16));
		assertFalse(ElementUtil.isIJ1Binary(new Dataset(IJ.createImage("float", "32-bit black", 4, 4, 3)), 100));
	}

	@Test
	public void sharedTableHasARowPerImageAndAColumnPerHeader() {
		SharedTable.add("a.tif", "Tb.Th mean", 1.5);
		SharedTable.add("b.tif", "Tb.Th mean", 2.5);
		// A second value for a.tif goes into a new column of its existing row, so the table has 2
		// rows.
		SharedTable.add("a.tif", "DA", 0.25);
		final ResultsTable table = SharedTable.getTable();
		assertEquals(2, table.size());
		assertEquals("a.tif", table.getLabel(0));
		assertEquals(1.5, table.getValue("Tb.Th mean", 0), 0);
		assertEquals(0.25, table.getValue("DA", 0), 0);
		assertEquals(2.5, table.getValue("Tb.Th mean", 1), 0);
	}
}
