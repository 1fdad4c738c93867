import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class HostTest
{
	@Test
	public void hostStartsTheMidletWhichShowsItsCanvasAndTicks() throws Exception
	{
		GameHost game = GameHost.start(true);
		game.waitFor(() -> !game.bool("paused"), 5000);
		assertSame(game.get("gameCanvas"), Display.getDisplay(game.midlet).getCurrent());
		game.waitFor(() -> game.num("animTick") >= 3 || game.screen() != 0, 5000);
		assertTrue(((javax.microedition.lcdui.Canvas) game.get("gameCanvas")).isShown());
		game.stop();
	}
}
