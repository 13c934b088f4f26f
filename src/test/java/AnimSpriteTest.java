/*
 * Checks AnimSprite's cell arithmetic, clipping and palette loading against sheets of the
 * generated resource file by drawing into a fresh 100×60 image and reading single pixels back. A
 * new mutable MIDP image is all white, so WHITE marks a pixel that no drawing reached.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * Draws cells of real sheets from 0.res onto an image.
 */
@Order(2)
class AnimSpriteTest extends Emulator
{
	static final int WHITE = 0xFFFFFFFF;
	MenuScreen screen;
	Image target;
	
	@BeforeEach
	void setUp()
	{
		start();
		screen = new MenuScreen(0);
		screen.loadResource(1453728, 0);
		target = Image.createImage(100, 60);
		// With the screen's Graphics swapped, every AnimSprite draw lands in target instead of on
		// the canvas.
		screen.graphics = target.getGraphics();
	}
	
	int pixel(int x, int y)
	{
		int[] argb = new int[1];
		target.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0];
	}
	
	@Test
	void paintDrawsOneCellAndLeavesTheClipOnIt() throws IOException
	{
		// Ten columns and one row over the 80×10 speed digits sheet give cells 8 wide and 10 high.
		AnimSprite digits = new AnimSprite(10, 1, 25718169, screen, 2);
		assertEquals(8, digits.width);
		assertEquals(10, digits.height);
		// Cell 3 is drawn with the sheet shifted 3 × 8 = 24 pixels left, so only x 20..27, y
		// 10..19 change; the sheet is one flat colour, so opposite corners match.
		digits.paint(20, 10, 3);
		assertNotEquals(WHITE, pixel(20, 10));
		assertEquals(pixel(20, 10), pixel(27, 19));
		assertEquals(WHITE, pixel(19, 10));
		assertEquals(WHITE, pixel(28, 10));
		assertEquals(WHITE, pixel(20, 20));
		Graphics g = screen.graphics;
		assertEquals(20, g.getClipX());
		assertEquals(8, g.getClipWidth());
	}
	
	@Test
	void drawFrameStaysInTheCallersClipAndRestoresIt() throws IOException
	{
		AnimSprite digits = new AnimSprite(10, 1, 25718169, screen, 2);
		screen.graphics.setClip(0, 0, 100, 15);
		// The cell box 20..27 × 10..19 is cut by the caller's clip down to rows 10..14.
		digits.drawFrame(20, 10, 9);
		assertNotEquals(WHITE, pixel(20, 14));
		assertEquals(WHITE, pixel(20, 15));
		assertEquals(WHITE, pixel(28, 12));
		assertEquals(15, screen.graphics.getClipHeight());
		assertEquals(100, screen.graphics.getClipWidth());
	}
	
	@Test
	void aPieceWithoutAGridInTheCallCarriesItsOwn() throws IOException
	{
		AnimSprite car = new AnimSprite(RaceScreen.chasedCarIds[0], screen, 2);
		assertEquals(32, car.width);
		assertEquals(20, car.height);
		car.setFrame(2);
		// Whatever cell frame * cols + 7 picks, its box covers x 50..81, y 30..49.
		car.paint(50, 30, 7);
		assertNotEquals(WHITE, pixel(81, 49));
		assertEquals(WHITE, pixel(82, 49));
		assertEquals(WHITE, pixel(81, 50));
	}
	
	@Test
	void aPaletteChunkGivesThePictureItsColours() throws IOException
	{
		byte[] palette = screen.readChunk(50360150);
		new AnimSprite(1, 1, 18968790, 50360150, screen, 2).paint(0, 0, 0);
		// ResGen pictures use palette index 0 everywhere, so the pixel is the palette's first RGB
		// triple made opaque.
		assertEquals(0xFF000000 | (palette[0] & 0xff) << 16 | (palette[1] & 0xff) << 8 | palette[2] & 0xff, pixel(0, 0));
		new AnimSprite(1, 1, 18968790, screen, 2).paint(0, 0, 0);
		assertNotEquals(0xFF000000 | (palette[0] & 0xff) << 16 | (palette[1] & 0xff) << 8 | palette[2] & 0xff, pixel(0, 0));
	}
}
