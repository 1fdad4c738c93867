import org.junit.After;

/** A test that plays the game in the host; the game it started is stopped after it. */
public abstract class HostedTest
{
	protected GameHost game;

	@After
	public void stop() throws Exception
	{
		// A test that ends the MIDlet itself sets game to null to skip this.
		if (game != null) {
			game.stop();
		}
	}
}
