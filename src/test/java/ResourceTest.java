/*
 * Reads pictures, string arrays, int arrays and tracks from the generated file through
 * MenuScreen's readers. It then swaps in hand-made buffers to check header handling and restores
 * the real buffer afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * Reads each kind of piece of the generated 0.res the way the screens do.
 */
@Order(1)
class ResourceTest extends Emulator
{
	static MenuScreen screen;
	
	@BeforeAll
	static void load()
	{
		start();
		screen = new MenuScreen(0);
		screen.loadResource(1453728, 0);
	}
	
	@Test
	void picturesTextsAndTablesReadAsWritten()
	{
		// 160×30 is the size ResGen gives the menu title.
		Image title = screen.readImage(49873220);
		assertEquals(160, title.getWidth());
		assertEquals(30, title.getHeight());
		
		String[] texts = screen.readStringArray(8978432);
		assertEquals(15, texts.length);
		assertArrayEquals(new String[] {"Up", "Down", "Left", "Right"}, java.util.Arrays.copyOfRange(texts, 5, 9));
		
		assertArrayEquals(new int[] {30, 34, 38, 42, 46}, screen.readIntArray(1474865));
	}
	
	@Test
	void headerBytesAreNotReadAsData()
	{
		byte[] file = BaseScreen.resBuffer;
		try
		{
			BaseScreen.resBuffer = new byte[] {0, 8, 5, 6};
			// Id 4 << 16 names 4 bytes at offset 0; the second byte is 8 where ResGen writes 0x20
			// for 32-bit values, so each value takes one byte.
			assertArrayEquals(new int[] {5, 6}, screen.readIntArray(4 << 16));
			
			// The menu title with a 12-byte header: one spare byte before the data.
			byte[] longer = new byte[762];
			// The menu title lies at offset 648 and is 761 bytes long. Its 11 header bytes are
			// copied, the rest is moved one byte on, and the header size is set to 12.
			System.arraycopy(file, 648, longer, 0, 11);
			System.arraycopy(file, 648 + 11, longer, 12, 750);
			longer[1] = 12;
			BaseScreen.resBuffer = longer;
			int[] rgb = new int[1];
			screen.readImage(0).getRGB(rgb, 0, 1, 80, 15, 1, 1);
			// Getting the title's flat colour shows that readImage skipped the spare byte instead
			// of reading it as picture data.
			assertEquals(0xE04020, rgb[0] & 0xFFFFFF);
		}
		finally
		{
			BaseScreen.resBuffer = file;
		}
	}
	
	@Test
	void tracksAreWholeRecordsTheRaceCanWalk()
	{
		int[] trackIds = RaceScreen.trackFileIds;
		for (int level = 0; level < trackIds.length; level++)
		{
			byte[] track = screen.readChunk(trackIds[level]);
			assertEquals(trackIds[level] >> 16, track.length);
			assertEquals(0, track.length % 9);
			int curve = 0;
			for (int r = 0; r < track.length; r += 9)
			{
				// Masking with 0xf1 keeps the level nibble and bit 0, so the level must match and
				// the style must be even.
				assertEquals(level << 4, track[r + 1] & 0xf1, "palette group and even case");
				assertEquals(track[3], track[r + 3], "lanes");
				assertEquals(true, track[r + 2] >= 1 && track[r + 7] >= 0 && track[r + 7] <= 3 && track[r + 8] <= 3);
				// The curve is a signed little-endian 16-bit value from bytes 5 and 6, weighted by
				// the record's row count.
				curve += track[r + 2] * (track[r + 5] & 0xff | track[r + 6] << 8);
			}
			assertEquals(0, curve, "the bends of a lap cancel out");
		}
	}
}
