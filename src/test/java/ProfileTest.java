/*
 * Checks the profile pages and the key sequences typed on the main menu. The bonus sequence adds
 * $100,000 to money and total score, and the course sequence marks the next course won. The
 * profile's upgrades, statistics, unlock grid and reset are driven with soft keys and arrows, and
 * the last test checks what a restart keeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProfileTest extends HostedTest
{
	/** From the main menu's preselected tips entry, opens the profile. */
	private void openProfile() throws Exception
	{
		game.keys("UF");
		game.waitScreen(6, 3000);
	}

	@Test
	public void bonusSequencePaysAndCourseSequenceMarksTheNextCourseWon() throws Exception
	{
		game = GameHost.toMainMenu(true);
		game.keys("*66639");
		assertEquals(100000, game.num("money"));
		assertEquals(100000, game.num("totalScore"));
		game.keys("*84437");
		// Each use of the course sequence marks the next course: course 0 first, then course 1
		// with one round counted.
		assertEquals(1, game.num("courseCompleted", 0));
		assertEquals(0, game.num("courseCompleted", 1));
		game.keys("*84437");
		assertEquals(1, game.num("courseCompleted", 1));
		assertEquals(1, game.num("courseRounds", 1));
	}

	@Test
	public void upgradeIsBoughtWhenMoneySufficesAndRefusedWhenNot() throws Exception
	{
		game = GameHost.toMainMenu(true);
		openProfile();
		game.press(GameHost.SOFT_LEFT);
		// With no money, buying leaves the first stat at level 0.
		assertEquals(0, game.num("gameCanvas.stats", 0));
		game.press(GameHost.SOFT_RIGHT);
		game.keys("*66639");
		openProfile();
		// Second row: control, level 0 costs 7500.
		game.press(GameHost.DOWN);
		game.press(GameHost.SOFT_LEFT);
		assertEquals(1, game.num("gameCanvas.stats", 1));
		assertEquals(92500, game.num("money"));
		// The next level costs 15,000, twice the first: money goes from 92,500 to 77,500.
		game.press(GameHost.SOFT_LEFT);
		assertEquals(2, game.num("gameCanvas.stats", 1));
		assertEquals(77500, game.num("money"));
		// The club shop on the next page charges 5000 a level.
		game.press(GameHost.RIGHT);
		game.press(GameHost.SOFT_LEFT);
		assertEquals(1, game.num("gameCanvas.stats", 4));
		assertEquals(72500, game.num("money"));
		// A stat at the top level is not sold.
		game.set("gameCanvas.stats", 4, 9);
		game.press(GameHost.SOFT_LEFT);
		assertEquals(72500, game.num("money"));
	}

	@Test
	public void statisticsUnlockGridAndItemPageShow() throws Exception
	{
		game = GameHost.toMainMenu(true);
		game.keys("*66639");
		openProfile();
		// Right twice reaches the statistics page, where best round reads 999 with no round played
		// yet.
		game.keys("RR");
		assertTrue(game.labels().contains("Money: $100,000"));
		assertTrue(game.labels().contains("Best round: 999"));
		game.press(GameHost.RIGHT);
		assertTrue(game.labels().contains("Items unlocked: 0 of 15"));
		game.press(GameHost.SOFT_LEFT);
		game.waitScreen(34, 3000);
		// Right and then Down from index 0 give 6, so the grid is five wide.
		game.keys("RD");
		assertEquals(6, game.num("selectedIndex"));
		game.press(GameHost.FIRE);
		game.waitScreen(35, 3000);
		assertTrue(game.labels().contains(game.string(124)) && game.labels().contains("Prize: $17,500"));
		game.press(GameHost.SOFT_RIGHT);
		game.waitScreen(34, 3000);
		game.press(GameHost.SOFT_RIGHT);
		game.waitScreen(6, 3000);
		// Backing out returns to the page the grid was opened from, page 3.
		assertEquals(3, game.num("scrollX") >> 8);
	}

	@Test
	public void resetAsksThenClearsProgress() throws Exception
	{
		game = GameHost.toMainMenu(true);
		game.keys("*66639");
		openProfile();
		// Buys the first stat for 7,500, so the cancel and confirm below show what reset keeps and
		// what it clears.
		game.press(GameHost.SOFT_LEFT);
		// Left from page 0 wraps to the last page, 4, where the left soft key asks to reset
		// (screen 18).
		game.press(GameHost.LEFT);
		assertEquals(4, game.num("scrollX") >> 8);
		game.press(GameHost.SOFT_LEFT);
		game.waitScreen(18, 3000);
		game.press(GameHost.SOFT_RIGHT);
		game.waitScreen(6, 3000);
		assertEquals(92500, game.num("money"));
		game.press(GameHost.SOFT_LEFT);
		game.waitScreen(18, 3000);
		game.press(GameHost.SOFT_LEFT);
		game.waitScreen(3, 3000);
		assertEquals(0, game.num("money"));
		assertEquals(0, game.num("gameCanvas.stats", 0));
	}

	@Test
	public void moneyUpgradesAndSettingsSurviveARestart() throws Exception
	{
		game = GameHost.toMainMenu(true);
		game.keys("*66639");
		openProfile();
		game.press(GameHost.SOFT_LEFT);
		game.press(GameHost.SOFT_RIGHT);
		game.waitScreen(3, 3000);
		// toMainMenu(false) restarts on the saved data.
		game = GameHost.toMainMenu(false);
		assertEquals(92500, game.num("money"));
		assertEquals(100000, game.num("totalScore"));
		assertEquals(1, game.num("gameCanvas.stats", 0));
	}
}
