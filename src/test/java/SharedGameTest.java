import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Tests that share one game, started fresh at the main menu before them and stopped after. */
public abstract class SharedGameTest
{
	/**
	 * One game for all tests of the class, so a test that changes a setting must put it back.
	 */
	protected static GameHost game;

	@BeforeClass
	public static void start() throws Exception
	{
		game = GameHost.toMainMenu(true);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		game.stop();
	}
}
