/*
 * Plays solo rounds with keys through GameHost. Helpers reach the solo holes menu and pick holes
 * on the grid. The tests follow a tee shot from aim to result, the back nine start, holing out
 * through to the scorecard, and the water and out-of-bounds penalties. Ball positions are fixed
 * point with 8 fraction bits, so placeBall(36, 20) puts ballX at 36 << 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Solo rounds played with the keys. */
public class RoundTest extends HostedTest
{
	/** From the main menu to the solo holes menu (7). */
	private void soloHolesMenu() throws Exception
	{
		game.keys("DF");
		game.waitScreen(5, 3000);
		game.press(GameHost.FIRE);
		game.waitScreen(7, 3000);
	}

	/** Chooses holes on the grid (36) by index and starts the round. */
	private void chooseHoles(int... holes) throws Exception
	{
		soloHolesMenu();
		game.keys("UF");
		game.waitScreen(36, 3000);
		for (int hole : holes) {
			// Right moves the highlight one index at a time until it reaches the hole, and Fire
			// toggles that hole before the next.
			while (game.num("selectedIndex") != hole) {
				game.press(GameHost.RIGHT);
			}
			game.press(GameHost.FIRE);
		}
		game.press(GameHost.SOFT_LEFT);
		game.toAim();
	}

	private void holeOut() throws Exception
	{
		game.holeOut();
	}

	@Test
	public void teeShotThroughAimClubLieSwingFlightAndResult() throws Exception
	{
		game = GameHost.toMainMenu(true);
		soloHolesMenu();
		game.press(GameHost.FIRE);
		game.waitScreen(23, 10000);
		assertTrue(game.labels().startsWith("Hole 1: "));
		game.toAim();
		int aim = game.num("gameCanvas.aimAngle", 0);
		game.press(GameHost.LEFT);
		// Each arrow turns the aim by one step.
		assertEquals(aim - 1, game.num("gameCanvas.aimAngle", 0));
		game.keys("RR");
		assertEquals(aim + 1, game.num("gameCanvas.aimAngle", 0));
		assertEquals(0, game.num("gameCanvas.clubIndex", 0));
		game.press(GameHost.DOWN);
		// Down moves clubIndex from 0 to 2, and Up brings it back to 0.
		assertEquals(2, game.num("gameCanvas.clubIndex", 0));
		game.press(GameHost.UP);
		assertEquals(0, game.num("gameCanvas.clubIndex", 0));
		// Key 0 opens the swing choice (screen 32). Right picks the low punch and sets lieState to
		// 1, and Left returns to normal before key 0 leads on to the swing (screen 9).
		game.press('0');
		game.waitScreen(32, 3000);
		assertTrue(game.labels().contains("Normal swing"));
		game.press(GameHost.RIGHT);
		assertTrue(game.labels().contains("Low punch shot"));
		assertEquals(1, game.num("gameCanvas.lieState", 0));
		game.press(GameHost.LEFT);
		game.press('0');
		game.waitScreen(9, 3000);
		int teeX = game.num("gameCanvas.ballX", 0);
		game.swing(250);
		game.waitScreen(11, 3000);
		game.press(GameHost.UP);
		// Up in flight applies spin unless the ball has already landed.
		assertTrue(game.bool("gameCanvas.landed") || game.num("gameCanvas.spinSpeed") == 1);
		game.waitResult();
		assertEquals(1, game.num("strokes", 0));
		// More than 100 * 102 units is close to 100 yards, at the 102.4 units a yard that
		// formatDistance shows.
		assertTrue(game.num("gameCanvas.ballX", 0) - teeX > 100 * 102);
		assertTrue(game.labels().contains("Shot: ") && game.labels().contains("Lie: "));
	}

	@Test
	public void backNineStartsAtHoleTenWithOnlyItsHolesChosen() throws Exception
	{
		game = GameHost.toMainMenu(true);
		soloHolesMenu();
		game.keys("DDF");
		game.waitScreen(23, 10000);
		assertTrue(game.labels().startsWith("Hole 10: "));
		// currentHoleIndex counts from 0, so hole 10 is index 9, and only indexes 9 to 17 are
		// selected.
		assertEquals(9, game.num("currentHoleIndex", 0));
		for (int i = 0; i < 18; ++i) {
			assertEquals(i < 9 ? 0 : 1, game.num("holeSelected", i));
		}
	}

	@Test
	public void holingOutLeadsToTheNextHoleThenTheScorecardAndTheRoundsResult() throws Exception
	{
		game = GameHost.toMainMenu(true);
		chooseHoles(0, 1);
		// Three strokes already played make the hole-out four, level par for this hole.
		game.hold(() -> game.set("strokes", 0, 3));
		holeOut();
		// Par pays its reward first, then the hole's result shows.
		assertTrue(game.labels().contains(game.string(64)));
		game.press(GameHost.FIRE);
		assertTrue(game.labels().contains("In the hole!") && game.labels().contains("Level par"));
		game.press(GameHost.FIRE);
		game.waitScreen(31, 10000);
		assertTrue(game.labels().contains("On to the next hole"));
		game.press(GameHost.FIRE);
		game.waitScreen(23, 3000);
		assertTrue(game.labels().startsWith("Hole 2: "));
		game.toAim();
		// One stroke before holing out makes two, one under par.
		game.hold(() -> game.set("strokes", 1, 1));
		holeOut();
		while (!game.labels().contains("In the hole!")) {
			game.press(GameHost.FIRE);
		}
		assertTrue(game.labels().contains("1 under par"));
		game.press(GameHost.FIRE);
		game.waitScreen(26, 3000);
		game.press(GameHost.FIRE);
		game.waitScreen(27, 3000);
		assertTrue(game.labels().contains("1 under par"));
		// bestStrokes keeps each hole's count: 4 and 2.
		assertEquals(4, game.num("bestStrokes", 0));
		assertEquals(2, game.num("bestStrokes", 1));
		assertEquals(2, game.num("holesFinished"));
		assertEquals(1, game.num("birdieCount"));
		assertEquals(-1, game.num("currentHoleIndex", 0));
		game.press(GameHost.FIRE);
		game.waitScreen(3, 3000);
	}

	@Test
	public void waterOffersADropOrAReplayEachWithAPenalty() throws Exception
	{
		game = GameHost.toMainMenu(true);
		chooseHoles(1);
		for (int i = 0; i < 2; ++i) {
			game.placeBall(36, 20);
			game.toAim();
			game.swing(60);
			game.waitScreen(16, 30000);
			// Each water shot adds the stroke and one penalty, giving 2 after the first shot and 4
			// after the second.
			assertEquals(2 + 2 * i, game.num("strokes", 1));
			assertTrue(game.labels().contains("Into the water!"));
			// The right soft key drops the first ball and the left replays the second; neither
			// leaves the ball on terrain 3.
			game.press(i == 0 ? GameHost.SOFT_RIGHT : GameHost.SOFT_LEFT);
			game.toAim();
			assertNotEquals(3, game.num("gameCanvas.terrain"));
		}
		// The replay puts the ball back where it was placed.
		assertEquals(36 << 8, game.num("gameCanvas.ballX", 0));
	}

	@Test
	public void outOfBoundsReturnsTheBallWithAPenalty() throws Exception
	{
		game = GameHost.toMainMenu(true);
		chooseHoles(0);
		game.placeBall(30, 3);
		game.hold(() -> game.set("gameCanvas.aimAngle", 0, 0));
		game.toAim();
		game.swing(150);
		game.waitResult();
		assertTrue(game.labels().contains("Out of bounds!"));
		// One stroke plus one penalty.
		assertEquals(2, game.num("strokes", 0));
		game.press(GameHost.FIRE);
		game.toAim();
		assertEquals(30 << 8, game.num("gameCanvas.ballX", 0));
		assertEquals(3 << 8, game.num("gameCanvas.ballY", 0));
	}
}
