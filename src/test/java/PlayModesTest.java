/*
 * Plays through the game modes in the host with key presses and direct field writes. Small helpers
 * walk from the main menu into a mode, from the holes menu into a round, and through the pause
 * menu, which opens with entry 5 highlighted. The tests then check screen numbers, labels and
 * saved fields for the pause menu, resumed and abandoned rounds, match play, the tour, challenges,
 * rewards and hazard weather. Several tests first add $100,000 with the bonus sequence.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The pause menu, saved rounds, match play, the tour, challenges, rewards and the weather. */
public class PlayModesTest extends HostedTest
{
	/** From the main menu through a game mode (0 solo, 1 tour, 2 match). */
	private void mode(int mode) throws Exception
	{
		// Down then Fire from the main menu opens mode selection (screen 5), where Down presses
		// pick the mode by its position.
		game.keys("DF");
		game.waitScreen(5, 3000);
		for (int i = 0; i < mode; ++i) {
			game.press(GameHost.DOWN);
		}
		game.press(GameHost.FIRE);
	}

	/** From the holes menu, the round of the given entry (0 all, 1 front, 2 back). */
	private void round(int entry) throws Exception
	{
		game.waitScreen(7, 3000);
		for (int i = 0; i < entry; ++i) {
			game.press(GameHost.DOWN);
		}
		game.press(GameHost.FIRE);
		game.toAim();
	}

	/** Moves the pause menu's highlight to an entry and selects it. */
	private void pauseEntry(int entry) throws Exception
	{
		game.press(GameHost.SOFT_RIGHT);
		game.waitScreen(13, 3000);
		// The highlight starts on entry 5, so Up reaches lower entries and Down higher ones; for
		// entry 5 neither loop runs.
		for (int i = 5; i > entry; --i) {
			game.press(GameHost.UP);
		}
		for (int i = 5; i < entry; ++i) {
			game.press(GameHost.DOWN);
		}
		game.press(GameHost.FIRE);
	}

	@Test
	public void pauseMenuDuringFlightAndWhileAimingDoesEachOfItsEntries() throws Exception
	{
		game = GameHost.toMainMenu(true);
		mode(0);
		round(0);
		// In flight an interruption (the phone hides the canvas a moment) pauses; the flight menu
		// has no about entry.
		game.swing(250);
		// Screen 11 is the ball in flight; hideNotify, which the platform calls when the canvas is
		// hidden, pauses the game into screen 45.
		game.waitScreen(11, 3000);
		game.hold(() -> game.canvas("hideNotify"));
		game.waitScreen(45, 3000);
		game.waitResumed(30000);
		assertFalse(game.labels().contains("About"));
		// Showing the canvas again can make the host pause the game once more, which drops a
		// key pressed meanwhile; a player presses again.
		for (int i = 0; i < 5 && game.screen() == 45; ++i) {
			game.press(GameHost.FIRE);
		}
		game.waitResult();
		game.press(GameHost.FIRE);
		game.toAim();

		// Entry 5, already highlighted, goes straight back to aiming.
		pauseEntry(5);
		game.toAim();
		// Entry 2 toggles sound, and bit 2 of settingsFlags records the change.
		pauseEntry(2);
		assertTrue(game.labels().contains("Sound: Off"));
		assertEquals(4, game.num("settingsFlags") & 0x4);
		game.press(GameHost.UP);
		game.press(GameHost.FIRE);
		game.waitScreen(14, 3000);
		game.press(GameHost.FIRE);
		game.toAim();
		// Each pair is a pause entry and the screen it opens; MenuTest's labels show 29 as help
		// and 28 as about. The right soft key twice goes back to the pause menu and then to
		// aiming.
		int[][] pages = {{3, 29}, {4, 30}, {6, 28}};
		for (int[] page : pages) {
			pauseEntry(page[0]);
			game.waitScreen(page[1], 3000);
			game.press(GameHost.SOFT_RIGHT);
			game.waitScreen(13, 3000);
			game.press(GameHost.SOFT_RIGHT);
			game.toAim();
		}
		// Entry 0 asks first (screen 17): the right soft key cancels back to aiming, and the left
		// confirms and drops to the main menu.
		pauseEntry(0);
		game.waitScreen(17, 3000);
		game.press(GameHost.SOFT_RIGHT);
		game.toAim();
		pauseEntry(0);
		game.waitScreen(17, 3000);
		game.press(GameHost.SOFT_LEFT);
		game.waitScreen(3, 3000);
		// -1 in currentHoleIndex[0] marks that no solo round is left to resume, as the next test
		// shows when it abandons one.
		assertEquals(-1, game.num("currentHoleIndex", 0));
	}

	@Test
	public void leftRoundIsResumedAfterARestartOrAbandoned() throws Exception
	{
		game = GameHost.toMainMenu(true);
		mode(0);
		round(1);
		// Fire passes the hole's result screens (15) until 31, between holes, shows; the round is
		// then left there and kept in the save.
		game.holeOut();
		while (game.screen() == 15) {
			game.press(GameHost.FIRE);
		}
		game.waitScreen(31, 10000);

		// Restarting on the saved data offers to resume (screen 21), and the left soft key resumes
		// at the second hole, index 1.
		game = GameHost.toMainMenu(false);
		mode(0);
		game.waitScreen(21, 3000);
		assertTrue(game.labels().contains("Holes chosen: 9") && game.labels().contains("Holes played: 1"));
		game.press(GameHost.SOFT_LEFT);
		game.waitScreen(31, 10000);
		assertEquals(1, game.num("currentHoleIndex", 0));

		game = GameHost.toMainMenu(false);
		mode(0);
		game.waitScreen(21, 3000);
		// The right soft key asks again (22) and the left confirms abandoning; with nothing to
		// resume, mode 0 goes straight to the holes menu.
		game.press(GameHost.SOFT_RIGHT);
		game.waitScreen(22, 3000);
		game.press(GameHost.SOFT_LEFT);
		game.waitScreen(3, 3000);
		assertEquals(-1, game.num("currentHoleIndex", 0));
		mode(0);
		game.waitScreen(7, 3000);
	}

	@Test
	public void matchPlayGivesTheTurnToTheFartherBallAndScoresBoth() throws Exception
	{
		game = GameHost.toMainMenu(true);
		mode(2);
		game.waitScreen(7, 3000);
		// Up from the holes menu's first entry reaches the hole grid (36); Fire marks the
		// highlighted hole and the left soft key starts the match.
		game.keys("UF");
		game.waitScreen(36, 3000);
		game.press(GameHost.FIRE);
		game.press(GameHost.SOFT_LEFT);
		game.waitScreen(24, 10000);
		assertTrue(game.labels().contains("P1 to play"));
		game.toAim();
		game.swing(250);
		game.waitResult();
		game.press(GameHost.FIRE);
		game.waitScreen(24, 3000);
		assertTrue(game.labels().contains("P2 to play"));
		// strokes holds rows of 18 holes: P1's row starts at 36 and P2's at 54. After P1's tee
		// shot the turn passes to P2, whose playerNo is 1.
		assertEquals(1, game.num("gameCanvas.playerNo"));
		assertEquals(1, game.num("strokes", 36));
		game.toAim();
		game.holeOut();
		assertEquals(1, game.num("strokes", 54));
		while (game.screen() == 15) {
			game.press(GameHost.FIRE);
		}
		game.waitScreen(24, 3000);
		assertTrue(game.labels().contains("P1 to play"));
		game.toAim();
		game.holeOut();
		while (game.screen() == 15) {
			game.press(GameHost.FIRE);
		}
		game.waitScreen(26, 3000);
		game.press(GameHost.FIRE);
		game.waitScreen(27, 3000);
		// P1 took two strokes and P2 one, so P2 wins by a stroke.
		assertEquals(2, game.num("strokes", 36));
		assertTrue(game.labels().contains("P2 wins by a stroke"));
	}

	@Test
	public void tourCoursesOpenByScoreAndATourRoundWinPaysThePrize() throws Exception
	{
		game = GameHost.toMainMenu(true);
		mode(1);
		game.waitScreen(37, 3000);
		assertTrue(game.labels().contains("Opens at a score of $40,000"));
		game.press(GameHost.SOFT_LEFT);
		// The course opens only at a $40,000 score, so the left soft key leaves the screen
		// unchanged.
		assertEquals(37, game.screen());
		game.press(GameHost.SOFT_RIGHT);
		game.press(GameHost.SOFT_RIGHT);
		game.waitScreen(3, 3000);
		game.keys("*66639");
		mode(1);
		game.waitScreen(37, 3000);
		assertTrue(game.labels().contains("Rounds played: 0"));
		game.press(GameHost.RIGHT);
		assertTrue(game.labels().contains("after beating Al Fairway"));
		game.press(GameHost.LEFT);
		game.press(GameHost.SOFT_LEFT);
		game.waitScreen(39, 3000);
		assertTrue(game.labels().contains("Challenge 3"));
		game.press(GameHost.FIRE);
		game.waitScreen(40, 3000);
		assertTrue(game.labels().contains("Against Al Fairway") && game.labels().contains("Prize: $40,000"));
		game.press(GameHost.SOFT_LEFT);
		game.toAim();
		assertEquals(1, game.num("courseRounds", 0));
		// The last hole decides: 17 holes of fives against the opponent's sixes.
		game.hold(() -> {
			for (int i = 0; i < 17; ++i) {
				game.set("strokes", 18 + i, 5);
				game.set("strokes", 72 + i, 6);
			}
			// The player's row starts at 18 and the opponent's at 72, so indexes 35 and 89 are the
			// eighteenth hole of each; slot 1 of currentHoleIndex holds the tour's hole.
			game.set("strokes", 35, 3);
			game.set("currentHoleIndex", 1, 17);
			game.canvas("loadHole", true);
			game.canvas("renderViews");
		});
		game.holeOut();
		while (!game.labels().contains("In the hole!")) {
			game.press(GameHost.FIRE);
		}
		assertTrue(game.labels().contains("Al Fairway"));
		// The opponent must have played the last hole too before the result shows.
		assertTrue(game.num("strokes", 89) >= 1);
		assertEquals(1, game.num("courseCompleted", 0));
		// $100,000 from the bonus plus the $40,000 prize.
		assertEquals(140000, game.num("money"));
		game.press(GameHost.FIRE);
		game.waitScreen(26, 3000);
		game.press(GameHost.FIRE);
		game.waitScreen(27, 3000);
		assertTrue(game.labels().contains("You beat Al Fairway!") && game.labels().contains("$40,000"));
	}

	@Test
	public void challengeIsSetUpJudgedAndPaysItsPrizeOnce() throws Exception
	{
		game = GameHost.toMainMenu(true);
		// The bonus pays for the course, and the course sequence marks its first course won.
		game.keys("*66639");
		game.keys("*84437");
		for (int attempt = 0; attempt < 2; ++attempt) {
			mode(1);
			game.waitScreen(37, 3000);
			game.press(GameHost.SOFT_LEFT);
			game.waitScreen(39, 3000);
			game.press(GameHost.DOWN);
			game.press(GameHost.FIRE);
			game.waitScreen(41, 3000);
			assertTrue(game.labels().contains(game.string(240)));
			// The prize line shows only while the challenge is unwon.
			assertEquals(attempt == 0, game.labels().contains("Prize: $3,000"));
			game.press(GameHost.SOFT_LEFT);
			game.toAim();
			assertEquals(1, game.num("currentHoleIndex", 1));
			assertEquals(4, game.num("gameCanvas.windData", 2));
			// On the green the first time, short of it the second.
			if (attempt == 0) {
				game.placeBall(78, 20);
			}
			else {
				game.placeBall(30, 36);
			}
			game.toAim();
			game.swing(16);
			game.waitResult();
			while (game.screen() == 15) {
				game.press(GameHost.FIRE);
			}
			game.waitScreen(27, 3000);
			assertTrue(game.labels().contains(attempt == 0 ? "Challenge won!" : "Challenge lost."));
			// Money is 103,000 after both attempts: the $3,000 prize is paid only once, and bit 0
			// of challengeMask stays set after the loss.
			assertEquals(103000, game.num("money"));
			assertEquals(1, game.num("challengeMask"));
			game.press(GameHost.FIRE);
			game.waitScreen(3, 3000);
		}
	}

	@Test
	public void rewardsScreenPaysAchievementsAndUnlocksAnItem() throws Exception
	{
		game = GameHost.toMainMenu(true);
		mode(0);
		round(0);
		game.holeOut();
		StringBuilder shown = new StringBuilder();
		// Collects the labels of each screen shown before the hole result, since the rewards come
		// one screen at a time.
		while (!game.labels().contains("In the hole!")) {
			shown.append(game.labels());
			game.press(GameHost.FIRE);
		}
		assertTrue(shown.toString().contains("Hole in one! | +$20,000"));
		assertTrue(shown.toString().contains("Ace Badge | +$30,000"));
		// Only bit 11 of unlockMask is set after the hole.
		assertEquals(50500, game.num("money"));
		assertEquals(1 << 11, game.num("unlockMask"));
		assertEquals(1, game.num("holeInOneCount"));
	}

	@Test
	public void hazardWeatherDarkensTheSkyBringsParticlesStrengthensWindAndShortensTheRoll() throws Exception
	{
		game = GameHost.toMainMenu(true);
		mode(0);
		round(0);
		// A negative hazardTimer[0] gives fair weather, the baseline for the distance estimate.
		game.set("gameCanvas.hazardTimer", 0, -5);
		int fair = (Integer) game.canvas("estimateDistance");
		game.hold(() -> {
			// With the same draws, hazard weather only ever strengthens a weak wind.
			int raised = 0;
			// Each seed loads the hole twice, fair and then hazard, with a fresh Random of that
			// seed so both draws match. Hazard weather may keep the wind the same but never weaken
			// it, and it must raise the wind for at least one of the 20 seeds.
			for (int seed = 0; seed < 20; ++seed) {
				int[] strength = new int[2];
				for (int hazard = 0; hazard < 2; ++hazard) {
					game.set("gameCanvas.hazardTimer", 0, hazard == 0 ? -5 : 5);
					game.set("gameCanvas.random", new Random(seed));
					game.canvas("loadHole", true);
					strength[hazard] = game.num("gameCanvas.windData", 0);
				}
				assertTrue(strength[1] >= strength[0]);
				raised += strength[1] > strength[0] ? 1 : 0;
			}
			assertTrue(raised > 0);
			game.canvas("renderViews");
		});
		game.toAim();
		// The last loop left the timer at 5, and it reads 4 by the time aiming starts.
		assertEquals(4, game.num("gameCanvas.hazardTimer", 0));
		assertTrue((Integer) game.canvas("estimateDistance") < fair);
		Image screen = game.paint();
		// Rows 21 to 89 across the full 128-pixel width are scanned for the particle colour
		// 0xcccccc.
		int[] pixels = new int[128 * 69];
		screen.getRGB(pixels, 0, 128, 0, 21, 128, 69);
		int particles = 0;
		for (int p : pixels) {
			particles += (p & 0xffffff) == 0xcccccc ? 1 : 0;
		}
		assertTrue(particles > 0);
		int[] sky = new int[1];
		// A single pixel at (0, 40) must be the darkened sky colour.
		screen.getRGB(sky, 0, 1, 0, 40, 1, 1);
		assertEquals(0x667788, sky[0] & 0xffffff);
	}
}
