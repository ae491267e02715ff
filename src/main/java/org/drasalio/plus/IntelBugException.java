package org.drasalio.plus;

/**
 * Indicates that the Intel on Windows bug has been detected.
 */
final class IntelBugException extends RuntimeException {
	final OpenClSkeletonizer skeletonizer;
	IntelBugException(OpenClSkeletonizer skeletonizer, String message) {
		super(message);
		this.skeletonizer = skeletonizer;
	}
}
