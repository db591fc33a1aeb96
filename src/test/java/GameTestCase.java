import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Jewel MIDlet once per JVM in MicroEmulator (240x320, record stores in memory)
 * and drives its canvas with MicroEmulator's key codes.
 */
public abstract class GameTestCase
{
	/**
	 * MicroEmulator key codes for the direction, fire and soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

	static Jewel midlet;
	static JewelGameCanvas canvas;

	@BeforeClass
	public static void startMIDlet() throws Exception
	{
		// The MIDlet starts only once per JVM. Later tests in the same JVM reuse its screens and
		// stores.
		if (midlet != null)
			return;
		// Uses a 240x320 screen and in-memory record stores, so every JVM begins with no language,
		// ranking or save.
		Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", "memory", "Jewel"});
		midlet = (Jewel) MIDletBridge.getCurrentMIDlet();
		waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() != null);
		canvas = (JewelGameCanvas) Display.getDisplay(midlet).getCurrent();
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		// Polls every 20 ms for up to 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			pause(20);
		}
	}

	static void waitForState(int state)
	{
		waitFor("screen " + state + " (now " + canvas.screenState + ")", () -> canvas.screenState == state);
	}

	static void pause(long millis)
	{
		try
		{
			Thread.sleep(millis);
		} catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Presses each key, letting a frame or two be painted after it. */
	static void press(int... keys)
	{
		for (int key : keys)
		{
			canvas.keyPressed(key);
			// 150 ms gives the game loop time to handle the key and paint.
			pause(150);
		}
	}

	/** Moves a menu's cursor to item index and selects it. */
	static void choose(int index)
	{
		while (canvas.menuIndex > index)
			press(UP);
		while (canvas.menuIndex < index)
			press(DOWN);
		press(SELECT);
	}

	/** From the first start's language menu: English, the cover, sound on or off, the main menu. */
	static void toMainMenu(boolean sound)
	{
		waitForState(2);
		waitFor("the generic text", () -> "Polski".equals(canvas.textTable.get(5)));
		choose(0);
		waitForState(1);
		// On the cover (state 1), key 5 moves on. Text 34 reads "Press 5 to start".
		press('5');
		waitForState(16);
		// State 16 asks about sound. SELECT answers yes and BACK answers no.
		press(sound ? SELECT : BACK);
		waitForState(3);
	}
}
