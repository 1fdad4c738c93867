/*
 * Drives the menus with key presses through GameHost, with a fresh game per test unless a test
 * restarts on saved data with toMainMenu(false). It covers the options toggles and whether they
 * survive a restart, the help and about pages, the tips carousel and the exit prompt. After each
 * move it waits on the screen number the move should reach.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends HostedTest
{
	/** From the main menu's first entry (tips are preselected until seen), opens options. */
	private void openOptions() throws Exception
	{
		game.keys("UUF");
		game.waitScreen(4, 3000);
	}

	@Test
	public void optionsToggleUnitsAndSoundAndKeepThemAfterARestart() throws Exception
	{
		game = GameHost.toMainMenu(true);
		openOptions();
		assertTrue(game.labels().contains("Units: Yards") && game.labels().contains("Sound: On"));
		// Down twice reaches the units line and Fire toggles it, so 28000 now shows as 249 m.
		game.keys("DDF");
		assertTrue(game.labels().contains("Units: Metres"));
		assertEquals("249 m", game.call("formatDistance", 28000, 0, false));
		game.keys("DF");
		assertTrue(game.labels().contains("Sound: Off"));
		game.press(GameHost.SOFT_RIGHT);
		game.waitScreen(3, 3000);
		// Muted: the bonus sequence's sound is not played.
		game.keys("*66639");
		assertNull(game.get("sound"));

		game = GameHost.toMainMenu(false);
		// Bit 0 holds metres and bit 2 sound off, so 0x5 means both changes were saved.
		assertEquals(0x5, game.num("settingsFlags") & 0x5);
		openOptions();
		assertTrue(game.labels().contains("Units: Metres") && game.labels().contains("Sound: Off"));
	}

	@Test
	public void helpAndAboutPagesOpenFromOptionsAndReturn() throws Exception
	{
		game = GameHost.toMainMenu(true);
		openOptions();
		game.press(GameHost.FIRE);
		game.waitScreen(29, 3000);
		assertTrue(game.labels().contains("Aim with left and right"));
		game.press(GameHost.SOFT_RIGHT);
		game.waitScreen(4, 3000);
		game.keys("DF");
		game.waitScreen(28, 3000);
		assertTrue(game.labels().startsWith("Java Golf 1.0.0 | "));
		game.press(GameHost.SOFT_RIGHT);
		game.waitScreen(4, 3000);
	}

	@Test
	public void tipsCarouselPagesBothWaysAndReturns() throws Exception
	{
		game = GameHost.toMainMenu(true);
		game.press(GameHost.FIRE);
		game.waitScreen(43, 3000);
		assertTrue(game.labels().contains(game.string(194)));
		game.press(GameHost.RIGHT);
		// scrollX keeps the page in its upper bits, and page n shows string 194 + 2n, as the
		// checks on pages 0, 1 and 5 agree.
		assertEquals(1, game.num("scrollX") >> 8);
		assertTrue(game.labels().contains(game.string(196)));
		// Left twice from page 1 passes page 0 and wraps to page 5.
		game.keys("LL");
		assertEquals(5, game.num("scrollX") >> 8);
		assertTrue(game.labels().contains(game.string(204)));
		game.press(GameHost.SOFT_RIGHT);
		game.waitScreen(3, 3000);
		// Tips seen: the menu now opens on Play, and the flag is saved.
		assertEquals(2, game.num("settingsFlags") & 0x2);
	}

	@Test
	public void exitAsksAndYesEndsTheMidlet() throws Exception
	{
		game = GameHost.toMainMenu(true);
		game.press(GameHost.SOFT_RIGHT);
		game.waitScreen(44, 3000);
		// The right soft key on the prompt declines and returns to the main menu; the left one,
		// below, confirms.
		game.press(GameHost.SOFT_RIGHT);
		game.waitScreen(3, 3000);
		game.press(GameHost.SOFT_RIGHT);
		game.waitScreen(44, 3000);
		game.press(GameHost.SOFT_LEFT);
		game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game.midlet, 3000);
		assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
		// Cleared so HostedTest's stop does not stop a MIDlet that has already ended.
		game = null;
	}
}
