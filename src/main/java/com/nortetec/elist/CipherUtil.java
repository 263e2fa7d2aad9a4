/*
 * Encrypts and decrypts strings under a password with AES in CBC mode, deriving the key with
 * PBKDF2 from the password and a random salt. encrypt writes the salt, IV and ciphertext as one
 * uppercase hex string. decrypt parses that string back, taking bytes 0-15 as the salt, bytes
 * 16-31 as the IV and the rest as ciphertext. Both methods must therefore agree on this layout and
 * on the key derivation parameters.
 */
package com.nortetec.elist;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class CipherUtil {

	/**
	 * The text is the hex of a random 16-byte salt, a random 16-byte IV and the AES/CBC cipher
	 * text.
	 */
	public static String encrypt(String psKey, String psPlainText) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, InvalidKeySpecException, InvalidAlgorithmParameterException {

		// A fresh salt and IV on each call make the same input encrypt to different text every
		// time, so outputs can only be compared by decrypting them.
		byte[] salt = new byte[16], iv = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(salt);
		random.nextBytes(iv);
		byte[] key = deriveKey(psKey, salt);

		byte[] plainBytes = psPlainText.getBytes();
		
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
		byte[] encrypedBytes = cipher.doFinal(plainBytes);
		return toHex(salt) + toHex(iv) + toHex(encrypedBytes);
	}
	
	/**
	 * Derives a 128 bit AES key from the password and salt with PBKDF2 (HMAC-SHA1).
	 * @param psKey
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	private static byte[] deriveKey(String psKey, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// The 10000 iterations and the 128-bit length must match between encrypt and decrypt,
		// since decrypt re-derives the key from the embedded salt.
		PBEKeySpec spec = new PBEKeySpec(psKey.toCharArray(), salt, 10000, 128);
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
	}

	public static String decrypt(String psKey, String psEncrypedText) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, InvalidKeySpecException, InvalidAlgorithmParameterException {

		// Two hex characters make one byte; for example, "1F" parses to 31. An odd trailing
		// character is dropped by the integer division.
		byte[] encrypedBytes = new byte[psEncrypedText.length() / 2];		
		for(int index=0; index<encrypedBytes.length; ++index) {			
			String bytehex = psEncrypedText.substring(index*2,index*2+2);
			encrypedBytes[index] = Integer.valueOf(bytehex,16).byteValue();								
		}
		byte[] key = deriveKey(psKey, Arrays.copyOfRange(encrypedBytes, 0, 16));
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(encrypedBytes, 16, 16));
		byte[] plaintextbytes = cipher.doFinal(encrypedBytes, 32, encrypedBytes.length - 32);
		return new String(plaintextbytes);
	}
		
	private static String toHex(byte bytes[]) {

		final String hexDigits = "0123456789ABCDEF";
		
		// A null array yields an empty string instead of throwing.
		if(bytes != null) {        	
        	StringBuffer strbuf = new StringBuffer(bytes.length*2);
        	int j;
        	for (int i=0;i<bytes.length;i++) {
        		// Each byte is sign-extended to int, but the masks keep only its two nibbles; for
        		// example, -1 becomes "FF".
        		j = bytes[i];
        		strbuf.append(hexDigits.charAt((j>>4)&0x0f)).append(hexDigits.charAt(j&0x0f));        	
        	} 
        	return strbuf.toString();
        } else return "";	
	}
}
