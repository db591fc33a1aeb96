/*
 * Listens to the emulator's messages and picks main-menu item 4. It waits for a games-page request
 * to appear among the messages, then for the game thread to end and the MIDlet to go.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MoreGamesTest extends GameTestCase
{
	@Test
	public void moreGamesAsksThePhoneToOpenTheGamesPageThenExits()
	{
		StringBuffer messages = new StringBuffer();
		Message.addListener((level, title, text, error) -> messages.append(text));
		toMainMenu(false);
		choose(4);
		waitFor("the request", () -> messages.indexOf("http://wap.games.example/?srcinfo=GMG") >= 0);
		waitFor("the end", () -> canvas.thread == null);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
