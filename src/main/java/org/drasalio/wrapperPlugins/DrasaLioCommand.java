package org.drasalio.wrapperPlugins;

import ij.measure.ResultsTable;

import org.scijava.ItemIO;
import org.scijava.command.ContextCommand;
import org.scijava.plugin.Parameter;

/**
 * Base of the DrasaLio+ commands: a SciJava command with a results table output.
 */
public abstract class DrasaLioCommand extends ContextCommand {

	/** Results of the command, shared by all commands through SharedTable */
	@Parameter(type = ItemIO.OUTPUT, label = "DrasaLio results")
	protected ResultsTable resultsTable;
}
