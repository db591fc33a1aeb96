/*
 * Checks a first start: the logo, the language menu, the cover, the sound question and the main
 * menu. It then puts a second canvas on the same MIDlet, which reads the stored language and goes
 * from the logo to the cover. A second test draws two lines with the black font and samples a
 * pixel in each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends GameTestCase
{
	@Test
	public void firstStartAsksLanguageThenSoundAndLaterStartsGoToTheCover()
	{
		// logo for 2 s, then the language menu with the generic text
		waitFor("the logo", () -> canvas.screenState == 0 && GameData.logoImage != null);
		long shown = System.currentTimeMillis();
		waitForState(2);
		// Allows 500 ms of slack on the logo's two seconds.
		assertTrue(System.currentTimeMillis() - shown > 1500);
		assertSame(GameData.languageMenuItems, canvas.menuItems);
		// The generic text may load after screen 2 appears, so the test waits for it.
		waitFor("the generic text", () -> "Polski".equals(canvas.textTable.get(canvas.menuItems[5])));
		assertEquals("English", canvas.textTable.get(canvas.menuItems[0]));

		choose(0);
		waitForState(1);
		assertEquals("unicode_en", canvas.language);
		assertEquals("unicode_en", canvas.langStore.readAll()[0]);
		// Entry 34 is the cover's prompt in the English table.
		assertEquals("Press 5 to start", canvas.textTable.get(34));
		press('5');
		assertEquals(16, canvas.screenState);
		press(SELECT);
		assertEquals(3, canvas.screenState);
		assertTrue(GameData.soundEnabled);
		waitFor("the menu tune", () -> canvas.sound.getState((byte) 0) == 2);

		// a second start reads the stored language and goes from the logo to the cover
		JewelGameCanvas second = new JewelGameCanvas(midlet);
		Display.getDisplay(midlet).setCurrent(second);
		// press and waitForState act on the static canvas, so it must point at the new one.
		canvas = second;
		waitFor("the logo", () -> second.screenState == 0);
		waitForState(1);
		assertEquals("unicode_en", second.language);
		waitFor("the stored language's text", () -> "Press 5 to start".equals(second.textTable.get(34)));

		// no to the sound question: the main menu stays silent
		press('5', BACK);
		assertEquals(3, second.screenState);
		assertFalse(GameData.soundEnabled);
		pause(500);
		assertTrue(second.sound.getState((byte) 0) != 2);
	}

	@Test
	public void eachLineOfATextIsCentredOnItsOwnOneFontRowBelowTheOther()
	{
		waitFor("the font", () -> GameData.blackFont != null);
		Image image = Image.createImage(240, 60);
		// With HCENTER at x 120, both the single A and the wider AAA are expected to cover that
		// column.
		BitmapText.drawText(image.getGraphics(), 120, 0, Graphics.HCENTER, GameData.blackFont, "A\nAAA", GameData.fontMetrics, GameData.alphabet, 12);
		int[] line1 = new int[1];
		int[] line2 = new int[1];
		image.getRGB(line1, 0, 1, 120, 9, 1, 1);
		image.getRGB(line2, 0, 1, 120, 19 + 9, 1, 1);
		// the black font's glyphs cover the centre of both lines
		assertEquals(0xFF000000, line1[0]);
		assertEquals(0xFF000000, line2[0]);
	}
}
