import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture from the resource file cut into a grid of equal cells. Cell i of the current frame
 * row is cell frame * cols + i, counted left to right and then down.
 */
public class AnimSprite
{
	public int width, height;
	public Image image;
	public BaseScreen screen;
	public int cols;
	public int frame = 0;
	
	public AnimSprite(int cols, int rows, int id, BaseScreen screen, int n) throws IOException
	{
		load(cols, rows, id, -1, screen);
	}
	
	/**
	 * The picture's own palette is replaced by the RGB triples of the chunk at paletteId.
	 */
	public AnimSprite(int cols, int rows, int id, int paletteId, BaseScreen screen, int n) throws IOException
	{
		load(cols, rows, id, paletteId, screen);
	}
	
	public AnimSprite(int id, BaseScreen screen, int n) throws IOException
	{
		this(id, screen, -1, n);
	}
	
	/**
	 * The piece starts with its grid, one byte of columns and one of rows, and the picture
	 * follows one word later.
	 */
	public AnimSprite(int id, BaseScreen screen, int paletteId, int n) throws IOException
	{
		byte[] grid = screen.readChunk((2 << 16) | (id & 0xFFFF));
		load(grid[0], grid[1], id + 1, paletteId, screen);
	}
	
	public final void load(int cols, int rows, int id, int paletteId, BaseScreen screen) throws IOException
	{
		this.screen = screen;
		this.cols = cols;
		image = paletteId < 0 ? screen.readImage(id) : readImage(screen, id, paletteId);
		if (image == null) throw new IOException();
		width = image.getWidth() / cols;
		height = image.getHeight() / rows;
	}
	
	/**
	 * Reads a picture as BaseScreen.readImage does, with the palette taken from another chunk.
	 */
	public static Image readImage(BaseScreen screen, int id, int paletteId)
	{
		screen.seekResource(id);
		int hdrSize = (screen.readUnsignedByte() << 8) | screen.readUnsignedByte();
		int chnkSize = (screen.readUnsignedByte() << 8) | screen.readUnsignedByte();
		screen.readUnsignedByte();
		int w = (screen.readUnsignedByte() << 8) | screen.readUnsignedByte();
		int h = (screen.readUnsignedByte() << 8) | screen.readUnsignedByte();
		int bpc = screen.readUnsignedByte();
		int transix = screen.readUnsignedByte();
		for (int i = 11; i < hdrSize; i++) screen.readUnsignedByte();
		byte[] data = screen.readBytes(chnkSize);
		return BaseScreen.makePng(w, h, bpc, transix, data, screen.readChunk(paletteId));
	}
	
	public final void setFrame(int f)
	{
		frame = f;
	}
	
	public final void setSequence(int s)
	{
		setFrame(s);
	}
	
	/**
	 * Draws cell i with the clip set to the cell; the clip is left set.
	 */
	public final void paint(int x, int y, int i)
	{
		screen.graphics.setClip(x, y, width, height);
		drawFrame(x, y, i);
	}
	
	public final void draw(int x, int y, int i)
	{
		paint(x, y, i);
	}
	
	/**
	 * Draws cell i inside the caller's clip, which is restored afterwards.
	 */
	public final void drawFrame(int x, int y, int i)
	{
		Graphics g = screen.graphics;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		int cell = frame * cols + i;
		g.clipRect(x, y, width, height);
		g.drawImage(image, x - (cell % cols) * width, y - (cell / cols) * height, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}
	
	public final void release()
	{
		image = null;
	}
}
