/*
 * Base for game screens hosted by a GameCanvas: it turns key events into a polled flag, paces
 * frames, passes sound and image calls to the canvas, and reads packed game data. Data comes from
 * numbered .res files that loadResource loads into a buffer shared by every screen through static
 * fields, after which seekResource, readRange and the typed readers walk it through resOffset.
 * Chunk positions are packed ints whose low 16 bits count 2-byte units. Images are stored as a
 * small header, pixel data and a palette, which makePng wraps in PNG chunks using the CRC table
 * each constructor builds.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class BaseScreen
{
	/**
	 * Set by GameCanvas.setScreen to the canvas buffer's Graphics, so drawing here lands in the
	 * off-screen image that paint copies out.
	 */
	public Graphics graphics = null;
	public GameCanvas canvas = null;
	
	/**
	 * The CRC table is static and must exist before makePng runs, so each new screen rebuilds it.
	 */
	public BaseScreen()
	{
		initCrcTable();
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// Screen
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public synchronized void tick() {}
	public void onKeyReleased(int key) {}
	public void onKeyPressed(int key) {}
	
	/**
	 * Written by GameCanvas.keyPressed on the event thread and read by the game loop; keyPending
	 * is volatile so the loop sees the change without locking.
	 */
	public int lastKey = 0;
	public volatile boolean keyPending = false;
	
	/**
	 * Unlike consumeKeyPressed, this clears the flag whether or not a key arrived, and returns the
	 * last key even if it was already read.
	 */
	public final int getKey()
	{
		keyPending = false;
		return lastKey;
	}
	
	public final boolean consumeKeyPressed()
	{
		boolean kpressed = keyPending;
		// Clearing only a set flag keeps a spinning caller from wiping a key that just arrived.
		if (kpressed) keyPending = false;
		return kpressed;
	}
	
	/**
	 * Draws through the canvas's own Graphics with a full-screen clip, so any clip left by earlier
	 * drawing does not limit the black fill.
	 */
	public final void clearScreen()
	{
		canvas.graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
		canvas.graphics.setColor(0, 0, 0);
		canvas.graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
	}
	
	public final void resetClip()
	{
		graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
	}
	
	/**
	 * Tries large, medium, then small, and stops at the first font shorter than a line (screen
	 * height divided by lines). Example: 220 and 5 lines give 44; if large is 50 and medium 40,
	 * medium breaks the loop, differences are 4 and 6, so medium wins.
	 */
	public final Font chooseFont(int face, int style, int lines)
	{
		Font selectedFont = null;
		Font font = null;
		int fontHeight = 0;
		int selectedFontHeight = 0;
		int[] fontSizes = {Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL};
		int winHeight = canvas.screenHeight / lines;
		
		for (int fi = 0; fi < fontSizes.length; fi++)
		{
			font = Font.getFont(face, style, fontSizes[fi]);
			fontHeight = font.getHeight();
			if (fontHeight < winHeight) break;
			selectedFont = font;
			selectedFontHeight = fontHeight;
		}
		
		// Here font is the last size tried; if even small was not shorter than a line, font and
		// selectedFont are both small and small is returned.
		int fontHeightDiff = winHeight - fontHeight;
		if (fontHeightDiff < 0) fontHeightDiff = 0 - fontHeightDiff;
		
		// select the font that better fits the window
		if (selectedFont == null) return font;

		// selectedFont is the smallest size that was still at least a line tall; the closer of it
		// and the first shorter font is returned, and ties go to selectedFont.
		int selectedFontHeightDiff = winHeight - selectedFontHeight;
		if (selectedFontHeightDiff < 0) selectedFontHeightDiff = 0 - selectedFontHeightDiff;
		if (fontHeightDiff < selectedFontHeightDiff) return font;
		
		return selectedFont;
	}
	
	/**
	 * Paces frames at interval ms and returns true only when lateness, capped at one interval,
	 * reaches a whole interval. Example with interval 50: if the previous deadline was 1000 and
	 * the call comes at 1120, no sleep happens, slack becomes 120, is capped to 50, and true is
	 * returned with slack kept.
	 */
	public final boolean throttle(long interval)
	{
		if (interval == 0) {
			canvas.syncFrame();
			slack = 0;
			lastTime = -1;
			return false;
		}
		
		// Carried slack moves the wake-up earlier, so after a late frame the next sleep is
		// shortened by that much.
		targetTime = System.currentTimeMillis() + slack;
		
		if (lastTime < 0) {
			lastTime = System.currentTimeMillis();
		}
		
		try {
			if (targetTime < lastTime) {
				Thread.sleep(lastTime - targetTime);
			}
			
			targetTime = System.currentTimeMillis();
			
			// Slack grows by how far past the deadline the thread woke, and shrinks if it woke
			// early because of carried slack.
			slack += targetTime - lastTime;
			
			if (slack > interval) {
				slack = interval;
			}
		} catch (Exception ex)
		{
			// do nothing
		}
		
		// lastTime now holds the next frame's deadline, not the last frame's time.
		lastTime = System.currentTimeMillis() + interval;
		
		// Any lateness under one interval is dropped, so only a full interval behind is carried to
		// the next call.
		if (slack < interval)
		{
			slack = 0;
			return false;
		}
		return true;
	}
	
	/**
	 * Waits only through the canvas's per-frame sync; interval has no effect here.
	 */
	public final void syncFrame(long interval)
	{
		canvas.syncFrame();
	}
	
	/**
	 * State for throttle: lastTime is -1 until the first paced call, and an interval of 0 resets
	 * all three.
	 */
	public long targetTime = -1;
	public long lastTime = -1;
	public long slack = 0;
	
	public final int loadSound(int index)
	{
		return canvas.loadSound(index);
	}
	
	public final void playSound(int id, int loopCount, int priority)
	{
		canvas.playSound(id, loopCount, priority);
	}
	
	public final void stopSound(int id)
	{
		canvas.stopSound(id);
	}
	
	public final void stopAllSounds()
	{
		canvas.stopAllSounds();
	}
	
	public final Image getImage(int id)
	{
		return canvas.getImage(id);
	}
	
	public final void setImage(int id, Image image)
	{
		canvas.setImage(id, image);
	}
	
	public final Image createImage(int id, int width, int height)
	{
		return canvas.createImage(id, width, height);
	}

	/**
	 * The first two bytes of the resource give row and column counts (0 to 255 each), then rows
	 * follow in order; any failure returns the table as far as it got, or null.
	 */
	public final byte[][] readByteTable(String name)
	{
		int i;
		byte table[][] = null;
		
		try
		{
			InputStream is = this.getClass().getResourceAsStream(name);
			int iCount = is.read();
			int jCount = is.read();
			
			table = new byte[iCount][jCount];
			for (i = 0; i < iCount; i++) is.read(table[i], 0, jCount);
			is.close();
		} catch (Exception e) {}
		
		return table;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// Resources
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public static int resId = -1;
	/**
	 * Shared by all screens: resId is the loaded file number, resOffset the byte position in it,
	 * and resBuffer the loaded bytes, which the readers prefer over resStream when set.
	 */
	public static int resOffset = 0;
	public static InputStream resStream = null;
	public static byte[] resBuffer;
	
	/**
	 * Reads record 1 as an int count followed by that many ints, in the format saveIntArray
	 * writes; array must hold at least count entries, and failures leave the rest unchanged.
	 */
	public final void loadIntArray(String name, int[] array)
	{
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);
			int count = dis.readInt();
			for (int i = 0; i < count; i++)
			{
				array[i] = dis.readInt();
			}
		} catch (Exception e) {}
		// If opening failed rs is null, and the resulting exception is swallowed here.
		try {
			rs.closeRecordStore();
		} catch (Exception e) {}
	}
	
	/**
	 * Writes the array length as an int, then each entry as a big-endian int, into record 1 of the
	 * named store.
	 */
	public final void saveIntArray(String name, int[] dataArray)
	{
		int i;
		RecordStore rs = null;
		
		int count = dataArray.length;
		
		RecordStore.listRecordStores();
		try
		{
			// create buffer
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// write entries count
			dos.writeInt(count);
			
			// write array entries
			for (i = 0; i < count; i++) dos.writeInt(dataArray[i]);
			
			// write buffer to record
			byte data[] = baos.toByteArray();
			
			// The single record, ID 1, which loadIntArray reads, is written over in place, so a
			// failed write keeps the old data.
			System.gc();
			rs = RecordStore.openRecordStore(name, true);
			
			try
			{
				if (rs.getNumRecords() > 0) rs.setRecord(1, data, 0, data.length);
				else rs.addRecord(data, 0, data.length);
			} catch (Exception e) {}
		}
		catch (Exception e) {}
		try
		{
			if (rs != null)
			{
				rs.closeRecordStore();
				rs = null;
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * The low 4 bits of id pick the file and the rest give its size in bytes. Example: id 0x1233
	 * loads "3.res" and reads 0x123 (291) bytes. Returns 0 in every case.
	 */
	public final int loadResource(int id, int flags)
	{
		if (id < 0) return 0;
		int resType = id & 0xF;
		int size = id >> 4;
		
		String name = new StringBuffer().append(resType).append(".res").toString();
		
		System.gc();
		
		try
		{
			// Without bit 0 of flags, asking for the file already loaded keeps the current buffer
			// and offset; seekResource passes 0x01 to force a reload.
			if (resId == resType && (flags & 0x01) == 0x00) { return 0; }
			
			// reload the resource file
			
			closeResource();
			
			resStream = this.getClass().getResourceAsStream(name);
			resId = resType;
			resOffset = 0;
			
			// preload data to memory
			
			resBuffer = new byte[size];
			// readFully fails if the file is shorter than size, and the exception is swallowed
			// with resBuffer left allocated.
			new DataInputStream(resStream).readFully(resBuffer, 0, size);
			resStream.close();
			resStream = null;
		} catch (Exception e) {}
		
		return 0;
	}
	
	/**
	 * Closes any open stream and rewinds resOffset; resBuffer is left as it is, so buffered reads
	 * still work afterwards.
	 */
	public final void closeResource()
	{
		try
		{
			if (resStream != null)
			{
				resStream.close();
				resStream = null;
			}
		} catch (Exception e) {}
		resOffset = 0;
		
		System.gc();
	}
	
	/**
	 * The low 16 bits count 2-byte units, so offset 5 moves to byte 10.
	 */
	public final void seekResource(int offset)
	{
		offset = (offset & 0xFFFF) << 1;
		
		if (resBuffer != null) { resOffset = offset; return; }
		
		try
		{
			// A stream cannot move back, so a backward seek reopens the file and skips from its
			// start; a forward one skips only the gap.
			if (offset < resOffset) loadResource(resId, 0x01);
			else offset -= resOffset;
			
			resStream.skip(offset);
			resOffset += offset;
		} catch (Exception e) {}
	}
	
	/**
	 * Both ends count 2-byte units in their low 16 bits, and end's high 16 bits add extra bytes.
	 * Example: begin 4 and end 0x0001000A give bytes 8 to 21, a size of 13.
	 */
	public final byte[] readRange(int begin, int end)
	{
		int offset = (begin & 0xFFFF) << 1;
		
		int size = ((end & 0xFFFF) << 1) + (end >> 0x10) - offset;
		byte[] data = new byte [size];
		
		if (resBuffer != null)
		{
			System.arraycopy(resBuffer, offset, data, 0, size);
			resOffset = offset + size;
			return data;
		}
		
		seekResource(begin);
		
		try
		{
			resStream.read(data, 0, size);
			resOffset += size;
		} catch (Exception e) {}
		
		return data;
	}
	
	/**
	 * Reads from the current resOffset without seeking, so it continues wherever the last read or
	 * seek left off.
	 */
	public final byte[] readBytes(int size)
	{
		byte[] data = new byte [size];
		
		if (resBuffer != null)
		{
			System.arraycopy(resBuffer, resOffset, data, 0, size);
			resOffset += size;
			return data;
		}
		
		try
		{
			resStream.read(data, 0, size);
			resOffset += size;
		} catch (Exception e) {}
		
		return data;
	}
	
	/**
	 * Masking turns a signed buffer byte into 0 to 255; on the stream path an end-of-stream -1
	 * comes back as 255.
	 */
	public final int readUnsignedByte()
	{
		int data = 0;
		
		if (resBuffer != null) data = resBuffer[resOffset++]; else
		{
			try
			{
				data = resStream.read();
				resOffset++;
			} catch (Exception e) {}
		}
		
		return data & 0xFF;
	}
	
	/**
	 * Passing the same id as both ends makes the 2-byte offsets cancel, so the high 16 bits are
	 * the chunk length in bytes. Example: 0x00030004 reads 3 bytes from byte 8.
	 */
	public final byte[] readChunk(int id)
	{
		return readRange(id, id);
	}
	
	/**
	 * The header is big-endian: header size, data size, palette count, width, height, bit depth
	 * and the transparency byte. Header bytes from position 11 up to hdrSize are skipped. The
	 * palette follows the data as 3-byte RGB entries.
	 */
	public final Image readImage(int id)
	{
		Image img = null;
		seekResource(id);
		
		try
		{
			// header
			
			int hdrSize = (readUnsignedByte() << 8) | readUnsignedByte();
			int chnkSize = (readUnsignedByte() << 8) | readUnsignedByte();
			int clutCount = readUnsignedByte();
			
			int w = (readUnsignedByte() << 8) | readUnsignedByte();
			int h = (readUnsignedByte() << 8) | readUnsignedByte();
			
			int bpc = readUnsignedByte();
			int transix = readUnsignedByte();
			
			// The fields above take 11 bytes, so a larger hdrSize leaves extra header bytes to
			// skip.
			for (int i = 11; i < hdrSize; i++) readUnsignedByte();
			
			// chunk
			
			byte[] img_data = readBytes(chnkSize);
			byte[] img_clut = readBytes(clutCount * 3);
			
			// A failure in any read or in makePng yields null.
			img = makePng(w, h, bpc, transix, img_data, img_clut);
		} catch (Exception e) {}
		
		return img;
	}
	
	public final int[] readIntArray(int id)
	{
		return readIntArray(id, false);
	}
	
	/**
	 * Byte 0 is ignored and byte 1 gives the bits per value, in whole bytes. Values are big-endian
	 * unless reverseBO is set, so 0x12 0x34 gives 0x1234, or 0x3412 when reversed. The count is
	 * the chunk length less these two bytes, shifted by the high nibble of byte 1.
	 */
	public final int[] readIntArray(int id, boolean reverseBO)
	{
		byte[] data = readChunk(id);
		
		// the first byte is skipped, the second one holds the bits per value
		int offset = 0;
		offset++;
		int dataType = data[offset++] & 0xFF;
		int pointBits = dataType;
		// Subtraction binds before the shift, so the count is (length - 2) shifted by the high
		// nibble of byte 1. Example: type 0x10 (16 bits) gives (length - 2) / 2 values, and type
		// 0x08 gives length - 2.
		int pointCount = data.length - offset >> (dataType >> 4);
		
		int[] pt = new int[pointCount];
		
		for (int i = 0; i < pointCount; i++)
		{
			// Big-endian takes the first byte at the highest shift; for 16 bits that is shifts 8
			// then 0, and reversed order is 0 then 8.
			if (reverseBO == false)
			for (int shift = pointBits - 8; shift >= 0; shift -= 8)
			{ pt[i] |= (data[offset++] & 0xFF) << shift; }
			
			else for (int shift = 0; shift < pointBits; shift += 8)
			{ pt[i] |= (data[offset++] & 0xFF) << shift; }
		}
		
		System.gc();
		
		return pt;
	}
	
	/**
	 * The chunk holds an int count followed by strings in DataInput's UTF form; on failure the
	 * result is null or partly filled.
	 */
	public final String[] readStringArray(int id)
	{
		String[] values = null;
		
		ByteArrayInputStream bais = new ByteArrayInputStream(readChunk(id));
		DataInputStream dis = new DataInputStream(bais);
		
		try
		{
			int count = dis.readInt();
			values = new String[count];
			for (int i = 0; i < count; i++) values[i] = dis.readUTF();
			dis.close();
			bais.close();
		} catch (Exception e) {}
		
		bais = null;
		dis = null;
		
		System.gc();
		
		return values;
	}
	
	/**
	 * Signature and IHDR chunk of an indexed image; makePng writes width into bytes 18-19, height
	 * into 22-23 and bit depth into 24, and the CRC covers bytes 12 to the end.
	 */
	public static final byte PNG_HEADER[] = {
		(byte)0x89, 'P', 'N', 'G', '\r', '\n', (byte)0x1A, '\n',
		0x00, 0x00, 0x00, 0x0D, 'I', 'H', 'D', 'R',
		0x00, 0x00, 0x00, 0x00,	0x00, 0x00, 0x00, 0x00,
		0x00, 0x03, 0x00, 0x00, 0x00, /* crc. */
	};
	/**
	 * The empty IEND chunk that ends the file, copied after the IDAT CRC.
	 */
	public static final byte PNG_FOOTER[] = {
		0x00, 0x00, 0x00, 0x00, 'I', 'E', 'N', 'D',
		(byte)0xAE, 0x42, 0x60, (byte)0x82
	};
	/**
	 * Built by initCrcTable; crc32 reads it without checking, so it must exist first.
	 */
	public static int crc_table[] = null;
	
	/**
	 * Builds an in-memory PNG: header, IHDR CRC, PLTE from clut, an optional one-byte tRNS, IDAT
	 * from chunk, then the footer, and decodes it through Image.createImage. Width and height only
	 * use their low 16 bits.
	 */
	public static Image makePng(int w, int h, int bpc, int trans, byte[] chunk, byte[] clut)
	{
		byte[] png_data = null;
		int png_offset = 0;
		
		try
		{
			// png object
			
			int len = PNG_HEADER.length + chunk.length + clut.length + PNG_FOOTER.length + 30;
			// A tRNS chunk takes 13 bytes: 4 length, 4 type, 1 data and 4 CRC; trans 255 writes
			// none.
			if (trans != 255) len += 13;
			png_data = new byte[len];
			System.arraycopy(PNG_HEADER, 0, png_data, 0, PNG_HEADER.length);
			
			// image dimensions
			
			png_data[19] = (byte)(w & 0x00ff);
			png_data[18] = (byte)(w >> 8);
			png_data[23] = (byte)(h & 0x00ff);
			png_data[22] = (byte)(h >> 8);
			png_data[24] = (byte)bpc;
			
			// ihdr crc
			
			png_offset = PNG_HEADER.length;
			// PNG chunk CRCs cover the type and data but not the length, so IHDR's starts at byte
			// 12, after the signature and length field.
			int crc = crc32(png_data, 12, PNG_HEADER.length - 12, -1);
			png_data[png_offset++] = (byte)((crc & 0xFF000000) >> 24);
			png_data[png_offset++] = (byte)((crc & 0x00FF0000) >> 16);
			png_data[png_offset++] = (byte)((crc & 0x0000FF00) >> 8);
			png_data[png_offset++] = (byte)(crc & 0x000000FF);
			
			// clut chunk length
			
			png_data[png_offset++] = (byte)((clut.length & 0xFF000000) >> 24);
			png_data[png_offset++] = (byte)((clut.length & 0x00FF0000) >> 16);
			png_data[png_offset++] = (byte)((clut.length & 0x0000FF00) >> 8);
			png_data[png_offset++] = (byte)(clut.length & 0x000000FF);
			
			final int CLUT_CHUNK_INT = ('P' << 24) | ('L' << 16) | ('T' << 8) | 'E';
			
			png_data[png_offset++] = (byte)((CLUT_CHUNK_INT & 0xFF000000) >> 24);
			png_data[png_offset++] = (byte)((CLUT_CHUNK_INT & 0x00FF0000) >> 16);
			png_data[png_offset++] = (byte)((CLUT_CHUNK_INT & 0x0000FF00) >> 8);
			png_data[png_offset++] = (byte)(CLUT_CHUNK_INT & 0x000000FF);
			
			// clut chunk
			
			System.arraycopy(clut, 0, png_data, png_offset, clut.length);
			
			// Starting 4 bytes back takes in the PLTE type, so the CRC covers type plus palette.
			crc = crc32(png_data, png_offset - 4, clut.length + 4, -1);
			png_offset += clut.length;
			png_data[png_offset++] = (byte)((crc & 0xFF000000) >> 24);
			png_data[png_offset++] = (byte)((crc & 0x00FF0000) >> 16);
			png_data[png_offset++] = (byte)((crc & 0x0000FF00) >> 8);
			png_data[png_offset++] = (byte)(crc & 0x000000FF);
			
			// transparency chunk
				
			if (trans != 255)
			{
				
				// transparency chunk length
				
				png_data[png_offset++] = 0;
				png_data[png_offset++] = 0;
				png_data[png_offset++] = 0;
				png_data[png_offset++] = 1;
				
				final int TRANS_CHUNK_INT = ('t' << 24) | ('R' << 16) | ('N' << 8) | 'S';
				
				png_data[png_offset++] = (byte)((TRANS_CHUNK_INT & 0xFF000000) >> 24);
				png_data[png_offset++] = (byte)((TRANS_CHUNK_INT & 0x00FF0000) >> 16);
				png_data[png_offset++] = (byte)((TRANS_CHUNK_INT & 0x0000FF00) >> 8);
				png_data[png_offset++] = (byte)(TRANS_CHUNK_INT & 0x000000FF);
				
				// transparency chunk
				
				png_data[png_offset] = (byte)trans;
				
				// crc
				
				crc = crc32(png_data, png_offset - 4, 5, -1);
				
				// The CRC was computed before moving past the data byte, over type plus that one
				// byte (5 bytes).
				png_offset += 1;
				png_data[png_offset++] = (byte)((crc & 0xFF000000) >> 24);
				png_data[png_offset++] = (byte)((crc & 0x00FF0000) >> 16);
				png_data[png_offset++] = (byte)((crc & 0x0000FF00) >> 8);
				png_data[png_offset++] = (byte)(crc & 0x000000FF);
				
			}
			
			// image chunk length
				
			png_data[png_offset++] = (byte)((chunk.length & 0xFF000000) >> 24);
			png_data[png_offset++] = (byte)((chunk.length & 0x00FF0000) >> 16);
			png_data[png_offset++] = (byte)((chunk.length & 0x0000FF00) >> 8);
			png_data[png_offset++] = (byte)(chunk.length & 0x000000FF);
			
			final int IDAT_CHUNK_INT = ('I' << 24) | ('D' << 16) | ('A' << 8) | 'T';
				
			png_data[png_offset++] = (byte)((IDAT_CHUNK_INT & 0xFF000000) >> 24);
			png_data[png_offset++] = (byte)((IDAT_CHUNK_INT & 0x00FF0000) >> 16);
			png_data[png_offset++] = (byte)((IDAT_CHUNK_INT & 0x0000FF00) >> 8);
			png_data[png_offset++] = (byte)(IDAT_CHUNK_INT & 0x000000FF);
			
			// image chunk
			
			System.arraycopy(chunk, 0, png_data, png_offset, chunk.length);
			
			// crc
			
			crc = crc32(png_data, png_offset - 4, chunk.length + 4, -1);
			
			// As with PLTE, the IDAT CRC was computed over type and data before the offset moved
			// past the data.
			png_offset += chunk.length;
			png_data[png_offset++] = (byte)((crc & 0xFF000000) >> 24);
			png_data[png_offset++] = (byte)((crc & 0x00FF0000) >> 16);
			png_data[png_offset++] = (byte)((crc & 0x0000FF00) >> 8);
			png_data[png_offset++] = (byte)(crc & 0x000000FF);
			
			System.arraycopy(PNG_FOOTER, 0, png_data, png_offset, PNG_FOOTER.length);
		} catch (Exception e) { png_data = null; return null; }
		
		// Decoding runs outside the try, so a bad PNG throws to the caller, which readImage
		// catches.
		Image image = Image.createImage(png_data, 0, png_data.length);
		png_data = null;
		
		return image;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// CRC32
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public static void initCrcTable()
	{
		int c;
		int k;
		
		crc_table = new int[256];
		
		// Each entry is the byte's value shifted right 8 times, XOR-ing in the reflected CRC-32
		// polynomial whenever a 1 bit falls out.
		for (int n = 0; n <= 255; n++)
		{
			c = n;
			for (k = 0; k < 8; k++)
			{
				if ((c & 1) == 1) c = 0xEDB88320 ^ (c >>> 1);
				else c = (c >>> 1);
			}
			crc_table[n] = c;
		}
	}
	
	/**
	 * Pass -1 as crc for a fresh checksum; the result is already inverted, so continuing over more
	 * bytes needs the complement of an earlier result.
	 */
	public static int crc32(byte b_array[], int offset, int len, int crc)
	{
		int c = crc;
		int n;
		
		for (n = 0; n < len; n++) {
			c = crc_table[(c ^ b_array[n + offset]) & 0xFF] ^ (c >>> 8);
		}
		return ~c;
	}
}
