/*
 * Drives the real menus from the main menu. Tests run in name order, and each one starts on the
 * screen and settings the previous one left. The first walks every language through Options and
 * checks the stored choice, the title image, that every menu text exists, and that the loaded font
 * can draw each character. The later ones toggle sound, clear and show the ranking, scroll help
 * and finally exit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Languages, options, ranking, help and exit from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTestCase
{
	/**
	 * Index k is item k of the language menu, and also the name expected in canvas.language and as
	 * record 0 of the language store.
	 */
	static final String[] LANGUAGES = {"unicode_en", "unicode_ru", "unicode_fr", "unicode_pt", "unicode_it", "unicode_pl"};

	/**
	 * Reads the single ARGB pixel at (0, 0), which is enough to tell the Russian title image from
	 * the others.
	 */
	static int topLeftPixel(Image image)
	{
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		return pixel[0];
	}

	@Test
	public void a_eachLanguageIsChosenFromOptionsStoredAndFitsTheFontAndTheHelpScreen() throws Exception
	{
		toMainMenu(false);
		String alphabet = "";
		// Joins the font's rows into one string so each text character can be found with indexOf.
		for (int row = 0; row < GameData.alphabet.length; row++)
			alphabet += new String(GameData.alphabet[row]);
		int russianTitle = topLeftPixel(Image.createImage("/title_ru.png"));
		// English comes last, so the tests that follow run in English.
		int[] order = {1, 2, 3, 4, 5, 0};
		for (int k : order)
		{
			// Main item 1 opens Options (screen 6), and its item 1 opens the language menu (screen
			// 2).
			choose(1);
			assertEquals(6, canvas.screenState);
			choose(1);
			assertEquals(2, canvas.screenState);
			assertSame(GameData.languageMenuItems, canvas.menuItems);
			choose(k);
			assertEquals(6, canvas.screenState);
			assertSame(GameData.optionsMenuItems, canvas.menuItems);
			assertEquals(LANGUAGES[k], canvas.language);
			assertEquals(LANGUAGES[k], canvas.langStore.readAll()[0]);
			assertEquals(k == 1, topLeftPixel(GameData.titleImage) == russianTitle);
			// Only the Russian table is expected to reach an entry 61.
			assertEquals(k == 1, canvas.textTable.get(61) != null);
			int[][] menus = {GameData.mainMenuItems, GameData.modeMenuItems, GameData.optionsMenuItems, GameData.helpMenuItems,
					GameData.continueMenuItems, GameData.pauseMenuItems, {12, 15, 16, 17, 18, 21, 26, 29, 30, 31, 32, 34}};
			for (int[] ids : menus)
				for (int id : ids)
					assertTrue(LANGUAGES[k] + " " + id, canvas.textTable.get(id).length() > 0);
			// Walks the entries until get returns null past the last one.
			for (int id = 0; canvas.textTable.get(id) != null; id++)
				for (char c : canvas.textTable.get(id).toCharArray())
					assertTrue(LANGUAGES[k] + " " + id + " " + c, c == ' ' || alphabet.indexOf(c) >= 0);

			press(BACK);
			choose(3);
			choose(0);
			assertEquals(9, canvas.screenState);
			// The instructions need at least a screenful of lines for the scrolling checked in e_.
			pause(300);
			assertTrue(LANGUAGES[k], canvas.lineCount >= GameData.visibleLines);
			press(SELECT, BACK);
			assertEquals(3, canvas.screenState);
		}
	}

	@Test
	public void b_soundOptionTurnsTheMenuTuneOnAndOff()
	{
		// Sound starts off here because a_ began with toMainMenu(false).
		choose(1);
		assertEquals(12, canvas.menuItems[0]);
		choose(0);
		assertEquals(9, canvas.menuItems[0]);
		assertTrue(GameData.soundEnabled);
		waitFor("the menu tune", () -> canvas.sound.getState((byte) 0) == 2);
		choose(0);
		assertEquals(12, canvas.menuItems[0]);
		assertFalse(GameData.soundEnabled);
		pause(300);
		assertTrue(canvas.sound.getState((byte) 0) != 2);
	}

	@Test
	public void c_clearingTheRankingAsksFirst()
	{
		// The record is written straight to the store so there is something to clear; options item
		// 2 asks first on screen 15, and Back keeps the record.
		canvas.rankingStore.add("ZED,70");
		choose(2);
		assertEquals(15, canvas.screenState);
		press(BACK);
		assertEquals(6, canvas.screenState);
		// readAll refreshes count, which is otherwise left from the last read.
		canvas.rankingStore.readAll();
		assertEquals(1, canvas.rankingStore.count);
		choose(2);
		press(SELECT);
		assertEquals(6, canvas.screenState);
		canvas.rankingStore.readAll();
		assertEquals(0, canvas.rankingStore.count);
		press(BACK);
		assertEquals(3, canvas.screenState);
	}

	@Test
	public void d_rankingShowsTheStoredScoresOrTheNoRecordsText()
	{
		choose(2);
		assertEquals(8, canvas.screenState);
		assertEquals(0, canvas.rankingStore.count);
		// The store is empty after c_, so the first line holds the English no-records text.
		assertEquals("No records yet", canvas.rankingLines[0]);
		press(SELECT);
		canvas.rankingStore.add("ANA,120");
		canvas.rankingStore.add("BOB,80");
		choose(2);
		assertEquals(2, canvas.rankingStore.count);
		assertArrayEquals(new String[] {"ANA,120", "BOB,80"}, java.util.Arrays.copyOf(canvas.rankingLines, 2));
		press(SELECT);
		assertEquals(3, canvas.screenState);
	}

	@Test
	public void e_helpScrollsTheInstructionsWithinTheirLinesAndShowsCredits()
	{
		choose(3);
		assertEquals(7, canvas.screenState);
		assertSame(GameData.helpMenuItems, canvas.menuItems);
		choose(0);
		press(UP);
		assertEquals(0, canvas.scrollOffset);
		for (int i = 0; i < canvas.lineCount; i++)
			press(DOWN);
		// Scrolling clamps: Up at the top stays at 0, and lineCount presses of Down stop at
		// lineCount minus visibleLines.
		assertEquals(canvas.lineCount - GameData.visibleLines, canvas.scrollOffset);
		press(SELECT);
		assertEquals(7, canvas.screenState);
		choose(1);
		assertEquals(10, canvas.screenState);
		press(SELECT);
		assertEquals(7, canvas.screenState);
		press(BACK);
		assertEquals(3, canvas.screenState);
	}

	@Test
	public void z_backOnTheMainMenuAsksToExitAndYesEndsTheMIDlet()
	{
		// Back on the main menu opens the exit question (14); Back declines, and Select accepts
		// and ends the game thread.
		press(BACK);
		assertEquals(14, canvas.screenState);
		press(BACK);
		assertEquals(3, canvas.screenState);
		press(BACK, SELECT);
		waitFor("the end", () -> canvas.thread == null);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
