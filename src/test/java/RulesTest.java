/*
 * Calls the MIDlet's formatting and save methods on the shared game and checks their results. Bit
 * 0 of settingsFlags chooses between yards, feet and inches on one side and metres on the other,
 * and each distance test sets that bit itself because test order is not fixed. The save test
 * writes fields of several types and ranges, saves them, and reads them back from a game restarted
 * on the saved data.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the menus and screens rest on, checked on the MIDlet as the host runs it. */
public class RulesTest extends SharedGameTest
{
	@Test
	public void formatMoneyGroupsThousandsAndSigns() throws Exception
	{
		assertEquals("$1,234,567", game.call("formatMoney", 1234567, false));
		assertEquals("$100", game.call("formatMoney", 100, false));
		assertEquals("$0", game.call("formatMoney", 0, false));
		assertEquals("+$2,500", game.call("formatMoney", 2500, true));
		assertEquals("-$1,500", game.call("formatMoney", -1500, true));
		// A signed zero comes out with a minus sign.
		assertEquals("-$0", game.call("formatMoney", 0, true));
	}

	@Test
	public void formatDistanceInYardsFeetAndInches() throws Exception
	{
		game.set("settingsFlags", (byte) 0);
		// 20480 units show as 200 yds, about 102.4 units a yard. With the third argument true, 512
		// units (5 yards) show as 15 ft.
		assertEquals("200 yds", game.call("formatDistance", 20480, 0, false));
		assertEquals("15 ft", game.call("formatDistance", 512, 0, true));
		assertEquals("11 ft", game.call("formatDistance", 0, 400, false));
		// Inches and a tap-in take over for the shortest distances: 60 units is about 21 inches.
		assertEquals("21 in", game.call("formatDistance", 60, 0, false));
		assertEquals("Tap-in", game.call("formatDistance", 4, 0, false));
	}

	@Test
	public void formatDistanceInMetres() throws Exception
	{
		game.set("settingsFlags", (byte) 1);
		assertEquals("182 m", game.call("formatDistance", 20480, 0, true));
		// 160 units, about 1.43 m, show as 1 m, while shorter lengths keep two decimals, so 80
		// units show as 0.71 m.
		assertEquals("1 m", game.call("formatDistance", 160, 0, false));
		assertEquals("0.71 m", game.call("formatDistance", 80, 0, false));
		assertEquals("0.07 m", game.call("formatDistance", 8, 0, false));
		// Put back so later tests on the shared game see yards.
		game.set("settingsFlags", (byte) 0);
	}

	@Test
	public void saveAndLoadRoundTripEveryKindOfField() throws Exception
	{
		game.set("money", 123456789);
		game.set("minStrokes", 71);
		// Values such as 70000 and 262143 (all 18 low bits set) need more than 16 bits, and the
		// negative ones test the sign.
		game.set("eagleCount", 70000);
		game.set("settingsFlags", (byte) 0x5);
		game.set("stage", 21);
		game.set("unlockMask", 0x4001);
		game.set("gameCanvas.playerNo", (byte) 1);
		game.set("bestStrokes", 4, 3);
		game.set("strokes", 80, 7);
		game.set("gameCanvas.aimAngle", 1, -90);
		game.set("gameCanvas.ballX", 2, -5000);
		game.set("gameCanvas.stats", 6, 9);
		game.set("courseCompleted", 5, 2);
		game.set("greensInRegulation", 2, 262143);
		game.set("achievementFlags", 31, 1);
		game.call("saveGame");

		GameHost loaded = GameHost.toMainMenu(false);
		assertEquals(123456789, loaded.num("money"));
		assertEquals(71, loaded.num("minStrokes"));
		assertEquals(70000, loaded.num("eagleCount"));
		assertEquals(0x5, loaded.num("settingsFlags"));
		assertEquals(21, loaded.num("stage"));
		assertEquals(0x4001, loaded.num("unlockMask"));
		assertEquals(1, loaded.num("gameCanvas.playerNo"));
		assertEquals(3, loaded.num("bestStrokes", 4));
		// A best score never written reads -1.
		assertEquals(-1, loaded.num("bestStrokes", 5));
		assertEquals(7, loaded.num("strokes", 80));
		assertEquals(-90, loaded.num("gameCanvas.aimAngle", 1));
		assertEquals(-5000, loaded.num("gameCanvas.ballX", 2));
		assertEquals(9, loaded.num("gameCanvas.stats", 6));
		assertEquals(2, loaded.num("courseCompleted", 5));
		assertEquals(262143, loaded.num("greensInRegulation", 2));
		assertEquals(1, loaded.num("achievementFlags", 31));
		// The loaded game becomes the one SharedGameTest stops after the class.
		game = loaded;
	}
}
