/*
 * Holds the shared 3-D work-group size, 4 along each axis, or 64 work items.
 */
package org.drasalio.plus;

final class WorkGroupSizes {
	
	static final long[] workGroupDimensions = { 4, 4, 4 };
}
