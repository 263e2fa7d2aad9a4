/*
 * Reads and writes big-endian 16-bit values in a byte array, addressed by short index. Static
 * helpers join two or four bytes into unsigned ints.
 */
package com.nortetec.elist;

public final class ShortArray  {

	byte[] data;

	public ShortArray(int length) {
		data = new byte[length * 2];
	}

	public ShortArray(byte[] buffer) {
		data = buffer;
	}

	final public int getShort(int shortOffset) {
		return ShortArray.bytesToShort(data[shortOffset*2], data[shortOffset*2 + 1]);		
	}

	/**
	 * @param value  value to store 
	 * @param offset offset in shorts into the array 
	 */
	final public void setShort(int value, int offset) {
		data[offset * 2] = (byte)((value>>8) & 0xFF);
		data[offset * 2 + 1] = (byte)(value & 0xFF);
	}

	public static int bytesToShort(byte valA, byte valB) {
		// Masking with 0xFF stops sign extension; for example, bytes 0x12 and 0xF0 give 0x12F0,
		// which is 4848.
		return (valA & 0x0FF) << 8 | (valB & 0x0FF);
	}

	public static long bytesToLong(byte valA, byte valB, byte valC, byte valD) {
		return 
				(valA & 0x0FFL) << 24 
				| (valB & 0x0FFL) << 16 
				| (valC & 0x0FFL) << 8 
				| (valD & 0x0FFL);		
	}
}
