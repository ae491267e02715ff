/*
 * Runs each command that uses device code through TestSupport, with the pocl device chosen. A
 * binary image must let the command finish uncancelled, log that command's own failure message and
 * free the Regulator. An image of value 7 must be cancelled as non-binary. The last test checks
 * that a failed device start is not kept for the next run.
 */
package org.drasalio.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.function.Supplier;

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
		// The failure path must still release the lock.
		assertFalse(Regulator.isLocked());
		// 7 is neither 0 nor 255, so the image is refused before any device work.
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

	/** A device start that failed is built again on the next run, not kept */
	@Test
	public void failedDeviceStartIsBuiltAgain() throws Exception {
		TestSupport.choosePoclDevice();
		final TestSupport host = new TestSupport();
		final String image = TestSupport.binaryImage(folder.getRoot(), 255);
		final String[] commands = {"LocalThicknessPlugin", "RidgePointPlugin", "Skeletonize3DPlugin"};
		// Each supplier reads the cached instance of the matching command at the same index.
		final Supplier<?>[] instances = {LocalThickness::peekInstance,
			MedialRidgeFilter::getExistingInstance, OpenClSkeletonizer::getExistingInstance};
		for (int i = 0; i < commands.length; i++) {
			host.run(commands[i], image);
			final Object first = instances[i].get();
			host.run(commands[i], image);
			// A different object after the second run shows that the failed instance was dropped
			// and built again.
			assertNotSame(commands[i], first, instances[i].get());
		}
	}
}
