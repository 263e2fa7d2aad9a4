package com.nortetec.elist;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One fixed-size record of the listing table (section 9), SIZE bytes, big-endian:
 * 
 * <pre>
 *  0  byte  flags: 0x01 hidden (alternate name), 0x02 deleted (has a 32-byte entry in section 23)
 *  1  byte  level: category index
 *  2  byte  height: type index
 *  3  byte  unused
 *  4  int   firstChild: name offset (section 11, or 10 when hidden)
 *  8  int   nextSibling: first name offset (section 12)
 * 12  int   next: spouse offset (section 17), or the section-23 entry when deleted
 * 16  int   count: street offset (section 15)
 * 20  int   width: unit offset (section 16)
 * 24  int   size: phone data offset (section 13, or 14 when hidden)
 * 28  short prevSibling: house number
 * 30  short offset: last four phone digits
 * </pre>
 */
final class RecordHeader
{
	static final int SIZE = 32;

	boolean hidden, deleted;
	int firstChild, nextSibling, next, prevSibling, count, width, size, offset, level, height;

	static void readInto(RandomAccessFile file, int sectionOffset, int id, RecordHeader rec)
	{
		byte[] data = new byte[SIZE];
		try
		{
			synchronized (file)
			{
				file.seek(sectionOffset + (long) id * SIZE);
				file.readFully(data);
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		rec.hidden = (data[0] & 0x01) != 0;
		rec.deleted = (data[0] & 0x02) != 0;
		rec.level = data[1] & 0xFF;
		rec.height = data[2] & 0xFF;
		rec.firstChild = readInt(data, 4);
		rec.nextSibling = readInt(data, 8);
		rec.next = readInt(data, 12);
		rec.count = readInt(data, 16);
		rec.width = readInt(data, 20);
		rec.size = readInt(data, 24);
		rec.prevSibling = ShortArray.bytesToShort(data[28], data[29]);
		rec.offset = ShortArray.bytesToShort(data[30], data[31]);
	}

	static RecordHeader read(RandomAccessFile file, int sectionOffset, int id)
	{
		RecordHeader rec = new RecordHeader();
		readInto(file, sectionOffset, id, rec);
		return rec;
	}

	private static int readInt(byte[] data, int at)
	{
		return (int) ShortArray.bytesToLong(data[at], data[at + 1], data[at + 2], data[at + 3]);
	}
}
