/*
 * Full-screen canvas that hosts one BaseScreen at a time: the screen draws into an off-screen
 * buffer image and paint copies it out shifted by offsetX and offsetY. The screen's loop drives
 * each frame through syncFrame, which waits while paused or hidden, repaints synchronously, counts
 * down vibration and starts any sound playSound has queued. Key presses reach the screen as a
 * stored key and a pending flag. createBuffer must come before setScreen, which sets the buffer's
 * clip, initPlayers before any sound call, and setDisplay before vibrate.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas
{
	public Display display = null;
	public Image buffer;
	public Graphics graphics = null;
	public BaseScreen screen = null;
	
	public boolean paused = false;
	
	public int width, height;
	public int screenWidth, screenHeight;
	
	public int offsetX = 0, offsetY = 0;
	
	/**
	 * Fixed at 220 to match screenHeight set in the constructor, whatever the device reports.
	 */
	public final int getHeight()
	{
		return 220;
	}
	
	public final void setDisplay(Display d)
	{
		this.display = d;
	}
	
	/**
	 * Hands the screen this canvas and the buffer's Graphics; a null screen detaches the current
	 * one so key events are dropped.
	 */
	public final void setScreen(BaseScreen screen)
	{
		if (screen != null) {
			screen.canvas = this;
			screen.graphics = graphics;
		}
		this.screen = screen;
		graphics.setClip(0, 0, width, height);
	}
	
	/**
	 * The buffer is sized from screenWidth and screenHeight set by the constructor and starts
	 * filled white.
	 */
	public final void createBuffer(int width, int height)
	{
		this.width = screenWidth;
		this.height = screenHeight;
		
		buffer = Image.createImage(this.width, this.height);
		graphics = buffer.getGraphics();
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, this.width, this.height);
	}
	
	public GameCanvas(ChaseMIDlet midlet)
	{
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = 220;
		
		width = screenWidth;
		height = screenHeight;
	}
	
	/**
	 * Blocks the calling game loop while paused or hidden, still ticking the screen each pass so
	 * it can react.
	 */
	public final void syncFrame()
	{
		while (paused || !isShown())
		{
			if (screen != null) screen.tick();
			Thread.yield();
		}
		
		repaint();
		serviceRepaints();
		Thread.yield();
		
		// vibrateTicks counts frames: vibrate sets it and the frame that takes it to 0 stops the
		// motor.
		if (vibrateTicks > 0)
		{
			if (--vibrateTicks == 0) stopVibrate();
		}
		
		// sound, kept apart from hideNotify's stopAllSounds
		
		synchronized (this)
		{
			// With nothing queued, the loop sound is queued again, so it restarts each time the
			// player goes idle.
			if (pendingSound < 0)
			{
				if (loopSound >= 0) pendingSound = loopSound;
			}
		
			// A queued sound starts only when no player is running. Example: with loop sound 2 at
			// priority 100, playSound(5, 1, 50) stops it and queues 5; after 5 ends, 2 is queued
			// again and restarted with priority 100.
			if (currentPlayer == null || currentPlayer.getState() != Player.STARTED)
			{			
				if (pendingSound >= 0)
				{
					currentPlayer = players[pendingSound];
					currentSound = pendingSound;
					if (pendingSound == loopSound) priority = 100;
				
					if (currentPlayer.getState() < Player.PREFETCHED)
					{
						try { currentPlayer.prefetch(); } catch(Exception e) { }
					}
				
					try { currentPlayer.start(); } catch(Exception e) {}
				
					pendingSound = -1;
				}
			}
		}
	}
	
	/**
	 * Returns before the buffer exists; positive offsets shift the buffer left and up on the
	 * display.
	 */
	public final void paint(Graphics g)
	{
		if (graphics == null) return;
		g.drawImage(buffer, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
	}
	
	public final void setVolume(int v)
	{
	}
	
	/**
	 * -1 and 0 both mean no vibration is being timed.
	 */
	public int vibrateTicks = -1;
	
	public final void vibrate(int type, int length)
	{
		vibrateTicks = length;
		display.vibrate(400);
	}
	
	public final void stopVibrate()
	{
		vibrateTicks = 0;
		display.vibrate(0);
	}

	public final void keyReleased(int keyCode)
	{	if (screen != null) screen.onKeyReleased(keyCode); }
	
	/**
	 * The key and flag are stored before onKeyPressed runs, so the handler can already see them.
	 */
	public final void keyPressed(int keyCode)
	{
		if (screen == null) return;
		screen.lastKey = keyCode;
		screen.keyPending = true;
		screen.onKeyPressed(keyCode);
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// Sound
	////////////////////////////////////////////////////////////////////////////////////////////

	public Player[] players = null;
	/**
	 * Slots follow load order, up to 16; soundTypes records 100 for MIDI and 5 for WAV.
	 */
	public int[] soundTypes = null;
	public int playerCount;
	
	public int currentSound;
	public int priority;
	public Player currentPlayer = null;
	public int loopSound = -1, pendingSound = -1;
	
	public final void initPlayers()
	{
		players = new Player[16];
		soundTypes = new int[16];
		playerCount = 0;
		currentSound = -1;
		priority = 256;
		currentPlayer = null;
	}
	
	/**
	 * Byte 1 of the chunk picks the format and the rest of the stream is handed to the player. The
	 * slot index is returned even if creating the player failed, leaving that slot null.
	 */
	public final int loadSound(int id)
	{
		if (id < 0) return -1;
		
		int index = playerCount++;
		
		ByteArrayInputStream bais = null;
		
		try
		{
			bais = new ByteArrayInputStream(screen.readChunk(id));
			bais.skip(1);
			int formatIdent = bais.read();
			
			String formatStr = "audio/x-wav";
			
			if (formatIdent == 0x64) // MIDI
			{ formatStr = "audio/midi"; soundTypes[index] = 100; }
			else // WAV
			{
				soundTypes[index] = 5;
			}
			
			players[index] = Manager.createPlayer(bais, formatStr);
			players[index].prefetch();
		} catch (Exception e) { }
		
		return index;
	}
	
	/**
	 * A lower priority wins, and 256 means idle. A request whose priority is equal to or higher
	 * than the playing sound's is dropped. Priority 100 with loop 0 marks the loop sound that
	 * syncFrame restarts.
	 */
	public final void playSound(int id, int loop, int priority)
	{
		if (id < 0) return;
		
		if (players[id] != null)
		{
			try
			{
				// stop sound
				
				if (currentPlayer != null)
				{
					// An idle player resets the held priority to 256, so any new request can
					// replace it.
					if (players[currentSound].getState() != Player.STARTED) this.priority = 256;
					
					// audio busy!
					if (priority >= this.priority) { return; }
					
					currentPlayer.stop();
				}
				
				// schedule sound
				
				pendingSound = id;
				
				if ((priority == 100) && (loop == 0)) { loopSound = id; }
				
			} catch (Exception e) { }
		}
		
		// These are set even when players[id] is null or the request was dropped for priority.
		currentSound = id;
		this.priority = priority;
	}
	
	/**
	 * Clearing loopSound stops syncFrame from queuing this sound again.
	 */
	public final synchronized void stopSound(int id)
	{
		if (id < 0) return;
		
		if (id == currentSound)
		{
			priority = 256;
			currentSound = -1;
			currentPlayer = null;
		}
		
		if (id == pendingSound) pendingSound = -1;
		
		if (players[id] == null) return;
		
		try
		{
			if (id == loopSound)
			{ loopSound = -1; }
			
			players[id].stop();
		} catch (Exception e) { }
	}
	
	/**
	 * Frees every player and resets all sound bookkeeping, so sounds must be loaded again before
	 * use.
	 */
	public final synchronized void releasePlayers()
	{
		loopSound = -1;
		pendingSound = -1;
	
		for (int i = 0; i < players.length; i++)
		{
			if (players[i] != null)
			{
				players[i].deallocate();
				players[i].close();
				players[i] = null;
				soundTypes[i] = -1;
			}
		}
		
		playerCount = 0;
		currentSound = -1;
		priority = 256;
		pendingSound = -1;
		currentPlayer = null;
	}
	
	public final synchronized void stopAllSounds()
	{
		for (int i = 0; i < players.length; i++)
		{
			if (players[i] == null) continue;
			
			try
			{
				players[i].stop();
			} catch (Exception e) { }
		}
		
		loopSound = -1;
		// Players stay in the array but playerCount drops to 0, so the next loadSound writes over
		// slot 0.
		playerCount = 0;
		currentSound = -1;
		priority = 256;
		pendingSound = -1;
		currentPlayer = null;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// Resources
	////////////////////////////////////////////////////////////////////////////////////////////
	
	public final Image getImage(int id)
	{
		return null;
	}
	
	public final void setImage(int id, Image image)
	{}
	
	public final Image createImage(int id, int width, int height)
	{ return Image.createImage(width, height); }

	/**
	 * Digits use the platform name, star and pound fixed symbols, and arrow game actions strings
	 * from ChaseMIDlet.texts; anything else, or a failure, gives "--".
	 */
	public final String getKeyName(int keyCode)
	{
		String keyName = "--";
		
		switch(keyCode)
		{
			case KEY_NUM0: case KEY_NUM1: case KEY_NUM2: case KEY_NUM3: case KEY_NUM4:
			case KEY_NUM5: case KEY_NUM6: case KEY_NUM7: case KEY_NUM8: case KEY_NUM9:
			
				try { keyName = super.getKeyName(keyCode); } catch (Exception e){}
				break;
			case KEY_STAR: return "*";
			case KEY_POUND: return "#";
			
			default:
			
				try
				{
					switch (getGameAction(keyCode))
					{
						case Canvas.UP:
							keyName = ChaseMIDlet.texts[5];
							break;
						
						case Canvas.LEFT:
							keyName = ChaseMIDlet.texts[7];
							break;
						
						case Canvas.RIGHT:
							keyName = ChaseMIDlet.texts[8];
							break;
						
						case Canvas.DOWN:
							keyName = ChaseMIDlet.texts[6];
							break;
					}
				} catch (Exception e) { }
		}
		return keyName;
	}
	
	/**
	 * Runs once per hide: it pauses syncFrame, silences sound and ticks the screen so it can
	 * react.
	 */
	public final void hideNotify()
	{
		if (!paused)
		{
			paused = true;
			
			stopAllSounds();
			
			if (screen != null) screen.tick();
		}
	}
	
	/**
	 * Clearing paused lets syncFrame's wait loop exit once the canvas is shown.
	 */
	public final void showNotify()
	{
		if (paused) paused = false;
	}
}
