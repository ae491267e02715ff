package org.drasalio.plus;

import ij.Prefs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

public class BeanCounter implements DrasaLioPlusSingleton {

    private static volatile BeanCounter instance;
    AtomicLong balance;
    private byte[] macAddress;
    private String keyStore = "";

    public BeanCounter() {
        balance = new AtomicLong();
        try {
            this.macAddress = new byte[]{(byte) '\u0000', (byte) '\u0001', (byte) '\u0002', (byte) '\u0003',
                (byte) '\u0004', (byte) '\u0005'};
            Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaceEnumeration.hasMoreElements()) {
                byte[] newMacAddress = networkInterfaceEnumeration.nextElement().getHardwareAddress();
                if (newMacAddress != null) {
                    macAddress = newMacAddress;
                }
            }
            String[] macAddressStrings = new String[macAddress.length];
            for (int i = 0; i < macAddress.length; i++) {
                macAddressStrings[i] = String.format("%02X", macAddress[i]);
            }
            keyStore = Prefs.get("BeanCounter.keyStore", null);
            balance.set(loadBalance());
            System.out.println("Balance is: " + balance.get());
        } catch (IOException ioException) {
            System.out.println("Couldn't initialise the bean counter");
        }
    }

    public static BeanCounter getInstance() {
        if (instance == null) {
            synchronized (BeanCounter.class) {
                if (instance == null) {
                    System.out.println("Instantiating a new BeanCounter instance");
                    instance = new BeanCounter();
                } else {
                    System.out.println("Reusing existing BeanCounter instance");
                }
            }
        }
        return instance;
    }

    public void charge(String costObject, long nBeans) {
        if (costObject == null) {
            throw new IllegalArgumentException("costObject cannot be null." +
                "Use YourClass.getClass().getName() to log the charge to your class.");
        }
        balance.getAndAdd(-nBeans);
        System.out.println("Spent " + nBeans + " beans, balance: " + balance.get());
        storeHash();
        // Log how many beans this operation cost
        // Load the cost object
        String encryptedString = Prefs.get("BeanCounter.costObject", "");
        Map<String, Long> itemizedCharges = new HashMap<>();
        if (encryptedString.length() > 0) {
            byte[] encrypted = Base64.getDecoder().decode(encryptedString);
            byte[] decodedKey = this.getKey(this.getToken(),"hashKey");
            SecretKey hashKey;
            hashKey = new SecretKeySpec(decodedKey, "AES");

            try {
                // Decrypt it
                Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                aesCipher.init(Cipher.DECRYPT_MODE, hashKey);
                byte[] plaintext = aesCipher.doFinal(encrypted);


                // Read it out
                String[] privilegeItemizedCharges = new String(plaintext, StandardCharsets.UTF_8).split(";");
                for (String privilegeItemizedCharge : privilegeItemizedCharges) {
                    String[] privilegeNumber = privilegeItemizedCharge.split(",");
                    itemizedCharges.put(privilegeNumber[0], Long.parseLong(privilegeNumber[1]));
                }
            } catch (Exception exception) {
                System.out.println("Couldn't read the spend log");
                this.checkIn();
                return;
            }
        }


        // ...update it with the new number
        Long existingBeans = itemizedCharges.get(costObject);
        if (existingBeans == null) {
            itemizedCharges.put(costObject, nBeans);
        } else {
            itemizedCharges.put(costObject, existingBeans + nBeans);
        }
        itemizedCharges.put("BeanCounterTimeStamp",System.currentTimeMillis()/1000L );
        // Save it
        StringBuilder itemizedChargesBuilder = new StringBuilder();
        for (Map.Entry<String, Long> itemizedCharge : itemizedCharges.entrySet()) {
            itemizedChargesBuilder.append(itemizedCharge.getKey()).append(",").
                    append(Long.toString(itemizedCharge.getValue())).append(";");
        }
        if (itemizedChargesBuilder.length() > 0) {
            itemizedChargesBuilder.setLength(itemizedChargesBuilder.length() - 1);
        }

        byte[] plaintext = itemizedChargesBuilder.toString().getBytes(StandardCharsets.UTF_8);

        byte[] decodedKey = this.getKey(Prefs.get("BeanCounter.token", null),"hashKey");

        SecretKey hashKey;
        hashKey = new SecretKeySpec(decodedKey, "AES");
        // Encrypt it

        try {
            Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aesCipher.init(Cipher.ENCRYPT_MODE, hashKey);
            byte[] ciphertext = aesCipher.doFinal(plaintext);
            encryptedString = Base64.getEncoder().encodeToString(ciphertext);

        } catch (Exception exception) {
            System.out.println("Could not log the charge");
            this.checkIn();
            return;
        }


        // Store the cost object
        Prefs.set("BeanCounter.costObject", encryptedString);
        this.checkIn();
    }

    final boolean checkIn() {
        try {
            String tst_hash = Prefs.get("BeanCounter.hash", null);
            String tst_ticket = this.getToken();
            String cost_object = Prefs.get("BeanCounter.costObject", "");
            tst_hash = URLEncoder.encode(tst_hash, StandardCharsets.UTF_8.displayName());
            tst_ticket = URLEncoder.encode(tst_ticket, StandardCharsets.UTF_8.displayName());
            cost_object = URLEncoder.encode(cost_object, StandardCharsets.UTF_8.displayName());
            URL url = new URL("https://license-server.example/checkin?t=" +
                    tst_ticket + "&h=" + tst_hash + "&s=" + cost_object);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuilder inputBuilder = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                inputBuilder.append(inputLine);
            }
            in.close();
            con.disconnect();

            int tst = Integer.valueOf(inputBuilder.toString());
            // If the check-in was accepted, reset the spending log
            if (tst == 0) {
                Prefs.set("BeanCounter.costObject", "");
                return true;
            }
        } catch (Exception exception) {
        }
        return false;
    }

    final void storeHash() {
        try {
            byte[] ledger = longToByteArray(this.balance.get());
            byte[] record = new byte[24];
            System.arraycopy(this.macAddress, 0, record, 0, 6);
            System.arraycopy(ledger, 0, record, 6, 8);
            record[14] = (byte) (Math.random() * 256); //        A random seed to salt the hash
            record[15] = (byte) (Math.random() * 256); //        A random seed to salt the hash
            // Append the current Unix time
            long unixTime = System.currentTimeMillis() / 1000L;
            System.arraycopy(longToByteArray(unixTime), 0, record, 16, 8);

            // Encrypt the hash
            byte[] decodedKey = this.getKey(this.getToken(),"hashKey");
            SecretKey hashKey;
            hashKey = new SecretKeySpec(decodedKey, "AES");
            byte[] encryptedRecord;
            Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aesCipher.init(Cipher.ENCRYPT_MODE, hashKey);
            encryptedRecord = aesCipher.doFinal(record);
            Prefs.set("BeanCounter.hash",
                    Base64.getEncoder().encodeToString(encryptedRecord));
        } catch (Exception exception) {
        }
    }

    private long loadBalance() {
        String encryptedBalance = Prefs.get("BeanCounter.hash", null);
        if (encryptedBalance == null) {
            return 0;
        }
        byte[] encryptedBalanceBytes = Base64.getDecoder().decode(encryptedBalance);
        byte[] decodedKey = this.getKey(Prefs.get("BeanCounter.token", null),"hashKey");
        SecretKey hashKey;
        hashKey = new SecretKeySpec(decodedKey, "AES");

        byte[] decryptedRecord = new byte[24];
        // Decrypt the hash
        try {
            Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aesCipher.init(Cipher.DECRYPT_MODE, hashKey);
            decryptedRecord = aesCipher.doFinal(encryptedBalanceBytes);
            String[] stringDecryptedRecord = new String[decryptedRecord.length];
            for (int i = 0; i < decryptedRecord.length; i++) {
                stringDecryptedRecord[i] = String.format("%02X", decryptedRecord[i]);
            }
            // Parse the MAC
            byte[] storedMac = new byte[6];
            System.arraycopy(decryptedRecord, 0, storedMac, 0, 6);

            String[] macAddressStrings = new String[storedMac.length];
            for (int i = 0; i < storedMac.length; i++) {
                macAddressStrings[i] = String.format("%02X", storedMac[i]);
            }
            if (!Arrays.equals(this.macAddress, storedMac)) {
                System.out.println("Couldn't read the token balance, setting it to nil.");
                return 0;
            }

            // Parse the balance
            byte[] storedBalance = new byte[8];
            System.arraycopy(decryptedRecord, 6, storedBalance, 0, 8);

            return byteArrayToLong(storedBalance);
        } catch (Exception exception) {
            System.out.println("Couldn't read the token balance, setting it to nil.");
            return 0;
        }
    }

    final boolean validate(String tst_ticket) {
        if (tst_ticket.length() == 0) {
            return false;
        }
        try {
            URL url = new URL("https://license-server.example/validate?t=" +
                    URLEncoder.encode(tst_ticket, StandardCharsets.UTF_8.name()));
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuilder inputBuilder = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                inputBuilder.append(inputLine);
            }
            in.close();
            con.disconnect();

            if (inputBuilder.length() == 1 && Integer.valueOf(inputBuilder.toString()) == 1) {
                return false;
            }
            this.keyStore = inputBuilder.toString();
            Prefs.set("BeanCounter.keyStore", this.keyStore);

            Prefs.set("BeanCounter.token", tst_ticket);
            return true;

        } catch (Exception exception) {
            System.out.println("Could not validate token");
        }
        return false;
    }

    public final String transfer() {
        String tst_ticket = Prefs.get("BeanCounter.token", null);
        String tst_hash = Prefs.get("BeanCounter.hash", null);
        String inputLine;
        BufferedReader in;
        try {
            URL url = new URL("https://license-server.example/transfer?t=" +
                    URLEncoder.encode(tst_ticket, StandardCharsets.UTF_8.name()) + "&h=" +
                    URLEncoder.encode(tst_hash, StandardCharsets.UTF_8.name()));
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuilder inputBuilder = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                inputBuilder.append(inputLine);
            }
            in.close();
            con.disconnect();

            if (inputBuilder.length() == 1 && Integer.valueOf(inputBuilder.toString()) == 1) {
                throw new IllegalArgumentException("Token could not be transferred");
            }
            // Clear the stored token data
            Prefs.set("BeanCounter.keyStore", null);
            Prefs.set("BeanCounter.token", null);
            Prefs.set("BeanCounter.hash", null);
            Prefs.set("BeanCounter.costObject", null);
            this.keyStore = null;
            this.balance.set(0);
            return inputBuilder.toString();
        } catch (Exception exception) {
            throw new IllegalArgumentException("Token could not be transferred");
        }
    }

    public static boolean canRedeem(long nBeans) {
        return getInstance().getBalance() >= nBeans;
    }

    public static void redeem(String costObject, long nBeans) {
        getInstance().charge(costObject, nBeans);
    }

    public static String getShopURL() {
        return "https://license-server.example/shop";
    }

    public long getBalance() {
        return this.balance.get();
    }

    final byte[] getKey(String password, String mode) {
        // Decode the serialized key store
        byte[] encodedKeyStore = Base64.getDecoder().decode(this.keyStore);

        try {
            char[] pass = getKeyStorePassword(password).toCharArray();

            // Deserialize key store and load it
            KeyStore keyStore = KeyStore.getInstance("JCEKS");
            keyStore.load(new ByteArrayInputStream(encodedKeyStore), pass);

            // Get the requested key
            KeyStore.SecretKeyEntry keyEntry = (KeyStore.SecretKeyEntry)
                    keyStore.getEntry(mode, new KeyStore.PasswordProtection(pass));
            return keyEntry.getSecretKey().getEncoded();
        } catch (Exception generalException) {
            return null;
        }
    }

    private static String getKeyStorePassword(String base) throws NoSuchAlgorithmException {
        byte[] sourceKey = Base64.getDecoder().decode(base);
        byte[] newKey = new byte[64];
        // Scramble the token bytes before hashing them into the password
        for (int i = 0; i < newKey.length; i++) {
            newKey[i] = (byte) (sourceKey[(63 - i + 11) % 64] ^ ((i * 31) & 0xff));
        }
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] digest = messageDigest.digest(newKey);
        return Base64.getEncoder().encodeToString(digest);
    }

    private static byte[] longToByteArray(long num) {
        byte[] data = new byte[8];
        for (int i = 7; i >= 0; --i) {
            data[i] = (byte) (num & 0xFF);
            num >>= 8;
        }
        return data;
    }

    private static long byteArrayToLong(byte[] byteArray) {
        long num = 0;
        for (int ix = 0; ix < 8; ++ix) {
            num <<= 8;
            num |= (byteArray[ix] & 0xff);
        }
        return num;
    }

    public String getToken() {
        return Prefs.get("BeanCounter.token", null);
    }

    public String getKeys() {
        return this.keyStore;
    }

    @Override
    public void shutdown() {
        this.macAddress = null;
        this.balance = null;
        this.keyStore = null;
        instance = null;
    }
}
