import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game and leads through its screens on one thread.
 */
public class ChaseMIDlet extends MIDlet implements Runnable
{
	public static Display display = null;
	public static int[] prefs = null;
	/**
	 * Four entries of four ints: the level and score, then three name characters.
	 */
	public static int[] hiscores = new int[16];
	public static String[] texts = null;
	/**
	 * The first int of the hiscore entry that waits for a name (a multiple of 4), or -1.
	 */
	public static int hiscoreSlot = -1;
	/**
	 * Below 0 the default car, 0..4 the vehicle of that level.
	 */
	public static int carChoice = -1;
	
	public GameCanvas canvas = null;
	
	public void startApp()
	{
		if (canvas != null) return;
		
		canvas = new GameCanvas(this);
		display = Display.getDisplay(this);
		canvas.setDisplay(display);
		display.setCurrent(canvas);
		canvas.createBuffer(0, 0);
		new Thread(this).start();
	}
	
	public void pauseApp() {}
	
	public void destroyApp(boolean unconditional) {}
	
	public void run()
	{
		MenuScreen menu = new MenuScreen(0);
		canvas.setScreen(menu);
		menu.showLoadingBar();
		
		// 0 new game, 3 how to play, 4 continue, 255 exit
		for (int choice = menu.playIntro(); choice != 255; choice = menu.runMainMenu())
		{
			if (choice == 3)
			{
				race(menu, -1);
				continue;
			}
			
			int level = (prefs[7] >> 2) & 15;
			if (choice == 0)
			{
				if ((prefs[7] & 0x80) != 0) menu.selectLevel();
				menu.runMenuTransition(4, 0);
				level = 0;
			}
			
			while (true)
			{
				menu.runMenuTransition(1, level);
				if (race(menu, level) != 2)
				{
					menu.runMenuTransition(0, level);
					menu.runHiscores();
					break;
				}
				if (++level > 4)
				{
					menu.runStory();
					menu.runHiscores();
					break;
				}
			}
		}
		
		notifyDestroyed();
	}
	
	public final int race(MenuScreen menu, int level)
	{
		RaceScreen race = new RaceScreen(level);
		canvas.setScreen(race);
		int result = race.runRace();
		canvas.setScreen(menu);
		return result;
	}
}
