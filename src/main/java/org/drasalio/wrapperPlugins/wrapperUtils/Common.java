package org.drasalio.wrapperPlugins.wrapperUtils;

import ij.plugin.LutLoader;
import ij.process.LUT;

import org.scijava.command.ContextCommand;
import org.scijava.log.LogService;
import org.scijava.ui.DialogPrompt.MessageType;
import org.scijava.ui.DialogPrompt.OptionType;
import org.scijava.ui.DialogPrompt.Result;
import org.scijava.ui.UIService;

/**
 * Helpers shared by the DrasaLio+ commands.
 */
public final class Common {

	private Common() {}

	/**
	 * Cancels the command with a reason, without opening a dialog, so a macro that runs the
	 * command is not stopped by a modal window.
	 */
	public static void cancelMacroSafe(final ContextCommand command, final String message) {
		command.cancel(message);
	}

	/**
	 * Tells the user that the calibration is anisotropic. With a visible user interface the user
	 * decides whether to go on; otherwise the warning is logged and the command goes on.
	 *
	 * @return true if the command should go on
	 */
	public static boolean warnAnisotropy(final double anisotropy, final UIService uiService,
		final LogService logService)
	{
		final String message = String.format(
			"The image is anisotropic (%.1f %%). Results may be inaccurate.", anisotropy * 100.0);
		if (uiService.isHeadless() || !uiService.isVisible()) {
			logService.warn(message);
			return true;
		}
		return uiService.showDialog(message + " Continue?", MessageType.WARNING_MESSAGE,
			OptionType.OK_CANCEL_OPTION) == Result.OK_OPTION;
	}

	/** The fire lookup table */
	public static LUT makeFire() {
		return new LUT(LutLoader.getLut("fire"), 0, 255);
	}
}
