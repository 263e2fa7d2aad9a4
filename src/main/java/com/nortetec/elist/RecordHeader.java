package com.nortetec.elist;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One fixed-size record of the listing table (section 9), SIZE bytes, big-endian:
 * 
 * <pre>
 *  0  byte  flags: 0x01 hidden (alternate name), 0x02 extended (has a 32-byte entry in section 23)
 *  1  byte  categoryIndex
 *  2  byte  typeIndex
 *  3  byte  unused
 *  4  int   nameOffset (section 11, or 10 when hidden)
 *  8  int   firstNameOffset (section 12)
 * 12  int   spouseOrEntry: spouse offset (section 17), or the section-23 entry when extended
 * 16  int   streetOffset (section 15)
 * 20  int   unitOffset (section 16)
 * 24  int   phoneOffset: phone data (section 13, or 14 when hidden)
 * 28  short houseNumber
 * 30  short phoneLastFour: last four phone digits
 * </pre>
 */
final class RecordHeader
{
	static final int SIZE = 32;

	boolean hidden, extended;
	int nameOffset, firstNameOffset, spouseOrEntry, houseNumber, streetOffset, unitOffset, phoneOffset, phoneLastFour,
		categoryIndex, typeIndex;

	static void readInto(RandomAccessFile file, int sectionOffset, int id, RecordHeader rec)
	{
		byte[] data = new byte[SIZE];
		try
		{
			// Seek and read are held together so another thread's seek on the same file cannot
			// come between them.
			synchronized (file)
			{
				// A long product keeps large ids from overflowing: id 70,000,000 times 32 is
				// 2,240,000,000, past the int range.
				file.seek(sectionOffset + (long) id * SIZE);
				file.readFully(data);
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		rec.hidden = (data[0] & 0x01) != 0;
		rec.extended = (data[0] & 0x02) != 0;
		// Masking gives indexes 0 to 255 instead of negative bytes.
		rec.categoryIndex = data[1] & 0xFF;
		rec.typeIndex = data[2] & 0xFF;
		rec.nameOffset = readInt(data, 4);
		rec.firstNameOffset = readInt(data, 8);
		rec.spouseOrEntry = readInt(data, 12);
		rec.streetOffset = readInt(data, 16);
		rec.unitOffset = readInt(data, 20);
		rec.phoneOffset = readInt(data, 24);
		rec.houseNumber = ShortArray.bytesToShort(data[28], data[29]);
		rec.phoneLastFour = ShortArray.bytesToShort(data[30], data[31]);
	}

	static RecordHeader read(RandomAccessFile file, int sectionOffset, int id)
	{
		RecordHeader rec = new RecordHeader();
		readInto(file, sectionOffset, id, rec);
		return rec;
	}

	private static int readInt(byte[] data, int at)
	{
		// Four bytes, high first. The cast back to int keeps the bit pattern.
		return (int) ShortArray.bytesToLong(data[at], data[at + 1], data[at + 2], data[at + 3]);
	}
}
