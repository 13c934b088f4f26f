/*
 * Launches the emulator once per JVM and keeps the single GameCanvas in a static field. Helpers
 * send key events and poll conditions until a deadline.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game once through the emulator's headless launcher, passes the loading picture and
 * the splash with keys, and drives it from then on as the host does.
 */
class Emulator
{
	/**
	 * The arrow and fire codes are the negative values in the default preferences; POUND and STAR
	 * are the character codes of '#' and '*'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, POUND = 35, STAR = 42;
	static GameCanvas canvas;
	
	/**
	 * Synchronized and returning early once canvas is set, so every test class can call it and all
	 * share one running game.
	 */
	static synchronized GameCanvas start()
	{
		if (canvas != null) return canvas;
		Headless.main(new String[] {"--appclassloader", "system", "ChaseMIDlet"});
		waitFor(() -> ChaseMIDlet.display != null && ChaseMIDlet.display.getCurrent() instanceof GameCanvas
				&& ((GameCanvas) ChaseMIDlet.display.getCurrent()).screen != null, 20000);
		canvas = (GameCanvas) ChaseMIDlet.display.getCurrent();
		waitFor(() -> ChaseMIDlet.texts != null, 20000);
		while (MenuScreen.menuLabels == null) key(FIRE);
		waitFor(() -> menu().state == 5, 20000);
		return canvas;
	}
	
	static MenuScreen menu()
	{
		return (MenuScreen) canvas.screen;
	}
	
	/**
	 * A 120 ms pause follows each press and each release, giving the game's thread time to see
	 * both events.
	 */
	static void key(int code)
	{
		canvas.keyPressed(code);
		sleep(120);
		canvas.keyReleased(code);
		sleep(120);
	}
	
	static void keys(int... codes)
	{
		for (int code : codes) key(code);
	}
	
	static void waitFor(BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			// A failed assertion ends the wait, so a stuck game fails the test instead of hanging
			// it.
			assertTrue(System.currentTimeMillis() < end, "timed out");
			sleep(50);
		}
	}
	
	/** Presses key until condition holds. */
	static void pressUntil(int code, BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
			key(code);
			sleep(200);
		}
	}
	
	static void sleep(long millis)
	{
		try { Thread.sleep(millis); } catch (InterruptedException e) {}
	}
}
