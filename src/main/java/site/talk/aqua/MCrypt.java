/*
 * Encrypts UTF-8 text and decrypts hex ciphertext with AES in CBC mode, building a fresh cipher on
 * each call from a fixed key and IV. encrypt returns raw bytes, which callers turn into lowercase
 * hex with bytesToHex before sending; decrypt takes that hex form back through hexToBytes.
 */
package site.talk.aqua;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * サーバーとの通信データの暗号化: AES/CBC/PKCS5Padding、固定の鍵とIV、16進文字列。
 */
public class MCrypt {

    /**
     * Each is 16 ASCII bytes, so the cipher runs as AES-128 and the IV fills exactly one block.
     */
    private static final byte[] KEY = "aquatalk0key2016".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "aquatalk00iv2016".getBytes(StandardCharsets.US_ASCII);
    private static final String HEX = "0123456789abcdef";

    //UTF-8の平文 → 暗号バイト列
    public byte[] encrypt(String text) throws Exception {
        // Null or empty text yields an empty array without touching the cipher, so a round trip of
        // empty text stays empty.
        if (text == null || text.length() == 0) {
            return new byte[0];
        }
        return cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    //16進の暗号文 → 平文のバイト列(パディングなし)
    public byte[] decrypt(String code) throws Exception {
        // The trim lets a reply with a trailing newline decrypt; whitespace inside the hex still
        // fails in parseInt.
        if (code == null || code.trim().length() == 0) {
            return new byte[0];
        }
        return cipher(Cipher.DECRYPT_MODE).doFinal(hexToBytes(code.trim()));
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking after the shift drops the sign bits: byte -1 gives (-1 >> 4) & 0x0f = 15 and
            // -1 & 0x0f = 15, so "ff".
            sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
        }
        return sb.toString();
    }

    private static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // parseInt reads either letter case; values above 127 wrap in the cast, so "ff" is 255
            // and becomes -1.
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }
}
