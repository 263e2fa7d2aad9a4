package com.nortetec.elist;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Parses a fixed-layout header: 16 names of 16 bytes, 19 type names of 16 bytes, three shorts,
 * then an 8-byte edition, a 16-byte date and a 16-byte url.
 */
final class FileHeader{

protected String []headerNames = new String [17], typeNames = new String [19];
protected String edition, date, url;
protected int recordCount, recordSize;
protected short version;

FileHeader(byte[] data) throws IOException{
	try {
		ResettableInputStream file = new ResettableInputStream( new ByteArrayInputStream(data, 0, data.length));
		// Bytes beyond those just read stay in the buffer and are passed to fromCString as well;
		// a zero ends the 8-byte edition.
		byte [] bArray = new byte [32];
		for(int q=0; q<16; q++){
			file.read(bArray, 0, 16);
			headerNames[q] = StringReader.fromCString(bArray);
		}
		// The last two name slots are overwritten with fixed values.
		headerNames[16]="All";
		headerNames[15]="YellowPages";
		for(int q=0; q<19; q++){
			file.read(bArray, 0, 16);
			typeNames[q] = StringReader.fromCString(bArray);
		}
		this.version = file.readShort();
		this.recordCount = file.readUnsignedShort();
		this.recordSize = file.readUnsignedShort();
		file.read(bArray, 0, 8);
		bArray[8] = 0;
		this.edition = StringReader.fromCString(bArray);
		file.read(bArray, 0, 16);
		this.date = StringReader.fromCString(bArray);
		file.read(bArray, 0, 16);
		this.url = StringReader.fromCString(bArray);
		file.close();
	} catch (IOException e) {
		System.out.println("Error reading header");
		throw new IOException("IO Error");
	}
}
}
