/*
 * Plays one session in order. The tests share the running game, its menu position, its preferences
 * and its saved records, so each test starts on the screen the previous one left. It edits
 * options, runs the demo, races levels 0 to 4 with forced bumps, an expired clock and keypad
 * codes, and checks hiscore entry and saving. It ends with pause, quit and exit.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Plays the game started in the emulator with keys, one job after another, as a user does.
 */
@Order(3)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameFlowTest extends Emulator
{
	static final int ONE_MINUTE = 60000;
	
	@BeforeAll
	static void startGame()
	{
		start();
	}
	
	static void menuKey(int code)
	{
		key(code);
		// Waiting for state 5 after each key keeps the next key from arriving during a menu
		// transition.
		waitFor(() -> menu().state == 5, 5000);
	}
	
	static RaceScreen race(int level)
	{
		pressUntil(FIRE, () -> canvas.screen instanceof RaceScreen, ONE_MINUTE);
		RaceScreen race = (RaceScreen) canvas.screen;
		waitFor(() -> race.firstFrame, 20000);
		assertEquals(level, race.levelIndex);
		return race;
	}
	
	static void raceEnds(RaceScreen race, int result)
	{
		waitFor(() -> canvas.screen instanceof MenuScreen, 20000);
		assertEquals(result, race.result);
	}
	
	/** Types a name into the name entry that runHiscores shows, sees its entry lit, then leaves the table. */
	static void enterName(String name)
	{
		pressUntil(FIRE, () -> ChaseMIDlet.display.getCurrent() instanceof TextBox, 2 * ONE_MINUTE);
		TextBox box = (TextBox) ChaseMIDlet.display.getCurrent();
		// Rows of the 24-pixel level icons, 24 pixels apart; the new entry's row is lit blue.
		int rowTop = 24 + (ChaseMIDlet.hiscoreSlot >> 2) * 48;
		box.setString(name);
		// Passing the box to commandAction with a null command confirms the typed name the way the
		// game receives it.
		menu().commandAction(null, box);
		waitFor(() -> ChaseMIDlet.hiscoreSlot < 0 || ChaseMIDlet.display.getCurrent() == canvas, 5000);
		int[] rgb = new int[1];
		waitFor(() -> {
			// The pixel at x 0, one row below the entry's top, is sampled until it shows the
			// highlight blue.
			canvas.buffer.getRGB(rgb, 0, 1, 0, rowTop + 1, 1, 1);
			return (rgb[0] & 0xFFFFFF) == 0x2020FF;
		}, 10000);
		leaveHiscores();
	}
	
	/** Fire ends the hiscore table; no press follows, so none opens a menu item before the menu is back. */
	static void leaveHiscores()
	{
		pressUntil(FIRE, () -> menu().backdropSprite == null, ONE_MINUTE);
		waitFor(() -> menu().state == 5, 20000);
	}
	
	@Test
	@Order(1)
	void startShowsTheMenuWithTheDefaultPreferences()
	{
		assertEquals(5, menu().state);
		assertEquals(6, MenuScreen.menuLabels[0].length);
		// These are the eleven values of ResGen's default preferences table; index 7 is still 0
		// because no race has run.
		assertArrayEquals(new int[] {UP, DOWN, LEFT, RIGHT, POUND, 0, 1, 0, 0, 1, 1}, ChaseMIDlet.prefs);
	}
	
	@Test
	@Order(2)
	void soundOptionsToggle()
	{
		// Down, Fire, Fire changes prefs[6] from its default of 1 to 0.
		menuKey(DOWN);
		menuKey(FIRE);
		menuKey(FIRE);
		assertEquals(0, ChaseMIDlet.prefs[6]);
		menuKey(RIGHT);
		menuKey(RIGHT);
		menuKey(FIRE);
		assertEquals(0, ChaseMIDlet.prefs[9]);
		menuKey(FIRE);
		assertEquals(1, ChaseMIDlet.prefs[9]);
		menuKey(RIGHT);
		menuKey(FIRE);
		assertEquals(1, ChaseMIDlet.prefs[10]);
	}
	
	@Test
	@Order(3)
	void controlsToggleTheLatchAndRebindKeys()
	{
		menuKey(DOWN);
		menuKey(FIRE);
		menuKey(FIRE);
		assertEquals(1, ChaseMIDlet.prefs[8]);
		menuKey(FIRE);
		menuKey(RIGHT);
		// A plain key is used here instead of menuKey, because binding leaves the menu in state 4
		// waiting for a key; the pause gives it time before '2' is sent.
		key(FIRE);
		waitFor(() -> menu().state == 4, 5000);
		sleep(500);
		menuKey('2');
		assertEquals('2', ChaseMIDlet.prefs[0]);
		assertEquals("2", canvas.getKeyName(ChaseMIDlet.prefs[0]));
		menuKey(LEFT);
		menuKey(LEFT);
		menuKey(FIRE);
	}
	
	@Test
	@Order(4)
	void demoNamesTheBoundKeysAndThePauseKeyLeavesIt()
	{
		menuKey(DOWN);
		key(FIRE);
		waitFor(() -> canvas.screen instanceof RaceScreen && ((RaceScreen) canvas.screen).firstFrame, 20000);
		RaceScreen demo = (RaceScreen) canvas.screen;
		assertTrue(demo.demo);
		String hints = String.join("|", java.util.Arrays.copyOfRange(demo.messages, 8, 15));
		// Hints 8..14 carry the placeholders %0 to %3 in ResGen's texts. The demo must replace
		// every one with a key name: "2" from the rebinding above and "#" for the pause key.
		assertTrue(hints.contains("2 ") && hints.contains("Left-Right") && hints.contains("#"), hints);
		assertFalse(hints.contains("%"), hints);
		
		// The sound option changed above was saved when the menu was left.
		int[] saved = new int[11];
		demo.loadIntArray("Prefs", saved);
		assertEquals(0, saved[6]);
		
		// POUND is still the pause key (prefs[4] is 35), and it leaves the demo.
		key(POUND);
		waitFor(() -> canvas.screen instanceof MenuScreen && menu().state == 5, 20000);
	}
	
	@Test
	@Order(5)
	void newGameGivesAHeadStartAndBumpsCatchTheDamagedCar()
	{
		RaceScreen race = race(0);
		// ChaseMIDlet reads the saved level from bits 2..5 of prefs[7]; 1 gives level 0.
		assertEquals(1, ChaseMIDlet.prefs[7]);
		assertFalse(race.raceStarted);
		assertTrue(race.chasedCar.row > RaceScreen.headStarts[0], "head start " + race.chasedCar.row);
		
		// The chased car stops right in front of the standing camera car.
		Racer car = race.chasedCar;
		// With a zero speed band, the camera's own track position and row 0, the car stands where
		// the camera car is.
		car.speedCap = 0;
		car.speedFloor = 0;
		car.segment = race.trackIndex;
		car.segmentRow = race.trackRow;
		car.subRow = race.rowPos;
		car.row = 0;
		race.lateral = 0;
		waitFor(() -> car.damage > 0, 5000);
		assertTrue(canvas.vibrateTicks > 0, "a bump vibrates");
		assertTrue(race.spin != 0);
		
		// Each bump pushes the camera car aside; steered back, it bumps until the damaged car is caught.
		for (long end = System.currentTimeMillis() + 20000; canvas.screen == race && System.currentTimeMillis() < end; sleep(50))
		{
			race.lateral = 0;
		}
		raceEnds(race, 2);
		// Racer.applyBump adds 2 damage per bump, so 16 means at least eight bumps.
		assertTrue(car.damage >= 16);
		// (7 >> 2) & 15 = 1, the next level, which Continue then starts from.
		waitFor(() -> ChaseMIDlet.prefs[7] == 7, 20000);
	}
	
	@Test
	@Order(6)
	void timeUpLosesAndTheScoreTakesAName()
	{
		RaceScreen race = race(1);
		// With both parts of the clock at zero, the race ends lost with result 0.
		race.countdown = 0;
		race.countdownTick = 0;
		raceEnds(race, 0);
		enterName("ABC");
		int[] saved = new int[16];
		menu().loadIntArray("Hiscores", saved);
		// The entry holds four ints: 2 first, then the three typed letters.
		assertArrayEquals(new int[] {2, 'A', 'B', 'C'}, java.util.Arrays.copyOf(saved, 4));
	}
	
	@Test
	@Order(7)
	void hiscoresOpenFromTheMenu()
	{
		menuKey(UP);
		menuKey(UP);
		key(FIRE);
		waitFor(() -> menu().backdropSprite != null, 5000);
		leaveHiscores();
	}
	
	@Test
	@Order(8)
	void continueStartsAtTheSavedLevelWhereTheKeypadCodesStopTheTimerAndWin()
	{
		// Once a level is saved, the first row of the main menu reads Continue.
		assertEquals("Continue", MenuScreen.menuLabels[3][0]);
		RaceScreen race = race(1);
		keys(STAR, '8', '4', '6', '3');
		assertTrue(race.timerFrozen);
		// Folding countdown and countdownTick into one number captures the whole clock; 2.5 s
		// later it must be unchanged.
		int tick = race.countdown * 10 + race.countdownTick;
		sleep(2500);
		assertEquals(tick, race.countdown * 10 + race.countdownTick);
		keys(STAR, '6', '3', '9', '8');
		raceEnds(race, 2);
	}
	
	@Test
	@Order(9)
	void winningTheLastLevelShowsTheStoryThenOffersTheCarChoice()
	{
		for (int level = 2; level <= 4; level++)
		{
			RaceScreen race = race(level);
			keys(STAR, '6', '3', '9', '8');
			raceEnds(race, 2);
		}
		// 129 is 0x80 | 1: the 0x80 bit makes a new game call selectLevel, and (129 >> 2) & 15 =
		// 0.
		waitFor(() -> ChaseMIDlet.prefs[7] == 129, 20000);
		enterName("XYZ");
		assertArrayEquals(new int[] {5, 'X', 'Y', 'Z'}, java.util.Arrays.copyOf(ChaseMIDlet.hiscores, 4));
		
		key(FIRE);
		pressUntil('3', () -> ChaseMIDlet.carChoice == 2, 20000);
		RaceScreen race = race(0);
		assertTrue(race.altCar);
		// 256 + (2 << 6) = 384; getting the same value on level 1 shows the gains are not
		// compounded from one level to the next.
		assertEquals(256 + (2 << 6), race.speedTable[0]);
		
		// The next level raises the gains from the same base again.
		keys(STAR, '6', '3', '9', '8');
		raceEnds(race, 2);
		assertEquals(256 + (2 << 6), race(1).speedTable[0]);
	}
	
	@Test
	@Order(10)
	void hidingTheGamePausesTheRaceAndQuitEndsIt()
	{
		// The session is still in the level 1 race that followed the win above.
		RaceScreen race = (RaceScreen) canvas.screen;
		canvas.hideNotify();
		assertTrue(canvas.paused);
		assertEquals(250, race.state);
		// Message 6 is "Resume" and 7 is "Quit" in ResGen's race messages; Down moves between them
		// and Fire quits, which ends the race lost.
		assertEquals(6, race.messageIndex);
		canvas.showNotify();
		assertFalse(canvas.paused);
		key(DOWN);
		assertEquals(7, race.messageIndex);
		key(FIRE);
		raceEnds(race, 0);
		enterName("Q");
	}
	
	@Test
	@Order(11)
	void exitEndsTheMidlet()
	{
		menuKey(UP);
		key(FIRE);
		// run() returns once Exit is chosen, so the test waits until no thread has a ChaseMIDlet
		// frame on its stack.
		waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack ->
				java.util.Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals("ChaseMIDlet"))), 20000);
	}
}
