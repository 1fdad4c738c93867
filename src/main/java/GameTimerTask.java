/*
 * Timer task whose every run calls the midlet's tick, synchronized on itself.
 */
import java.util.TimerTask;

public class GameTimerTask extends TimerTask {

	public GameTimerTask( JavaGolfMIDlet midlet )
	{
		this.midlet = midlet;
	}

	final public synchronized void run()
	{
		midlet.tick();
	}

	public JavaGolfMIDlet midlet;


}
