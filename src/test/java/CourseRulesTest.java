import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The rules a round rests on, checked on the MIDlet's own code with the built holes. */
public class CourseRulesTest extends SharedGameTest
{
	@Before
	public void hazardOff() throws Exception
	{
		game.hold(() -> {
			for (int p = 0; p < 3; ++p) {
				game.set("gameCanvas.hazardTimer", p, -5);
			}
		});
	}

	/** Loads a hole (0-based) for a player, as a round does. */
	private void load(int player, int hole) throws Exception
	{
		// curPlayer is a byte field; the cast matches it.
		game.set("gameCanvas.curPlayer", (byte) player);
		game.set("currentHoleIndex", player, hole);
		game.canvas("loadHole", true);
		// This is set again after loading, so each hole starts with the same timer value as the
		// @Before gives.
		game.set("gameCanvas.hazardTimer", player, -5);
	}

	private int terrainAt(int x, int y) throws Exception
	{
		int player = game.num("gameCanvas.curPlayer");
		game.set("gameCanvas.ballX", player, x);
		game.set("gameCanvas.ballY", player, y);
		game.canvas("locateTerrain");
		return game.num("gameCanvas.terrain");
	}

	@Test
	public void everyHoleDecodesToItsSourceWithClosedOutlinesInsideBothMaps() throws Exception
	{
		List<int[]> source = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get("src/main/data/holes.txt"))) {
			// Splitting on space or comma puts "point tee 12,19" coordinates at w[2] and w[3]. Any
			// point type other than tee fills the hole slot of the last bounds record.
			String[] w = line.split("[ ,]");
			if (w[0].equals("bounds")) {
				source.add(new int[] {Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), 0, 0, 0, 0});
			}
			else if (w[0].equals("point")) {
				int at = w[1].equals("tee") ? 4 : 6;
				source.get(source.size() - 1)[at] = Integer.parseInt(w[2]);
				source.get(source.size() - 1)[at + 1] = Integer.parseInt(w[3]);
			}
		}
		assertEquals(18, source.size());
		game.hold(() -> {
			for (int h = 0; h < 18; ++h) {
				int[] s = source.get(h);
				load(0, h);
				assertEquals(s[0], game.num("gameCanvas.boundLeft"));
				assertEquals(s[3], game.num("gameCanvas.boundBottom"));
				// The game keeps positions in course units x 256. For example, a tee at 12 reads
				// 3072.
				assertEquals(s[4] << 8, game.num("gameCanvas.teeX"));
				assertEquals(s[5] << 8, game.num("gameCanvas.teeY"));
				assertEquals(s[6] << 8, game.num("gameCanvas.holeX"));
				assertEquals(s[7] << 8, game.num("gameCanvas.holeY"));
				assertEquals(s[4] << 8, game.num("gameCanvas.ballX", 0));
				for (Object poly : (Object[]) game.get("gameCanvas.holePolygons")) {
					short[] p = (short[]) poly;
					// In the decoded array the first vertex sits at 5 and 6. A closed outline ends
					// on the same two values.
					assertEquals(p[5], p[p.length - 2]);
					assertEquals(p[6], p[p.length - 1]);
				}
				assertEquals(8, terrainAt(s[6] << 8, s[7] << 8));
				int map = game.num("gameCanvas.mapScale");
				// (d << 4) * scale >> 12 equals d * scale / 256. With a scale of 256, one course
				// unit maps to one map unit.
				int mapX = ((s[6] - s[0] << 4) * map) >> 12, mapY = ((s[7] - s[1] << 4) * map) >> 12;
				assertTrue(mapX >= 0 && mapX < ((s[2] - s[0]) * map >> 8) && mapY >= 0 && mapY < 36);
				int view = game.num("gameCanvas.viewScale");
				int viewX = ((s[6] << 4) - (game.num("gameCanvas.viewOffX") << 4)) * view >> 12;
				int viewY = ((s[7] << 4) - (game.num("gameCanvas.viewOffY") << 4)) * view >> 12;
				assertTrue("hole " + (h + 1), viewX >= 0 && viewX < 64 && viewY >= 0 && viewY < 36);
			}
		});
	}

	@Test
	public void locateTerrainFindsTheTopmostShapeGroundAndOutOfBounds() throws Exception
	{
		game.hold(() -> {
			load(0, 0);
			// These codes follow TERRAIN's order: 1 fairway, 2 bunker, 5 trees, 8 green, 0 ground.
			// -2 means outside the bounds.
			assertEquals(1, terrainAt(92 << 8, 30 << 8));
			assertEquals(2, terrainAt(158 << 8, 42 << 8));
			assertEquals(5, terrainAt(100 << 8, 6 << 8));
			assertEquals(8, terrainAt(166 << 8, 30 << 8));
			assertEquals(0, terrainAt(30 << 8, 50 << 8));
			assertEquals(-2, terrainAt(-5 << 8, 30 << 8));
			assertEquals(-2, terrainAt(100 << 8, 61 << 8));
			load(0, 1);
			assertEquals(3, terrainAt(52 << 8, 20 << 8));
			// The challenge 9 positions on hole 6 lie just off its green.
			load(1, 5);
			int[][] chips = {{46694, 5017}, {43417, 5017}, {45568, 7270}};
			for (int[] c : chips) {
				int t = terrainAt(c[0], c[1]);
				assertTrue(t == 0 || t == 1);
				// 60 * 256 is 60 course units in world units.
				assertTrue((int) game.call("distanceMetric", c[0] - game.num("gameCanvas.holeX"), c[1] - game.num("gameCanvas.holeY")) < 60 * 256);
			}
		});
	}

	@Test
	public void autoAimTurnsAtTheBendsPinAndChallengesStartWhereTheirTextsSay() throws Exception
	{
		game.hold(() -> {
			load(0, 2);
			// Shift binds looser than minus, so the arguments are (175 - 12) << 8 = 41728 and (28
			// - 19) << 8 = 2304.
			int pinAim = (Integer) game.canvas("angleOf", 175 - 12 << 8, 28 - 19 << 8);
			assertEquals(pinAim, game.num("gameCanvas.aimAngle", 0));
			// Challenge, start terrain: the putts on greens, the bunker shot in a bunker, the poor
			// drive in the rocks, the approaches on fairways.
			int[][] starts = {{2, 1}, {6, 4}, {7, 1}, {10, 8}, {11, 2}, {14, 8}, {15, 1}};
			for (int[] s : starts) {
				// Challenge index to stage: three per group of four, so 0 -> 1, 3 -> 5, 10 -> 14.
				// A multiple of 4 is never a challenge's stage.
				game.set("stage", s[0] / 3 * 4 + s[0] % 3 + 1);
				game.set("gameCanvas.curPlayer", (byte) 1);
				game.call("runEventOutcome", true);
				assertEquals("challenge " + s[0], s[1], game.num("gameCanvas.terrain"));
			}
		});
	}

	/**
	 * Plays a shot with the game's own flight until the ball stops and returns the terrain; a club
	 * or aim below 0 keeps autoAim's.
	 */
	private int shot(int x, int y, int club, int aim, int power) throws Exception
	{
		game.set("gameCanvas.ballX", 0, x);
		game.set("gameCanvas.ballY", 0, y);
		game.canvas("autoAim");
		if (club >= 0) {
			game.set("gameCanvas.clubIndex", 0, club);
		}
		if (aim >= 0) {
			game.set("gameCanvas.aimAngle", 0, aim);
		}
		game.set("gameCanvas.powerScale", power);
		game.set("gameCanvas.curve", 0);
		game.canvas("startShot");
		// The 2000-update cap stops a ball that never rests from hanging the test.
		for (int i = 0; i < 2000 && (Boolean) game.canvas("updateBall"); ++i) {
		}
		return game.num("gameCanvas.terrain");
	}

	@Test
	public void shotsEndAtRestInWaterOutOfBoundsAndInTheHole() throws Exception
	{
		game.hold(() -> {
			load(0, 0);
			int t = shot(game.num("gameCanvas.teeX"), game.num("gameCanvas.teeY"), 0, -1, 256);
			assertTrue(t != 3 && t != -2);
			// 150 * 102 = 15300 world units, about 60 course units past the tee.
			assertTrue(game.num("gameCanvas.ballX", 0) - game.num("gameCanvas.teeX") > 150 * 102);
			assertEquals(-2, shot(30 << 8, 3 << 8, 10, 0, 150));
			int holeX = game.num("gameCanvas.holeX"), holeY = game.num("gameCanvas.holeY");
			assertEquals(8, shot(holeX - 100, holeY, 16, -1, 40));
			// A holed ball rests exactly on the hole position.
			assertEquals(holeX, game.num("gameCanvas.ballX", 0));
			assertEquals(holeY, game.num("gameCanvas.ballY", 0));
			load(0, 1);
			assertEquals(3, shot(36 << 8, 20 << 8, -1, -1, 50));
		});
	}

	@Test
	public void sumHoleScoreCountsSelectedHolesBeforeTheCurrentOne() throws Exception
	{
		game.hold(() -> {
			for (int i = 0; i < 90; ++i) {
				game.set("strokes", i, 0);
			}
			for (int i = 0; i < 54; ++i) {
				game.set("holeSelected", i, 0);
			}
			game.set("gameCanvas.curPlayer", (byte) 0);
			// These must be the built pars of holes 1 to 4, so strokes of par + i put hole i at i
			// over par.
			int[] pars = {4, 3, 5, 4};
			for (int i = 0; i < 4; ++i) {
				game.set("holeSelected", i, 1);
				game.set("strokes", i, pars[i] + i);
			}
			game.set("currentHoleIndex", 0, 2);
			// Hole index 2 counts holes 0 and 1: 0 + 1 = 1.
			assertEquals(1, game.call("sumHoleScore", 0, 0));
			game.set("currentHoleIndex", 0, -1);
			// -1 counts all four holes: 0 + 1 + 2 + 3 = 6.
			assertEquals(6, game.call("sumHoleScore", 0, 0));
			// Match play: both rows count over player 2's selection.
			game.set("gameCanvas.curPlayer", (byte) 2);
			// holeSelected holds 18 entries per player; 36 is player 2's first hole.
			game.set("holeSelected", 36, 1);
			game.set("strokes", 36, 6);
			game.set("strokes", 54, 3);
			game.set("currentHoleIndex", 2, -1);
			// Strokes rows 2 and 3 (indices 36 and 54) against par 4 give 6 - 4 = 2 and 3 - 4 =
			// -1.
			assertEquals(2, game.call("sumHoleScore", 2, 2));
			assertEquals(-1, game.call("sumHoleScore", 2, 3));
			game.set("gameCanvas.curPlayer", (byte) 0);
		});
	}

	/**
	 * judge sets this club. Individual checks change it and put it back, since the field outlives
	 * each call.
	 */
	private int club = 16;

	/**
	 * Judges a challenge shot: the ball at a course position, or for x below 0, -x - 1 world units
	 * right of the hole (-1: in it), after the given strokes.
	 */
	private int judge(int idx, int hole, int x, int y, int strokes) throws Exception
	{
		game.set("stage", idx / 3 * 4 + idx % 3 + 1);
		load(1, hole);
		game.set("gameCanvas.clubIndex", 1, club);
		if (x < 0) {
			// For x below 0 the ball goes -x - 1 right of the hole: -1 puts it in the hole, and
			// -101 puts it 100 world units right.
			game.set("gameCanvas.ballX", 1, game.num("gameCanvas.holeX") - x - 1);
			game.set("gameCanvas.ballY", 1, game.num("gameCanvas.holeY"));
			game.canvas("locateTerrain");
		}
		else {
			terrainAt(x << 8, y << 8);
		}
		// strokes holds 18 entries per row; 18 + hole is row 1, the challenge player's.
		game.set("strokes", 18 + hole, strokes);
		return (Integer) game.call("runEventOutcome", false);
	}

	@Test
	public void runEventOutcomeJudgesEachKindOfChallenge() throws Exception
	{
		game.hold(() -> {
			game.set("gameCanvas.curve", 0);
			// One shot to the green.
			assertEquals(1, judge(0, 1, 80, 20, 1));
			assertEquals(-1, judge(0, 1, 40, 36, 1));
			// Birdie: holed under par wins, reaching par loses, else play on.
			assertEquals(1, judge(1, 3, -1, 0, 3));
			assertEquals(0, judge(1, 3, 100, 28, 2));
			assertEquals(-1, judge(1, 3, 100, 28, 4));
			// The long drive: short of the mark loses, twice over it wins.
			assertEquals(-1, judge(3, 2, 60, 19, 1));
			assertEquals(0, judge(3, 2, 130, 19, 1));
			assertEquals(1, judge(3, 2, 130, 19, 2));
			// Eagle with woods only: an iron loses.
			club = 8;
			assertEquals(-1, judge(4, 7, 100, 30, 1));
			club = 16;
			// Drive the green: off it after the first shot loses.
			assertEquals(-1, judge(5, 12, 60, 22, 2));
			assertEquals(0, judge(5, 12, 98, 22, 1));
			// Within a distance of the hole.
			assertEquals(1, judge(7, 11, 167, 28, 1));
			assertEquals(-1, judge(7, 11, 150, 28, 1));
			assertEquals(-1, judge(14, 0, -1, 0, 1));
			assertEquals(1, judge(14, 0, -101, 0, 1));
			// Holed or lost in one shot.
			assertEquals(1, judge(10, 14, -1, 0, 1));
			assertEquals(-1, judge(11, 15, 150, 30, 1));
			// Dead straight: a curved shot loses.
			game.set("gameCanvas.curve", 10);
			assertEquals(-1, judge(13, 9, 100, 20, 1));
			game.set("gameCanvas.curve", 0);
			// Draw round the trees: a straight first shot loses.
			game.set("gameCanvas.previousCurve", 0);
			assertEquals(-1, judge(12, 17, 100, 44, 1));
			// Three chips on hole 6: set up on hole 6 alone, the next chip follows a good one, the
			// third near the hole wins.
			game.set("stage", 3 * 4 + 1);
			game.call("runEventOutcome", true);
			assertEquals(46694, game.num("gameCanvas.ballX", 1));
			assertEquals(1, game.num("holeSelected", 18 + 5));
			assertEquals(0, game.num("holeSelected", 18 + 4));
			assertEquals(0, judge(9, 5, 190, 22, 1));
			assertEquals(43417, game.num("gameCanvas.ballX", 1));
			assertEquals(1, judge(9, 5, 190, 22, 3));
			assertEquals(-1, judge(9, 5, 170, 22, 2));
			// Birdies on 10, 11 and 12: holing 10 moves on to 11, holing 12 wins.
			game.set("stage", 5 * 4 + 2);
			load(1, 9);
			game.set("gameCanvas.ballX", 1, game.num("gameCanvas.holeX"));
			game.set("gameCanvas.ballY", 1, game.num("gameCanvas.holeY"));
			assertEquals(0, game.call("runEventOutcome", false));
			assertEquals(10, game.num("currentHoleIndex", 1));
			assertEquals(1, judge(16, 11, -1, 0, 3));
			// This returns to screen 3, the main menu toMainMenu waits for, so later tests start
			// there.
			game.call("setScreen", 3);
		});
	}

	@Test
	public void tourOpponentNeverScoresBelowOne() throws Exception
	{
		game.hold(() -> {
			load(1, 2);
			game.set("stage", 0);
			game.set("gameCanvas.ballX", 1, game.num("gameCanvas.holeX"));
			game.set("gameCanvas.ballY", 1, game.num("gameCanvas.holeY"));
			// 20 = 18 + 2: player 1's strokes on hole index 2.
			game.set("strokes", 20, 4);
			byte[] ratings = (byte[]) game.get("opponentRatings");
			byte[] kept = ratings.clone();
			java.util.Arrays.fill(ratings, (byte) 100);
			game.call("setScreen", 15);
			// 74 = 4 * 18 + 2: row 4 at hole index 2.
			assertEquals(1, game.num("strokes", 74));
			// The game is shared between tests, so the real ratings go back before the second
			// round.
			System.arraycopy(kept, 0, ratings, 0, kept.length);
			game.call("setScreen", 15);
			assertTrue(game.num("strokes", 74) >= 3);
			game.call("setScreen", 3);
		});
	}
}
