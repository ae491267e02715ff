/*
 * Shows a dialog with the current bean balance, a "Transfer Balance" button and a text area where
 * a purchased token is entered. On OK, the token is first validated through BeanCounter, which
 * stores the key store returned by the server. It is then decrypted with that key store's
 * "tokenKey" entry, and its denomination is added to the shared balance. The new balance is then
 * written by storeHash and reported by checkIn, in that order.
 */
package org.drasalio.plus;

import ij.IJ;
import ij.Prefs;
import ij.gui.GenericDialog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.scijava.command.Command;
import org.scijava.plugin.Plugin;

@Plugin(type = Command.class, menuPath = "Plugins>DrasaLio>Plus>Check Usage Voucher")
public class BeanCounterPlugin implements Command {

    public void run() {
        // Stops before touching the balance while Regulator reports that another plugin holds the
        // lock.
        if (Regulator.isLocked()) {
            IJ.showMessage("DrasaLio+", "A plugin is already running.");
            return;
        }
        // Create dialog box
        GenericDialog genericDialog = new GenericDialog("ImageJ Bean Counter");

        genericDialog.addMessage("Current token balance is " + BeanCounter.getInstance().getBalance() + " beans");
        genericDialog.addMessage("To retrieve the balance as a new token\n" +
                "that can be used on another machine\n" +
                "or for a refund of unused beans,\n" +
                "click the \"Transfer Balance\" button\n" +
                "and copy the token that appears in the box below.");
        // The listener gets this plugin and the dialog, so the transfer result can be shown in the
        // dialog that is already open.
        genericDialog.addButton("Transfer Balance", new TransferBalanceListener(this, genericDialog));
        genericDialog.addMessage("Add value by purchasing a token from\n" +
                "license-server.example/shop,\n" +
                "and entering it in the box below:");
        // This is the only text area, so the single getNextText call below reads what the user
        // pasted here.
        genericDialog.addTextAreas("", null, 3, 32);

        genericDialog.addHelp("https://license-server.example/shop");
        genericDialog.showDialog();

        // Parse input
        if (genericDialog.wasCanceled()) {
            return;
        }

        String tst_ticket = genericDialog.getNextText();
        // Validation must come first: it loads the key store that getKey below decodes, and on
        // failure nothing is credited.
        if (BeanCounter.getInstance().validate(tst_ticket)) {
            try {
                // Split the token into its IV and encrypted payload
                byte[] decoded_tst_ticket = Base64.getDecoder().decode(tst_ticket);
                // Decoded token layout is a 16-byte IV followed by the ciphertext, so a 48-byte
                // token gives 32 ciphertext bytes. Fewer than 16 bytes gives a negative array
                // size, which is caught below.
                byte[] iv = new byte[16];
                byte[] encryptedTokenAndHash = new byte[decoded_tst_ticket.length - 16];
                System.arraycopy(decoded_tst_ticket, 0, iv, 0, 16);
                System.arraycopy(decoded_tst_ticket, 16, encryptedTokenAndHash, 0, encryptedTokenAndHash.length);


                // The token string itself is the source of the key store password, and "tokenKey"
                // selects the entry.
                byte[] decodedKey = BeanCounter.getInstance().getKey(tst_ticket,"tokenKey");
                Cipher aesCipher;
                aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                aesCipher.init(Cipher.DECRYPT_MODE,
                        new SecretKeySpec(decodedKey, "AES"),
                        new IvParameterSpec(iv));
                byte[] byteTokenAndHash = aesCipher.doFinal(encryptedTokenAndHash);

                // Plaintext is comma-separated and field 1 is the bean count, so "x,500" adds 500.
                // Fewer than two fields or a non-number throws before the balance changes.
                String[] stringTokenAndHash = new String(byteTokenAndHash, StandardCharsets.UTF_8).split(",");
                long denomination = Long.parseLong(stringTokenAndHash[1]);
                System.out.println("Denomination of this token is " + denomination);
                BeanCounter.getInstance().balance.getAndAdd(denomination);
                System.out.println("Added " + denomination + ", new balance: " + BeanCounter.getInstance().balance.get());
                // The hash is written before check-in so that the request carries the updated
                // encrypted balance.
                BeanCounter.getInstance().storeHash();
                BeanCounter.getInstance().checkIn();
                Prefs.set("BeanCounter.token", tst_ticket);
            } catch (Exception exception) {
                // Any decode, decrypt or parse failure is only printed; the dialog reports nothing
                // to the user.
                System.out.println("Invalid token");
            }
        } else {
            System.out.println("Invalid token");
        }
    }
}
