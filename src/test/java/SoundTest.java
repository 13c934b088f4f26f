/*
 * Puts reflection proxies into three spare player slots of the running canvas and records each
 * start and stop in states. Tests can then watch when the canvas's frames start and stop sounds.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * Asks the running canvas for sounds, which its frames start, in slots the game leaves empty. This
 * machine has no audio device, so the players there only keep their state.
 */
@Order(2)
class SoundTest extends Emulator
{
	static final int LOOP = 13, EFFECT = 14, NEXT = 15;
	static int[] states = new int[16];
	
	@BeforeEach
	void players()
	{
		start();
		// Every change to canvas.players and every sound call in this class holds the canvas's
		// monitor.
		synchronized (canvas)
		{
			for (int slot = LOOP; slot <= NEXT; slot++)
			{
				int s = slot;
				states[s] = Player.PREFETCHED;
				// getState is answered from states; every other method returns null.
				canvas.players[s] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, (proxy, method, args) -> {
					if (method.getName().equals("start")) states[s] = Player.STARTED;
					if (method.getName().equals("stop")) states[s] = Player.PREFETCHED;
					return method.getName().equals("getState") ? states[s] : null;
				});
			}
		}
	}
	
	@AfterEach
	void silence()
	{
		synchronized (canvas)
		{
			// Stopping all sounds and clearing the slots leaves no proxies in the shared canvas
			// for later test classes.
			canvas.stopAllSounds();
			for (int slot = LOOP; slot <= NEXT; slot++) canvas.players[slot] = null;
		}
	}
	
	static void play(int slot, int loop, int priority)
	{
		synchronized (canvas) { canvas.playSound(slot, loop, priority); }
		// A later frame starts the player, not playSound itself, hence the wait.
		waitFor(() -> states[slot] == Player.STARTED, 5000);
	}
	
	@Test
	void aSoundStoppedBeforeTheNextFrameStaysSilent()
	{
		synchronized (canvas)
		{
			canvas.playSound(EFFECT, 1, 5);
			// The effect is stopped before any frame ran, so its player never receives start.
			canvas.stopSound(EFFECT);
		}
		sleep(500);
		assertEquals(Player.PREFETCHED, states[EFFECT]);
	}
	
	@Test
	void anEffectInterruptsTheLoopSoundAfterItCameBack()
	{
		play(LOOP, 0, 100);
		play(EFFECT, 1, 2);
		synchronized (canvas) { canvas.stopSound(EFFECT); }
		waitFor(() -> states[LOOP] == Player.STARTED, 5000);
		play(NEXT, 1, 2);
		// The loop sound was playing again, and the new effect stopped it, leaving it prefetched.
		assertEquals(Player.PREFETCHED, states[LOOP]);
	}
}
