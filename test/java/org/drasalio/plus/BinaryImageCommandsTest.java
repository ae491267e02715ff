package org.drasalio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The commands that run device code on a binary image, each to its own message */
public class BinaryImageCommandsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void runsToItsOwnMessage(final String command, final String message) throws Exception {
		TestSupport.choosePoclDevice();
		final TestSupport host = new TestSupport();
		assertFalse(host.run(command, TestSupport.binaryImage(folder.getRoot(), 255)).isCanceled());
		assertTrue(host.log.toString(), host.logged(message));
		assertFalse(Regulator.isLocked());
		assertEquals("Need a binary image",
			host.run(command, TestSupport.binaryImage(folder.getRoot(), 7)).getCancelReason());
	}

	@Test
	public void localThickness() throws Exception {
		runsToItsOwnMessage("LocalThicknessPlugin", "Couldn't run Local Thickness+");
	}

	@Test
	public void medialRidge() throws Exception {
		runsToItsOwnMessage("RidgePointPlugin", "Couldn't run Medial Ridge");
	}

	@Test
	public void skeletonize3D() throws Exception {
		runsToItsOwnMessage("Skeletonize3DPlugin", "Couldn't run Skeleton");
	}
}
