package org.drasalio.plus;

import ij.IJ;
import ij.gui.GenericDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The "Transfer Balance" button of the voucher dialog: asks the licence server for the balance as
 * a new token and puts it in the dialog's text area.
 */
final class TransferBalanceListener implements ActionListener {

    private final GenericDialog dialog;

    TransferBalanceListener(BeanCounterPlugin plugin, GenericDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            dialog.getTextArea1().setText(BeanCounter.getInstance().transfer());
        } catch (IllegalArgumentException e) {
            IJ.showMessage("DrasaLio+", e.getMessage());
        }
    }
}
