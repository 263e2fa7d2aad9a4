package com.nortetec.elist;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class CipherUtil {

	public static String encrypt(String psKey, String psPlainText) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		byte[] key = deriveKey(psKey.getBytes("UTF-8"));

		byte[] plainBytes = psPlainText.getBytes();
		
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES");

		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		byte[] encrypedBytes = cipher.doFinal(plainBytes);
		return toHex(encrypedBytes);
	}
	
	/**
	 * Derives a 128 bit AES key from the SHA-1 digest of the given bytes.
	 * @param psKey
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	private static byte[] deriveKey(byte[] psKey) throws NoSuchAlgorithmException {
		return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(psKey), 16);
	}

	public static String decrypt(String psKey, String psEncrypedText) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		byte[] key = deriveKey(psKey.getBytes());
		
		byte[] encrypedBytes = new byte[psEncrypedText.length() / 2];		
		for(int index=0; index<encrypedBytes.length; ++index) {			
			String bytehex = psEncrypedText.substring(index*2,index*2+2);
			encrypedBytes[index] = Integer.valueOf(bytehex,16).byteValue();								
		}
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, keySpec);
		byte[] plaintextbytes = cipher.doFinal(encrypedBytes);
		return new String(plaintextbytes);
	}
		
	private static String toHex(byte bytes[]) {

		final String hexDigits = "0123456789ABCDEF";
		
		if(bytes != null) {        	
        	StringBuffer strbuf = new StringBuffer(bytes.length*2);
        	int j;
        	for (int i=0;i<bytes.length;i++) {
        		j = bytes[i];
        		strbuf.append(hexDigits.charAt((j>>4)&0x0f)).append(hexDigits.charAt(j&0x0f));        	
        	} 
        	return strbuf.toString();
        } else return "";	
	}
}
