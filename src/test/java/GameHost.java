import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet jar in MicroEmulator's headless host, as a phone starts it, and
 * presses its keys. The host loads the MIDlet's classes in a class loader of its own, so the
 * game's state is read by name.
 */
public class GameHost
{
	/**
	 * Arrow, fire and soft keys use these negative codes; digits, * and # are sent as their
	 * character codes.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static GameHost running;
	public final MIDlet midlet;

	private GameHost(MIDlet midlet)
	{
		this.midlet = midlet;
	}

	/** Starts the game; fresh wipes the phone's record stores first. */
	public static GameHost start(boolean fresh) throws Exception
	{
		if (running != null) {
			running.stop();
		}
		if (fresh) {
			// "--rms file" keeps the record stores under this directory, so deleting it starts the
			// game from nothing.
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		}
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "file", "target/javagolf.jar"});
		long end = System.currentTimeMillis() + 20000;
		MIDlet m;
		// Only a MIDlet other than the one present before the call counts, so an old instance is
		// not taken for the new one.
		while ((m = MIDletBridge.getCurrentMIDlet()) == before || !m.getClass().getName().equals("JavaGolfMIDlet")) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the host did not start the MIDlet");
			}
			Thread.sleep(20);
		}
		running = new GameHost(m);
		// MicroEmulator's timer thread can miss the wake-up of the MIDlet's first schedule and then
		// never tick; a phone would not. Such a start is made again.
		try {
			running.waitFor(() -> running.num("animTick") > 0 || running.screen() != 0, 5000);
		}
		catch (AssertionError e) {
			// The retry neither wipes the store again nor counts its attempts.
			return start(false);
		}
		return running;
	}

	/** Starts the game and waits for the main menu. */
	public static GameHost toMainMenu(boolean fresh) throws Exception
	{
		GameHost game = start(fresh);
		game.waitScreen(1, 20000);
		// Each '5' press moves on one screen, up to screen 3.
		for (int screen = 2; screen <= 3; ++screen) {
			while (game.screen() < screen) {
				game.press('5');
			}
		}
		game.waitScreen(3, 5000);
		return game;
	}

	public void stop() throws Exception
	{
		if (!bool("paused") || MIDletBridge.getCurrentMIDlet() == midlet) {
			call("destroyApp", true);
		}
		running = null;
	}

	public Object get(String path)
	{
		Object o = midlet;
		for (String name : path.split("\\.")) {
			try {
				// getField sees only public fields, inherited ones included, so every step of a
				// path must be public. The game's classes live in the host's loader, so they are
				// reached by name only.
				Field f = o.getClass().getField(name);
				o = f.get(o);
			}
			catch (Exception e) {
				throw new AssertionError("no field " + name + " in " + path, e);
			}
		}
		return o;
	}

	public int num(String path)
	{
		return ((Number) get(path)).intValue();
	}

	public int num(String path, int index)
	{
		return ((Number) Array.get(get(path), index)).intValue();
	}

	public boolean bool(String path)
	{
		return (Boolean) get(path);
	}

	public void set(String path, Object value)
	{
		int dot = path.lastIndexOf('.');
		Object owner = dot < 0 ? midlet : get(path.substring(0, dot));
		try {
			Field f = owner.getClass().getField(path.substring(dot + 1));
			// Field.set does not narrow an Integer to byte or short, so those are converted first.
			// This lets tests pass plain int literals.
			if (f.getType() == byte.class) {
				f.setByte(owner, ((Number) value).byteValue());
			}
			else if (f.getType() == short.class) {
				f.setShort(owner, ((Number) value).shortValue());
			}
			else {
				f.set(owner, value);
			}
		}
		catch (Exception e) {
			throw new AssertionError("cannot set " + path, e);
		}
	}

	/** Sets one element of a numeric array field. */
	public void set(String path, int index, int value)
	{
		Object array = get(path);
		Class<?> type = array.getClass().getComponentType();
		if (type == byte.class) {
			Array.setByte(array, index, (byte) value);
		}
		else if (type == short.class) {
			Array.setShort(array, index, (short) value);
		}
		else {
			Array.setInt(array, index, value);
		}
	}

	public Object call(String name, Object... args) throws Exception
	{
		return callOn(midlet, name, args);
	}

	public static Object callOn(Object target, String name, Object... args) throws Exception
	{
		for (Method m : target.getClass().getMethods()) {
			// Overloads are told apart only by arity and by invoke rejecting the argument types.
			// An exception thrown by the method itself arrives wrapped in
			// InvocationTargetException and passes on.
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				try {
					return m.invoke(target, args);
				}
				catch (IllegalArgumentException e) {
					continue;
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	public Object canvas(String name, Object... args) throws Exception
	{
		return callOn(get("gameCanvas"), name, args);
	}

	public interface Action
	{
		void run() throws Exception;
	}

	/** Runs the action between two frames, holding the frame lock the game's tick and paint take. */
	public void hold(Action action) throws Exception
	{
		waitFor(() -> !bool("inputLocked") && !bool("painting"), 5000);
		set("inputLocked", true);
		try {
			action.run();
		}
		finally {
			set("inputLocked", false);
		}
	}

	/** Puts the current player's ball at a course position and aims it as the game does. */
	public void placeBall(int x, int y) throws Exception
	{
		hold(() -> {
			int player = num("gameCanvas.curPlayer");
			set("gameCanvas.ballX", player, x << 8);
			set("gameCanvas.ballY", player, y << 8);
			canvas("autoAim");
		});
	}

	/** Goes on past the intro, turn and hint cards until the player aims (screen 9). */
	public void toAim() throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		// Aiming redraws the view first when the ball or the aim has moved.
		while (screen() != 9 || num("gameCanvas.lastAim") == -100000) {
			int s = screen();
			if (s == 23 || s == 24 || s == 31 || s == 33 || s == 38 || s == 42) {
				press(FIRE);
			}
			else if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + s + " instead of aiming");
			}
			else {
				Thread.sleep(20);
			}
		}
	}

	/**
	 * Swings from the aiming screen: select opens the meter, starts it, stops the power at or
	 * above the given power, and (but for the putter) stops the needle near the middle.
	 */
	public void swing(int power) throws Exception
	{
		press(FIRE);
		waitScreen(10, 3000);
		press(FIRE);
		if (power > 0) {
			// The press goes out once the meter reads power - 24 or more; for the putt of 28 that
			// is 4.
			waitFor(() -> num("gameCanvas.powerScale") >= power - 24, 10000);
		}
		press(FIRE);
		// Only a swing still on screen 10 after the power press has a needle to stop.
		if (screen() == 10) {
			waitFor(() -> num("gameCanvas.curve") <= 40, 10000);
			press(FIRE);
		}
	}

	/** Puts the current player's ball just short of the hole and putts it in. */
	public void holeOut() throws Exception
	{
		int player = num("gameCanvas.curPlayer");
		hold(() -> {
			set("gameCanvas.ballX", player, num("gameCanvas.holeX") - 100);
			set("gameCanvas.ballY", player, num("gameCanvas.holeY"));
			canvas("autoAim");
		});
		toAim();
		// A light putt: slow enough over the hole to drop, however late the key lands.
		swing(28);
		waitResult();
		if (num("gameCanvas.ballX", player) != num("gameCanvas.holeX")) {
			throw new AssertionError("the putt missed");
		}
	}

	/** Waits for the ball to come to rest and the shot's result to show. */
	public void waitResult() throws Exception
	{
		try {
			waitFor(() -> (screen() == 15 || screen() == 16) && !bool("inputLocked"), 30000);
		}
		catch (AssertionError e) {
			throw new AssertionError("no result: screen " + screen() + " (" + labels() + ")");
		}
	}

	public String string(int index) throws Exception
	{
		return (String) call("getString", index);
	}

	/**
	 * A tap as the phone's event thread delivers it: the canvas gets keyPressed and keyReleased,
	 * and this waits until the game has taken the key in a frame.
	 */
	public void press(int keyCode) throws Exception
	{
		Canvas canvas = (Canvas) get("gameCanvas");
		// This is computed before any waiting, so a bad key code fails early.
		int slot = slot(canvas, keyCode);
		// The game finds menu highlights in what it last painted, as a phone paints every frame;
		// a paused game paints nothing.
		waitFor(() -> !bool("paused"), 5000);
		paint();
		callOn(canvas, "keyPressed", keyCode);
		callOn(canvas, "keyReleased", keyCode);
		if (slot < 0) {
			// Soft keys have no keyDown slot; the game tracks them in leftClicked and rightClicked
			// instead.
			waitFor(() -> !bool("gameCanvas.leftClicked") && !bool("gameCanvas.rightClicked") && !bool("inputLocked"), 5000);
		}
		else {
			waitFor(() -> !((boolean[]) get("gameCanvas.keyDown"))[slot], 5000);
			// The frame moves the key from keyDown to keyPressed in two steps.
			Thread.sleep(20);
			waitFor(() -> !((boolean[]) get("keyPressed"))[slot] && !bool("inputLocked"), 5000);
		}
		// This waits for any menu scroll to reach its target, so the next press starts from a
		// still screen.
		waitFor(() -> num("scrollX") == num("scrollXTarget") && num("scrollY") == num("scrollYTarget") && !bool("inputLocked"), 5000);
		Thread.sleep(30);
	}

	/** Paints the canvas once, as the phone's display does. */
	public Image paint() throws Exception
	{
		// The game is painted here at 176 x 220.
		Image screen = Image.createImage(176, 220);
		callOn(get("gameCanvas"), "paint", screen.getGraphics());
		return screen;
	}

	/** Presses keys given as characters: digits, * and #, or the arrows and fire as U D L R F. */
	public void keys(String keys) throws Exception
	{
		for (char c : keys.toCharArray()) {
			press(c == 'U' ? UP : c == 'D' ? DOWN : c == 'L' ? LEFT : c == 'R' ? RIGHT : c == 'F' ? FIRE : c);
		}
	}

	private static int slot(Canvas canvas, int keyCode)
	{
		if (keyCode >= '0' && keyCode <= '9') {
			return keyCode - '0';
		}
		if (keyCode == '*') {
			return 11;
		}
		if (keyCode == '#') {
			return 10;
		}
		if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
			return -1;
		}
		switch (canvas.getGameAction(keyCode)) {
			case Canvas.UP:
				return 2;
			case Canvas.LEFT:
				return 4;
			case Canvas.RIGHT:
				return 6;
			case Canvas.DOWN:
				return 8;
			default:
				// FIRE and any other game action share slot 5 with the 5 key.
				return 5;
		}
	}

	public int screen()
	{
		return num("screenState");
	}

	public void waitScreen(int screen, long millis) throws Exception
	{
		try {
			waitFor(() -> screen() == screen && !bool("inputLocked"), millis);
		}
		catch (AssertionError e) {
			throw new AssertionError("screen " + screen() + " instead of " + screen + " (tick " + num("animTick") + ", paused " + bool("paused") + ", locked " + bool("inputLocked") + ", painting " + bool("painting") + ")");
		}
	}

	public void waitFor(BooleanSupplier condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}

	/**
	 * Waits until the game has run unpaused for half a second. After an interruption the game shows
	 * its canvas again, which MicroEmulator's host answers with one more hideNotify; the game
	 * pauses and shows it again, tick after tick, until the host's thread happens to come first.
	 */
	public void waitResumed(long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		long since = System.currentTimeMillis();
		while (System.currentTimeMillis() - since < 500) {
			if (bool("paused")) {
				// Any paused reading restarts the half-second window.
				since = System.currentTimeMillis();
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("still pausing again and again");
			}
			Thread.sleep(5);
		}
	}

	/** The texts of the label slots now shown, joined by " | ". */
	public String labels()
	{
		StringBuilder sb = new StringBuilder();
		Object[] sprites = (Object[]) get("sprites");
		for (Object s : sprites) {
			try {
				char[] text = (char[]) s.getClass().getField("text").get(s);
				if (text != null) {
					sb.append(new String(text)).append(" | ");
				}
			}
			catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		return sb.toString();
	}

	private static void delete(File f)
	{
		// listFiles gives null for a missing path or a plain file, which ends the recursion. The
		// result of delete is not checked.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
