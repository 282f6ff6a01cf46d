/*
 * Reads and writes the settings of one FTP access point in its own preferences node, each setter
 * saving at once, and opens a connected, logged-in client from them. The password is stored
 * AES-GCM encrypted, together with KEY and IV entries written by the same setPassword call, and
 * getPassword reverses those steps. createClient() gathers every stored value, decrypting the
 * password, and hands them to the static createClient, which connects, logs in, switches to
 * passive binary transfer and changes folder, disconnecting on each failure.
 */
package fr.valdetia.rhomeo.core.preferences.ftp;

import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.util.EncryptionResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Settings of one FTP access point: address, port, working folder, login and password. Each
 * setter saves at once; the password is saved encrypted.
 */
public class FTPAccess {

    /**
     * These are the entry names kept on disk, so renaming one loses the values saved by earlier
     * runs.
     */
    private static final String ADRESS = "adress", PORT = "port", DIR = "workingDir", LOGIN = "login",
            PASSWORD = "password", KEY = "key", IV = "iv";

    /**
     * Node of this access point, handed in by FTPPreferences; all instances built on the same node
     * read and write the same values.
     */
    private final Preferences node;

    FTPAccess(final Preferences node) {
        this.node = node;
    }

    public String getAdress() {
        return node.get(ADRESS, null);
    }

    public void setAdress(String adress) {
        put(ADRESS, adress);
    }

    public Integer getPort() {
        // An unset port reads as FTP.DEFAULT_PORT, 21.
        return node.getInt(PORT, FTP.DEFAULT_PORT);
    }

    public void setPort(Integer port) {
        // null stores the default port instead of removing the entry, so getPort never returns
        // null.
        node.putInt(PORT, port == null ? FTP.DEFAULT_PORT : port);
    }

    public String getWorkingDir() {
        return node.get(DIR, null);
    }

    public void setWorkingDir(String dir) {
        put(DIR, dir);
    }

    public String getLogin() {
        return node.get(LOGIN, null);
    }

    public void setLogin(String login) {
        put(LOGIN, login);
    }

    /**
     * Preferences.put rejects a null value, so null removes the entry and the getters then fall
     * back to null.
     */
    private void put(final String key, final String value) {
        if (value == null) {
            node.remove(key);
        } else {
            node.put(key, value);
        }
    }

    /**
     * @return The decrypted password, null when none is saved.
     */
    public String getPassword() throws GeneralSecurityException {
        // Decryption needs the KEY and IV entries written by the same setPassword call as
        // PASSWORD; with mismatched entries the 128-bit GCM tag check fails and doFinal throws a
        // GeneralSecurityException.
        final String output = node.get(PASSWORD, null);
        if (output == null) {
            return null;
        }
        final Base64.Decoder b64 = Base64.getDecoder();
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(b64.decode(node.get(KEY, "")), "AES"),
                new GCMParameterSpec(128, b64.decode(node.get(IV, ""))));
        return new String(cipher.doFinal(b64.decode(output)), StandardCharsets.UTF_8);
    }

    public void setPassword(final String password) throws GeneralSecurityException {
        if (password == null) {
            // Only the password entry is removed; KEY and IV remain, but getPassword returns null
            // before reading them.
            node.remove(PASSWORD);
            return;
        }
        // Each call draws a new key and IV, so saving the same password twice stores different
        // texts; the three entries have to be written together for getPassword to work.
        final EncryptionResult result = encrypt(password);
        final Base64.Encoder b64 = Base64.getEncoder();
        node.put(PASSWORD, result.getOutput());
        node.put(KEY, b64.encodeToString(result.getKey()));
        node.put(IV, b64.encodeToString(result.getSecureRandom()));
    }

    /**
     * Generates a fresh 128-bit AES key and a random 12-byte GCM IV, then encrypts the UTF-8
     * bytes; the ciphertext with its appended tag comes back Base64-encoded, while key and IV come
     * back raw for the caller to encode.
     */
    private static EncryptionResult encrypt(final String clear) throws GeneralSecurityException {
        final KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        final byte[] key = generator.generateKey().getEncoded();
        final byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return new EncryptionResult(Base64.getEncoder().encodeToString(cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8))), key, iv);
    }

    /**
     * Connects to this access point, logs in and goes to its working folder.
     */
    public FTPClient createClient() throws IOException, GeneralSecurityException {
        // getPort's Integer is unboxed into the int parameter, and a failing decryption stops the
        // call before any connection is attempted.
        return createClient(getAdress(), getPort(), getWorkingDir(), getLogin(), getPassword());
    }

    /**
     * Connects to a server, logs in and goes to the given folder.
     *
     * @return The connected client, or null when the server does not answer positively.
     * @throws IOException When the connection, the login or the change of folder fails.
     */
    public static FTPClient createClient(String adress, int port, String dir, String login, String pw) throws IOException {
        final FTPClient client = new FTPClient();
        client.setConnectTimeout(RhomeoCore.CONNECTION_TIMEOUT);
        client.setDefaultTimeout(RhomeoCore.READ_TIMEOUT);
        client.connect(adress, port);
        // A negative greeting ends the attempt without an exception: the caller gets null and has
        // to check for it.
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            client.disconnect();
            return null;
        }
        // The socket timeout is set only after connect, as it applies to the socket that connect
        // opened.
        client.setSoTimeout(RhomeoCore.READ_TIMEOUT);
        // A missing login falls back to anonymous with an empty password, and a missing password
        // alone is sent as empty.
        if (!client.login(login == null ? "anonymous" : login, pw == null ? "" : pw)) {
            client.disconnect();
            throw new IOException("Identifiant ou mot de passe refusé par le serveur FTP.");
        }
        // Transfers on the returned client run in passive mode and binary type, so files pass byte
        // for byte.
        client.enterLocalPassiveMode();
        client.setFileType(FTP.BINARY_FILE_TYPE);
        // A null or empty folder keeps the server's login folder; a folder that cannot be entered
        // disconnects and throws, so a client is never returned in the wrong folder.
        if (dir != null && !dir.isEmpty() && !client.changeWorkingDirectory(dir)) {
            client.disconnect();
            throw new IOException("Dossier introuvable sur le serveur FTP : " + dir);
        }
        return client;
    }
}
