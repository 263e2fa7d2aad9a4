package com.nortetec.elist;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Marks the start of the buffer so that a later reset() returns to the first byte.
 */
public final class ResettableInputStream extends DataInputStream {

	public ResettableInputStream(ByteArrayInputStream fileInputStream) {
		super(fileInputStream);
	     try {
		     // mark the start so the stream can be reset to it later
		     in.mark(Integer.MAX_VALUE) ;
		     // reset() right after mark leaves the position at the start.
		     reset();
	     } catch (IOException e) {}
	}
}
