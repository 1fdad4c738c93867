/*
 * Starts the game in the host and checks it through GameHost. The first test waits for the MIDlet
 * to unpause, show its canvas and advance its animation. The second makes each data resource
 * except "en" fail reads along the way, and checks that loading still fills the blobs byte for
 * byte from the built resource files.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.app.util.MIDletResourceLoader;

public class HostTest
{
	@Test
	public void hostStartsTheMidletWhichShowsItsCanvasAndTicks() throws Exception
	{
		GameHost game = GameHost.start(true);
		game.waitFor(() -> !game.bool("paused"), 5000);
		assertSame(game.get("gameCanvas"), Display.getDisplay(game.midlet).getCurrent());
		// Either three animation ticks or a move off screen 0 counts as the canvas running.
		game.waitFor(() -> game.num("animTick") >= 3 || game.screen() != 0, 5000);
		assertTrue(((javax.microedition.lcdui.Canvas) game.get("gameCanvas")).isShown());
		game.stop();
	}

	@Test
	public void dataLoadsWholeFromAStreamThatHandsItOverInParts() throws Exception
	{
		GameHost game = GameHost.start(true);
		game.waitScreen(1, 20000);
		// Kept so the finally block can put the host's loader back; later tests in the same run
		// would otherwise read through the failing stream.
		ClassLoader host = MIDletResourceLoader.classLoader;
		// A phone's stream may hand over fewer bytes than one read asks for. The host's stream
		// fills a read byte by byte and stops it short where a byte fails to come, as here each
		// 1,000 bytes of the data resources.
		MIDletResourceLoader.classLoader = new ClassLoader(host)
		{
			@Override
			public InputStream getResourceAsStream(String name)
			{
				InputStream is = host.getResourceAsStream(name);
				return name.equals("en") ? is : new FilterInputStream(is)
				{
					int count;
					boolean cut;

					@Override
					public int read() throws IOException
					{
						// Fails once at each positive multiple of 1000 bytes read. Because cut is
						// then set, the next call goes through and advances count, so byte 1000
						// fails first and is returned on the retry.
						if (count % 1000 == 0 && count > 0 && !cut) {
							cut = true;
							throw new IOException("no byte yet");
						}
						cut = false;
						++count;
						return super.read();
					}
				};
			}
		};
		byte[][] blobs = (byte[][]) game.get("resourceBlobs");
		try {
			game.hold(() -> {
				// Zeroing the blobs first means the checks below can only pass if loadResources
				// wrote every byte again.
				for (byte[] blob : blobs) {
					Arrays.fill(blob, (byte) 0);
				}
				game.call("loadResources");
			});
		}
		finally {
			MIDletResourceLoader.classLoader = host;
		}
		// The crs file holds two resources back to back, and the two blobs must match its slices
		// split at 7740.
		byte[] crs = Files.readAllBytes(Paths.get("target/classes/crs"));
		assertArrayEquals(Files.readAllBytes(Paths.get("target/classes/gnrl")), blobs[0]);
		assertArrayEquals(Arrays.copyOfRange(crs, 0, 7740), blobs[1]);
		assertArrayEquals(Arrays.copyOfRange(crs, 7740, 12727), blobs[2]);
		game.stop();
	}
}
