package org.drasalio.utilities;

import ij.measure.ResultsTable;

/**
 * One results table shared by the DrasaLio+ commands: a row per image name, a column per header.
 */
public final class SharedTable {

	private static final ResultsTable table = new ResultsTable();

	private SharedTable() {}

	/**
	 * Puts the value in the row labelled with the image name and the column of the header,
	 * adding the row or column when it is new.
	 */
	public static synchronized void add(final String label, final String header,
		final double value)
	{
		int row = -1;
		for (int r = 0; r < table.size(); r++) {
			if (label.equals(table.getLabel(r))) row = r;
		}
		if (row < 0) {
			table.incrementCounter();
			row = table.size() - 1;
			table.setLabel(label, row);
		}
		table.setValue(header, row, value);
	}

	public static ResultsTable getTable() {
		return table;
	}
}
