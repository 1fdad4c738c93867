/*
 * Runs a golf game as a MIDlet. The constructor allocates buffers and schedules a timer task every
 * 100 ms. tick advances a numbered screen state machine, and paintScreen draws the current screen
 * plus any menu built from short item codes. setScreen rebuilds the label sprites, menuItems and
 * headerItems for each screen, and buildMenu and updateMenuScroll lay them out and scroll them.
 * Game data comes from three packed blobs addressed by one offset, text comes from a UTF string
 * table, and progress is saved as one little-endian record. tick and paintScreen share the
 * inputLocked and painting flags so that state changes and drawing do not overlap.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class JavaGolfMIDlet extends MIDlet
{
	public GolfCanvas gameCanvas;
	public GameTimerTask frameTask;
	public Timer timer;
	public Display display;
	/**
	 * Starts true, so paintScreen and tick do nothing until startApp runs; pauseApp sets it again,
	 * and tick also sets it when the canvas is no longer shown.
	 */
	public boolean paused = true;
	/**
	 * Three blobs read from two resources. readBytes, readShorts, readInts and createImageAt
	 * address them through one offset space: 0..8436 is blob 0, 8437..16176 is blob 1 and 16177
	 * onward is blob 2.
	 */
	public byte[][] resourceBlobs;
	/**
	 * Every loaded string packed end to end, one byte per char; getString cuts them out again
	 * using stringOffsets.
	 */
	public byte[] textData;
	/**
	 * Entry i is where string i starts in textData, and string i ends where entry i+1 starts, so
	 * 288 entries bound 287 strings.
	 */
	public short[] stringOffsets;
	/**
	 * Pending key flags, cleared by consumeKeys. tick and updateMenuScroll treat slots 2 and 8 as
	 * up and down, 4 and 6 as left and right, 5 as select, and slot 0 as the lie-selection key.
	 */
	public boolean[] keyPressed;
	/**
	 * Holds -1 until the constructor calls setScreen(0), so the first screen sees -1 as
	 * previousScreen.
	 */
	public byte screenState = -1;
	/**
	 * Copied from screenState by setScreen just before the switch; several screens use it to keep
	 * their scroll position or to go back where they came from.
	 */
	public byte previousScreen;
	/**
	 * Shared cursor whose meaning depends on the screen: hole number on 36, course on 37 and 39,
	 * item on 34 and 35, award progress on 15 and challenge result on 27.
	 */
	public int selectedIndex;
	/**
	 * Ticks since the last setScreen, which resets it to 0; tick increments it before handling the
	 * screen, and it also times splash screens and blinking arrows.
	 */
	public int animTick;
	/**
	 * Held true by tick while it changes shared state. paintScreen waits for it except on loading
	 * screens 8 and 20, where showProgress needs frames drawn in the middle of a tick.
	 */
	public boolean inputLocked;
	public boolean painting;
	/**
	 * Marks unsaved progress. setScreen saves when it is moving to screen 3 or 5, and saveGame
	 * clears the flag.
	 */
	public boolean saveNeeded;
	/**
	 * Set to 1 by pauseApp while the game runs; screens 9, 10 and 11 then open the pause menu, and
	 * setScreen clears the flag for targets above 3.
	 */
	public byte interrupted;
	public Font[] fonts;
	/**
	 * Label slots reused by every screen: header items take the first slots, body items follow in
	 * order, and a footer takes the slot after the last body item.
	 */
	public ScoreBoard[] sprites = new ScoreBoard[24];
	public Image dialImage;
	public Image[] iconImages;
	public Image logoImage;
	public Image bannerImage;
	/**
	 * Header item codes in the same encoding as menuItems; a first code of 1 is a single title,
	 * and more than one item makes sideways pages.
	 */
	public short[] headerItems;
	/**
	 * Item codes read by buildMenu and paintScreen. Low 4 bits of 1..4 take three shorts (code,
	 * font, string index, where -1 means the slot was filled by setLabel first); 5, 6, 8, 9, 10
	 * and 11 take one. Each item uses one sprite slot, and a first code of 3 makes a wrapping
	 * selectable list.
	 */
	public short[] menuItems;
	/**
	 * Header page position in 1/256 page steps, page n sitting at n<<8; updateMenuScroll moves it
	 * toward scrollXTarget by 64 per tick.
	 */
	public int scrollX;
	public int scrollXTarget;
	/**
	 * Body scroll in pixels; updateMenuScroll moves it toward scrollYTarget by 4 per tick.
	 */
	public int scrollY;
	public int scrollYTarget;
	/**
	 * Body height in pixels: each item's height plus a 2-pixel gap, minus the final gap except in
	 * lists, plus 8 for the boxed layout.
	 */
	public int contentHeight;
	public int headerCount;
	/**
	 * Number of body items, except that screen 6 stores 1000 plus the row just bought here, so
	 * that its rebuild keeps that row selected.
	 */
	public int bodyCount;
	public boolean hasFooter;
	/**
	 * True for full-area menus; false draws the body as a boxed panel 104 pixels wide and at most
	 * 60 tall over the scene.
	 */
	public boolean compactLayout;
	public int[] levelData;
	/**
	 * Par of holes 0..17 in the first 18 bytes, and at hole+18 a per-hole byte that the opponent
	 * score formula reads.
	 */
	public byte[] parValues;
	/**
	 * Four ratings for each of six courses, indexed course*4 plus 0..3.
	 */
	public byte[] opponentRatings;
	/**
	 * -1 means draw the loading box without a fill; paintScreen sets it back to -1 after each
	 * frame, and showProgress watches for that.
	 */
	public int progressPercent;
	/**
	 * Swing meter phase on screen 10: 0 waits for select, 1 fills power, and 2 runs the curve
	 * needle.
	 */
	public int animPhase;
	/**
	 * Recent key slots pressed on screen 3, four bits each, with the newest in the low nibble.
	 */
	public int inputHistory;
	public int lastKey;
	/**
	 * Bit 0x1 switches formatDistance to its other unit branch and 0x4 mutes playSound. 0x2 marks
	 * screen 43 as seen, and 0x8, 0x10 and 0x20 mark hint screens 33, 38 and 42 as already shown.
	 */
	public byte settingsFlags;
	/**
	 * One byte per award, where 1 means earned but not yet paid. Screen 15 pays awards 0..16 as
	 * money and pays awards 17..31 by setting unlockMask bit i-17.
	 */
	public byte[] achievementFlags = new byte[32];
	public int[] greensInRegulation = new int[3];
	/**
	 * Three rows of 18 flags indexed by curPlayer*18 + hole; 1 includes that hole in the round.
	 */
	public byte[] holeSelected = new byte[54];
	/**
	 * Hole being played in each of the three modes, or -1 when that mode has no round in progress.
	 */
	public byte[] currentHoleIndex = new byte[3];
	/**
	 * Five rows of 18 stroke counts: rows 0..2 per mode, row 3 for the second match-play player,
	 * and row 4 (offset 72) for the tour opponent.
	 */
	public short[] strokes = new short[90];
	/**
	 * Fewest strokes seen on each hole, or -1 when none has been recorded.
	 */
	public short[] bestStrokes = new short[18];
	public int minStrokes;
	public int longestDrive;
	public int longestPutt;
	public int holesFinished;
	public int birdieCount;
	public int eagleCount;
	public int albatrossCount;
	public int holeInOneCount;
	/**
	 * Sum of all payouts and bonuses; purchases lower money but not this, and course unlocks and
	 * some messages compare it against thresholds.
	 */
	public int totalScore;
	public int money;
	/**
	 * Bit n is set when award 17+n has been paid; the low 15 bits are also the items counted on
	 * the shop pages.
	 */
	public int unlockMask;
	public int stage;
	public short[] courseRounds = new short[6];
	public short[] courseCompleted = new short[6];
	/**
	 * Bit course*3 + challenge is set once that challenge has been won, which also stops the prize
	 * from being paid twice.
	 */
	public int challengeMask;
	/**
	 * Pairs of resource offset and length of tone data for each sound id; a zero length makes
	 * playSound do nothing for that id.
	 */
	public int[] soundTable = {8116,31,8147,30,8177,32,8209,27,8236,21,8257,30,8287,0,8287,24,8311,21,8332,0,8332,28,8360,41,8401,36,8437,0,8437,0};

	/**
	 * Tone currently playing; playSound stops and releases it before creating the next one.
	 */
	public Sound sound;

	/**
	 * Only allocates buffers, fonts, sprite slots and the canvas here and shows screen 0; the bulk
	 * data is loaded later by tick on screen 0 through loadResources, so the first screen can be
	 * drawn first.
	 */
	public JavaGolfMIDlet()
	{
		System.gc();
		this.textData = new byte[10915];
		this.resourceBlobs = new byte[3][];
		this.resourceBlobs[0] = new byte[8437];
		this.resourceBlobs[1] = new byte[7740];
		this.resourceBlobs[2] = new byte[4987];
		this.stringOffsets = new short[288];
		this.keyPressed = new boolean[12];
		this.fonts = new Font[3];
		this.fonts[0] = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		this.fonts[1] = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		this.fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Loads only string 0 so the first screen can show text before loadResources fills strings
		// 1..286; stringOffsets[0] starts at 0 by array default.
		this.loadStringTable(0, 0);
		// Every slot gets its ScoreBoard once; setScreen only clears the slots and never replaces
		// them.
		for (int i = 0; i < 24; ++i) {
			this.sprites[i] = new ScoreBoard(this);
		}
		this.gameCanvas = new GolfCanvas(this);
		// Needs the fonts, string 0 and sprite slots created above, because screen 0 builds a
		// label from string 0.
		this.setScreen(0);
		this.display = Display.getDisplay(this);
		this.timer = new Timer();
		this.frameTask = new GameTimerTask(this);
		// The first run is immediate, and later runs follow every 100 ms.
		this.timer.schedule(this.frameTask, 0L, 100L);
	}


	/**
	 * Reads strings 0..to from the /en resource in order and packs strings from..to into textData.
	 * Strings before from are read only to skip past them, so their offsets must already be set by
	 * an earlier call. Errors are swallowed, so offsets not yet reached stay 0 and those strings
	 * come out empty.
	 */
	public final void loadStringTable(int from, int to)
	{
		try {
			InputStream is = getClass().getResourceAsStream("/en");
			DataInputStream dis = new DataInputStream(is);
			for (int i = 0; i <= to; ++i) {
				// readUTF takes a 2-byte length followed by modified UTF-8, so the strings can
				// only be read one after another from the start.
				char[] data = dis.readUTF().toCharArray();
				if (i >= from) {
					for (int j = 0; j < data.length; ++j) {
						// Each char keeps only its low 8 bits in the byte array.
						this.textData[j + this.stringOffsets[i]] = (byte)data[j];
					}
					// The next string starts right after this one; for example, offset 0 with
					// length 5 puts string i+1 at 5.
					this.stringOffsets[i + 1] = (short)(this.stringOffsets[i] + data.length);
				}
			}
			is.close();
		}
		catch (Exception ex) {}
		System.gc();
	}

	/**
	 * Shows a progress value while a long step runs on loading screens 8 or 20, and blocks until
	 * paintScreen has drawn it. It drops inputLocked while waiting and takes it back afterwards,
	 * and it returns at once on other screens or while paused.
	 */
	public final void showProgress(int val)
	{
		if (this.screenState != 8 && this.screenState != 20) {
			return;
		}
		if (this.paused) {
			return;
		}
		this.inputLocked = false;
		this.progressPercent = val;
		this.gameCanvas.repaint();
		// paintScreen sets progressPercent to -1 after drawing, which ends the wait; pausing ends
		// it too, so the caller cannot block while the game is hidden.
		while ((this.progressPercent == val || this.painting) && !this.paused) {
			try {
				Thread.sleep(25L);
			}
			catch (Exception ex) {}
		}
		this.inputLocked = true;
	}

	/**
	 * Loads the blobs, the remaining strings, tables and images, resets counters to defaults, then
	 * overlays a saved record if one exists, and finally lets the canvas load its own resources.
	 * The record is read field by field in exactly the order saveGame writes it, and a record
	 * whose first byte is not 1 is skipped. A failure part way keeps the fields read so far.
	 */
	public final void loadResources()
	{
		try {
			InputStream is = getClass().getResourceAsStream("/gnrl");
			// readFully reads on until the blob is full, as one read() call may return fewer bytes.
			new DataInputStream(is).readFully(this.resourceBlobs[0], 0, 8437);
			is.close();
			// Strings 1..286 start at the offset of string 1 that the constructor's call for
			// string 0 already set.
			this.loadStringTable(1, 286);
			is = getClass().getResourceAsStream("/crs");
			DataInputStream dis = new DataInputStream(is);
			dis.readFully(this.resourceBlobs[1], 0, 7740);
			dis.readFully(this.resourceBlobs[2], 0, 4987);
			is.close();
		}
		catch (Exception ex) {}
		System.gc();
		// Offsets of 16177 and above fall in blob 2, so 20588 is byte 20588 - 16177 = 4411 there.
		this.levelData = readInts(20588, 288);
		this.parValues = readBytes(20876, 36);
		this.opponentRatings = readBytes(7413, 24);
		// Mutable 62x48 image that screen 10 draws the swing meter into.
		this.dialImage = createBlankImage(62, 48);
		this.logoImage = createImageAt(7060, 164);
		this.bannerImage = createImageAt(7224, 189);
		this.iconImages = new Image[3];
		this.iconImages[0] = createImageAt(5723, 135);
		this.iconImages[1] = createImageAt(5858, 122);
		this.iconImages[2] = createImageAt(5980, 130);
		System.gc();
		// Sets defaults before the record is read, so a missing or short record still leaves
		// usable values; it touches gameCanvas.stats, so the canvas must already exist.
		this.resetRoundState();
		try {
			// Opened without creating, so on a first run this throws and loading falls through to
			// the defaults.
			RecordStore rs = RecordStore.openRecordStore("TigerW2005", false);
			ByteArrayInputStream bais;
			try {
				bais = new ByteArrayInputStream(rs.getRecord(1));
			}
			finally {
				// Closed in finally, so the store is closed even when reading record 1 fails.
				rs.closeRecordStore();
			}
			// First byte is the format version that saveGame writes as 1.
			if (this.readUnsigned(bais, 1) == 1) {
				this.settingsFlags = (byte)this.readUnsigned(bais, 1);
				this.gameCanvas.playerNo = (byte)this.readUnsigned(bais, 1);
				this.money = this.readUnsigned(bais, 4);
				this.totalScore = this.readUnsigned(bais, 4);
				this.minStrokes = this.readUnsigned(bais, 2);
				this.holesFinished = this.readUnsigned(bais, 4);
				this.birdieCount = this.readUnsigned(bais, 4);
				this.eagleCount = this.readUnsigned(bais, 3);
				this.albatrossCount = this.readUnsigned(bais, 2);
				this.holeInOneCount = this.readUnsigned(bais, 2);
				this.longestPutt = this.readUnsigned(bais, 3);
				this.longestDrive = this.readUnsigned(bais, 4);
				this.unlockMask = this.readUnsigned(bais, 4);
				this.stage = this.readUnsigned(bais, 4);
				this.challengeMask = this.readUnsigned(bais, 4);
				// ByteArrayInputStream.read(byte[]) copies as many bytes as fit or remain, so each
				// array takes exactly its length from the record.
				bais.read(this.achievementFlags);
				bais.read(this.holeSelected);
				bais.read(this.currentHoleIndex);
				// The arrays read here, such as stats, clubIndex, windData, hazardTimer, lieState
				// and accuracy, are filled to their allocated lengths, so their sizes are part of
				// the save format.
				bais.read(this.gameCanvas.stats);
				bais.read(this.gameCanvas.clubIndex);
				bais.read(this.gameCanvas.windData);
				bais.read(this.gameCanvas.hazardTimer);
				bais.read(this.gameCanvas.lieState);
				bais.read(this.gameCanvas.accuracy);
				// Shorts come back as unsigned 16-bit values cast to short, so -1 in bestStrokes
				// round-trips: 0xFFFF becomes (short)-1.
				for (int i = 0; i < this.strokes.length; ++i) {
					this.strokes[i] = (short)this.readUnsigned(bais, 2);
				}
				for (int i = 0; i < this.bestStrokes.length; ++i) {
					this.bestStrokes[i] = (short)this.readUnsigned(bais, 2);
				}
				for (int i = 0; i < this.gameCanvas.aimAngle.length; ++i) {
					this.gameCanvas.aimAngle[i] = (short)this.readUnsigned(bais, 2);
				}
				for (int i = 0; i < 6; ++i) {
					this.courseRounds[i] = (short)this.readUnsigned(bais, 2);
					this.courseCompleted[i] = (short)this.readUnsigned(bais, 2);
				}
				// Four bytes per coordinate with the top byte shifted by 24, so negative positions
				// round-trip as well.
				for (int i = 0; i < this.gameCanvas.ballX.length; ++i) {
					this.gameCanvas.ballX[i] = this.readUnsigned(bais, 4);
					this.gameCanvas.ballY[i] = this.readUnsigned(bais, 4);
					this.gameCanvas.startX[i] = this.readUnsigned(bais, 4);
					this.gameCanvas.startY[i] = this.readUnsigned(bais, 4);
					this.gameCanvas.lastGoodX[i] = this.readUnsigned(bais, 4);
					this.gameCanvas.lastGoodY[i] = this.readUnsigned(bais, 4);
				}
				for (int i = 0; i < 3; ++i) {
					this.greensInRegulation[i] = this.readUnsigned(bais, 4);
				}
			}
		}
		catch (Exception e) {}
		// Runs whether or not a record existed, after the ball positions have been restored.
		this.gameCanvas.loadResources();
	}

	// Little-endian unsigned value of the given byte count.
	public final int readUnsigned(ByteArrayInputStream bais, int bytes)
	{
		int result = 0;
		for (int i = 0; i < bytes; ++i) {
			// Byte i is shifted left by 8*i; for example, bytes 0x34 then 0x12 give 0x1234. At end
			// of stream read() returns -1, which the mask turns into 255.
			result += ((bais.read() & 0xFF) << (i << 3));
		}
		return result;
	}

	/**
	 * Writes the low `bytes` bytes of value, least significant first, to match readUnsigned.
	 * ByteArrayOutputStream.write(int) keeps only the low 8 bits of each shifted value, so higher
	 * bits are dropped; for example, 0x1234 with 2 bytes writes 0x34 then 0x12.
	 */
	public final void writeUnsigned(ByteArrayOutputStream baos, int value, int bytes)
	{
		for (int i = 0; i < bytes; ++i) {
			baos.write(value >> (i << 3));
		}
	}

	/**
	 * Builds string index from the bytes between its offset and the next one; index must be one
	 * whose offset pair has been loaded.
	 */
	public final String getString(int index)
	{
		return new String(this.textData, this.stringOffsets[index], this.stringOffsets[index + 1] - this.stringOffsets[index]);
	}

	/**
	 * Formats a whole amount with separator string 186 between every three digits, prefixed by $
	 * or, when signed, by +$ for positive and -$ otherwise. The loop runs at least once, so 0
	 * prints a single 0. Example: 1234567 builds 567, then 234 and 1, with a separator added each
	 * time digits remain.
	 */
	public final String formatMoney(int amount, boolean signed)
	{
		String result = "";
		String label = this.getString(186);
		int digits = 0;
		int remaining = (amount > 0) ? amount : (-amount);
		while (remaining != 0 || digits == 0) {
			result = "" + (remaining % 10) + result;
			remaining /= 10;
			if (++digits % 3 == 0 && remaining != 0) {
				result = label + result;
			}
		}
		if (signed) {
			if (amount > 0) {
				result = "+$" + result;
			}
			else {
				result = "-$" + result;
			}
		}
		else {
			result = "$" + result;
		}
		return result;
	}

	/**
	 * Plays sound id once from tone data stored in the resource blobs, replacing any sound still
	 * held. It is skipped when bit 0x4 of settingsFlags is set and for table entries whose length
	 * is 0; id selects the pair at soundTable[2*id] and [2*id+1].
	 */
	public final void playSound(int id)
	{
		if ((this.settingsFlags & 0x4) != 0 && id != -1) {
			return;
		}
		if (this.soundTable[(id << 1) + 1] != 0) {
			byte[] tone = readBytes(this.soundTable[id << 1], this.soundTable[(id << 1) + 1]);
			if (this.sound != null) {
				this.sound.stop();
				this.sound.release();
				this.sound = null;
			}
			this.sound = new Sound(tone, Sound.FORMAT_TONE);
			this.sound.init(tone, Sound.FORMAT_TONE);
			this.sound.play(1);
		}
	}

	/**
	 * Clears progress, counters and money. Only bit 0x4 of settingsFlags (the sound setting) is
	 * kept; the other bits, which mark hints already shown, are cleared. holeSelected, strokes,
	 * stage and greensInRegulation are left untouched.
	 */
	public final void resetRoundState()
	{
		for (int i = 0; i < 7; ++i) {
			this.gameCanvas.stats[i] = 0;
		}
		for (int i = 0; i < 3; ++i) {
			// -1 frees each mode, so screen 5 starts a new round instead of offering to resume.
			this.currentHoleIndex[i] = -1;
		}
		for (int i = 0; i < 18; ++i) {
			// -1 means no best score yet, which screen 15 treats as beaten by any score.
			this.bestStrokes[i] = -1;
		}
		for (int i = 0; i < this.achievementFlags.length; ++i) {
			this.achievementFlags[i] = 0;
		}
		for (int i = 0; i < 6; ++i) {
			this.courseRounds[i] = 0;
			this.courseCompleted[i] = 0;
		}
		this.holesFinished = 0;
		this.birdieCount = 0;
		this.eagleCount = 0;
		this.albatrossCount = 0;
		this.holeInOneCount = 0;
		this.longestDrive = 0;
		this.longestPutt = 0;
		this.totalScore = 0;
		this.money = 0;
		this.unlockMask = 0;
		this.challengeMask = 0;
		// 999 so that any full-round total will be lower.
		this.minStrokes = 999;
		this.settingsFlags &= 0x4;
	}

	/**
	 * Writes all progress as one record, replacing the old store by deleting it and adding a fresh
	 * record, so the data is the first record that loadResources reads back as record 1. Nothing
	 * is saved before the canvas and timer task exist or while screenState is below 3. Errors are
	 * swallowed, and saveNeeded is cleared in either case.
	 */
	public final void saveGame()
	{
		if (this.gameCanvas == null || this.frameTask == null) {
			return;
		}
		// Screens 0..2 cover startup, including screen 0 before loadResources has read the
		// existing record.
		if (this.screenState < 3) {
			return;
		}
		try {
			// Deleting first leaves only one record; a store that does not exist throws, and that
			// is ignored.
			RecordStore.deleteRecordStore("TigerW2005");
		}
		catch (Exception ex) {}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Format version byte that loadResources checks before reading anything else.
			this.writeUnsigned(baos, 1, 1);
			this.writeUnsigned(baos, this.settingsFlags, 1);
			this.writeUnsigned(baos, this.gameCanvas.playerNo, 1);
			this.writeUnsigned(baos, this.money, 4);
			this.writeUnsigned(baos, this.totalScore, 4);
			this.writeUnsigned(baos, this.minStrokes, 2);
			this.writeUnsigned(baos, this.holesFinished, 4);
			this.writeUnsigned(baos, this.birdieCount, 4);
			// eagleCount and longestPutt are stored in 3 bytes, so values of 2^24 or more wrap
			// when read back.
			this.writeUnsigned(baos, this.eagleCount, 3);
			this.writeUnsigned(baos, this.albatrossCount, 2);
			this.writeUnsigned(baos, this.holeInOneCount, 2);
			this.writeUnsigned(baos, this.longestPutt, 3);
			this.writeUnsigned(baos, this.longestDrive, 4);
			this.writeUnsigned(baos, this.unlockMask, 4);
			this.writeUnsigned(baos, this.stage, 4);
			this.writeUnsigned(baos, this.challengeMask, 4);
			// Byte arrays are written whole, so their allocated lengths fix the layout that
			// loadResources reads back.
			baos.write(this.achievementFlags);
			baos.write(this.holeSelected);
			baos.write(this.currentHoleIndex);
			baos.write(this.gameCanvas.stats);
			baos.write(this.gameCanvas.clubIndex);
			baos.write(this.gameCanvas.windData);
			baos.write(this.gameCanvas.hazardTimer);
			baos.write(this.gameCanvas.lieState);
			baos.write(this.gameCanvas.accuracy);
			for (int i = 0; i < this.strokes.length; ++i) {
				// Negative shorts such as -1 are written as 0xFFFF, which loadResources casts back
				// to -1.
				this.writeUnsigned(baos, this.strokes[i], 2);
			}
			for (int i = 0; i < this.bestStrokes.length; ++i) {
				this.writeUnsigned(baos, this.bestStrokes[i], 2);
			}
			for (int i = 0; i < this.gameCanvas.aimAngle.length; ++i) {
				this.writeUnsigned(baos, this.gameCanvas.aimAngle[i], 2);
			}
			for (int i = 0; i < 6; ++i) {
				this.writeUnsigned(baos, this.courseRounds[i], 2);
				this.writeUnsigned(baos, this.courseCompleted[i], 2);
			}
			for (int i = 0; i < this.gameCanvas.ballX.length; ++i) {
				this.writeUnsigned(baos, this.gameCanvas.ballX[i], 4);
				this.writeUnsigned(baos, this.gameCanvas.ballY[i], 4);
				this.writeUnsigned(baos, this.gameCanvas.startX[i], 4);
				this.writeUnsigned(baos, this.gameCanvas.startY[i], 4);
				this.writeUnsigned(baos, this.gameCanvas.lastGoodX[i], 4);
				this.writeUnsigned(baos, this.gameCanvas.lastGoodY[i], 4);
			}
			for (int i = 0; i < 3; ++i) {
				this.writeUnsigned(baos, this.greensInRegulation[i], 4);
			}
			baos.close();
			byte[] data = baos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("TigerW2005", true);
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		}
		catch (Exception e) {}
		this.saveNeeded = false;
	}

	/**
	 * Returns whether any key flag was set and clears all twelve; setScreen calls it so that the
	 * key which caused a change is not seen again by the new screen.
	 */
	public final boolean consumeKeys()
	{
		boolean anyPressed = false;
		for (int i = 0; i < 12; ++i) {
			anyPressed |= this.keyPressed[i];
			this.keyPressed[i] = false;
		}
		return anyPressed;
	}

	/**
	 * Shows the canvas and lets tick and paintScreen run; tick also calls this when the canvas
	 * becomes visible again.
	 */
	public final void startApp()
	{
		this.display.setCurrent(this.gameCanvas);
		this.paused = false;
	}

	/**
	 * Records an interruption only when moving from running to paused, so the game screens open
	 * the pause menu afterwards; pending keys are dropped every time.
	 */
	public final void pauseApp()
	{
		if (!this.paused) {
			this.paused = true;
			this.interrupted = 1;
		}
		for (int i = 0; i < 12; ++i) {
			this.keyPressed[i] = false;
		}
	}

	/**
	 * Pauses, stops the timer so no further ticks run, then tells the platform the MIDlet is
	 * finished.
	 */
	public final void destroyApp(boolean unconditional)
	{
		this.pauseApp();
		this.timer.cancel();
		this.notifyDestroyed();
	}

	/**
	 * Text for a score against par: string 77 when even, string 78 filled with the strokes under
	 * par, and string 79 filled with the strokes over. Example: -2 fills string 78 with 2.
	 */
	public final String formatScoreDiff(int diff)
	{
		if (diff == 0) {
			return this.getString(77);
		}
		if (diff < 0) {
			return fillPlaceholder(this.getString(78), String.valueOf(-diff));
		}
		return fillPlaceholder(this.getString(79), String.valueOf(diff));
	}

	/**
	 * Sums strokes minus par over the holes before the current hole of mode source, or over all 18
	 * when that mode has none in progress. Only holes selected for curPlayer count, using stroke
	 * row refPlayer. Example: 4 and 3 strokes on two par-4 holes give 0 + -1 = -1.
	 */
	public final int sumHoleScore(int source, int refPlayer)
	{
		int total = 0;
		byte maxHole = this.currentHoleIndex[source];
		if (maxHole == -1) {
			maxHole = 18;
		}
		for (int i = 0; i < maxHole; ++i) {
			if (this.holeSelected[this.gameCanvas.curPlayer * 18 + i] == 1) {
				total += (this.strokes[refPlayer * 18 + i] - this.parValues[i]);
			}
		}
		return total;
	}

	/**
	 * Switches to targetScreen and builds its content. A request for play screen 9 may first be
	 * redirected to an intro, hazard or one-time hint screen. Every call clears all sprite slots,
	 * menus and pending keys, saves if needed on the way to 3 or 5, records previousScreen and
	 * resets animTick. Each case then fills menuItems, headerItems and any prefilled labels before
	 * calling buildMenu, which creates the remaining labels.
	 */
	public final void setScreen(int targetScreen)
	{
		if (targetScreen == 9) {
			// From any screen outside this list, meaning a fresh entry into play, match play goes
			// first to order screen 24 and an unstarted hole outside tour mode goes to intro 23.
			// From the listed in-game screens, terrain and the one-time hint flags are checked
			// instead.
			if (this.screenState != 20 && this.screenState != 11 && this.screenState != 23 && this.screenState != 16 && this.screenState != 24 && this.screenState != 10 && this.screenState != 13 && this.screenState != 14 && this.screenState != 32 && this.screenState != 17 && this.screenState != 33 && this.screenState != 38 && this.screenState != 42 && this.screenState != 45) {
				if (this.gameCanvas.curPlayer == 2) {
					targetScreen = 24;
				}
				else if (this.strokes[this.gameCanvas.curPlayer * 18 + this.currentHoleIndex[this.gameCanvas.curPlayer]] == 0 && this.gameCanvas.curPlayer != 1) {
					targetScreen = 23;
				}
			}
			else if (this.gameCanvas.terrain == 3) {
				targetScreen = 16;
			}
			else if ((this.settingsFlags & 0x8) == 0 && (this.gameCanvas.accuracy[this.gameCanvas.curPlayer] != 100 || (distanceMetric(this.gameCanvas.holeX - this.gameCanvas.ballX[this.gameCanvas.curPlayer], this.gameCanvas.holeY - this.gameCanvas.ballY[this.gameCanvas.curPlayer]) < this.gameCanvas.estimateDistance() * 200 && this.gameCanvas.terrain != 8))) {
				this.settingsFlags |= 0x8;
				targetScreen = 33;
			}
			else if ((this.settingsFlags & 0x10) == 0 && this.totalScore >= 40000) {
				this.settingsFlags |= 0x10;
				targetScreen = 38;
			}
			else if ((this.settingsFlags & 0x20) == 0 && this.gameCanvas.terrain == 5) {
				this.settingsFlags |= 0x20;
				targetScreen = 42;
			}
		}
		// Mode 0 marks a slot as free; buildMenu creates labels only in free slots, so labels
		// filled later with setLabel survive.
		for (int si = 0; si < 24; ++si) {
			this.sprites[si].mode = 0;
			this.sprites[si].image = null;
			this.sprites[si].text = null;
			this.sprites[si].offsets = null;
			this.sprites[si].widths = null;
		}
		this.headerItems = null;
		this.menuItems = null;
		this.compactLayout = true;
		// Saves before screenState changes, so saveGame tests the screen being left.
		if (this.saveNeeded && (targetScreen == 5 || targetScreen == 3)) {
			this.saveGame();
		}
		System.gc();
		this.consumeKeys();
		this.previousScreen = this.screenState;
		this.screenState = (byte)targetScreen;
		this.animTick = 0;
		// Targets 0..3 keep a pending interruption; every later screen clears it.
		if (targetScreen > 3) {
			this.interrupted = 0;
		}
		switch (targetScreen) {
			case 0: {
				this.menuItems = new short[]{4, 0, 0};
				this.buildMenu(-1, -1, -1);
				break;
			}
			case 1: {
				this.menuItems = this.readShorts(7838, 8);
				this.menuItems[3] = 31;
				this.sprites[0].setImage(this.createImageAt(0, 1046));
				this.buildMenu(-1, -1, -1);
				break;
			}
			case 2: {
				this.menuItems = new short[]{5};
				this.sprites[0].setImage(this.createImageAt(1635, 1716));
				this.playSound(14);
				this.buildMenu(-1, -1, -1);
				break;
			}
			case 3: {
				this.inputHistory = 0;
				this.lastKey = -1;
				this.gameCanvas.unloadHole();
				this.menuItems = this.readShorts(7854, 24);
				this.headerItems = new short[]{1, 0, 1};
				// Footer flag 2 shows the total score; the menu starts centred on item 2 until bit
				// 0x2 is set, then on item 3.
				this.buildMenu(0, -1, ((this.settingsFlags & 0x2) == 0) ? 2 : 3);
				break;
			}
			case 4: {
				this.menuItems = this.readShorts(7878, 24);
				this.setLabel(3, fillPlaceholder(this.getString(8), this.getString(((this.settingsFlags & 0x1) == 0) ? 9 : 12)), 0, 96);
				this.setLabel(4, fillPlaceholder(this.getString(185), this.getString(((this.settingsFlags & 0x4) == 0) ? 87 : 88)), 0, 96);
				this.headerItems = new short[]{1, 0, 7};
				// Rebuilding this screen after a toggle keeps the scroll position instead of
				// jumping back to the top.
				if (this.previousScreen == 4) {
					int scroll = this.scrollY;
					this.buildMenu(0, -1, 0);
					this.scrollY = scroll;
					this.scrollYTarget = scroll;
					break;
				}
				this.buildMenu(0, -1, 0);
				break;
			}
			case 5: {
				this.gameCanvas.unloadHole();
				this.menuItems = this.readShorts(7902, 18);
				this.headerItems = new short[]{1, 0, 2};
				// Coming back from mode setup 7 keeps the current mode centred; otherwise item 0
				// is.
				this.buildMenu(-1, -1, (this.previousScreen == 7) ? this.gameCanvas.curPlayer : 0);
				break;
			}
			case 6: {
				this.headerItems = this.readShorts(7986, 30);
				int page = 0;
				if (this.previousScreen == 6) {
					// Pages are 256 apart, so scrollX >> 8 is the page being shown.
					page = this.scrollX >> 8;
				}
				else if (this.previousScreen == 34) {
					page = 3;
				}
				else if (this.previousScreen == 18) {
					page = 4;
				}
				switch (page) {
					case 0:
					case 1: {
						// Page 0 lists four stats from stats[0] at 7500 per level, and page 1
						// lists three from stats[4] at 5000. Each row takes 8 shorts: a name, an
						// image, a price label and a separator, so tick finds row k's name in slot
						// 5 + 4k.
						int rows = (page == 0) ? 4 : 3;
						int statBase = (page == 0) ? 0 : 4;
						int costPerLevel = (page == 0) ? 7500 : 5000;
						// A bodyCount of 1000 or more carries the row just bought from tick;
						// otherwise the first row is selected.
						int selectedItem = (this.bodyCount < 1000) ? 0 : (this.bodyCount - 1000);
						this.menuItems = new short[rows * 8 - 1];
						for (int i = 0; i < rows; ++i) {
							// 20, 52 and 53 are codes 4 and 5 with selection bits 0x10 or 0x30
							// added; only the low 4 bits choose the item type.
							this.menuItems[i * 8] = (short)((i == selectedItem) ? 20 : 4);
							this.menuItems[i * 8 + 2] = (short)(106 + i + statBase);
							this.menuItems[i * 8 + 3] = (short)((i == selectedItem) ? 53 : 5);
							this.sprites[6 + i * 4].setImage(createBlankImage(91, 8));
							Graphics g = this.sprites[6 + i * 4].getGraphics();
							g.setColor(11189179);
							g.drawRect(0, 0, 90, 7);
							g.setColor(2250137);
							g.fillRect(1, 1, 89, 6);
							g.setColor(14500932);
							// Ten 9-pixel cells where cells 0..level are filled, so level 0 shows
							// one cell and level 9 shows all ten.
							for (int k = 0; k < 10; ++k) {
								if (k <= this.gameCanvas.stats[i + statBase]) {
									g.fillRect(1 + 9 * k, 1, 8, 6);
								}
							}
							this.menuItems[i * 8 + 4] = (short)((i == selectedItem) ? 52 : 4);
							// The next level costs (level+1)*costPerLevel; for example, level 2 on
							// page 0 costs 3*7500 = 22500. Level 9 is the top, and the row shows
							// string 114 instead of a price.
							if (this.gameCanvas.stats[i + statBase] < 9) {
								this.setLabel(7 + i * 4, fillPlaceholder(this.getString(113), this.formatMoney((this.gameCanvas.stats[i + statBase] + 1) * costPerLevel, false)), 0, 120);
							}
							else {
								this.menuItems[i * 8 + 6] = 114;
							}
							if (i != rows - 1) {
								this.menuItems[i * 8 + 7] = 9;
							}
						}
						this.buildMenu(0, -1, -1);
						break;
					}
					case 2: {
						this.menuItems = new short[33];
						for (int j = 0; j < 2; ++j) {
							this.menuItems[j * 3] = 4;
						}
						this.menuItems[6] = 9;
						this.menuItems[7] = 4;
						this.menuItems[10] = 9;
						for (int j = 0; j < 2; ++j) {
							this.menuItems[j * 3 + 11] = 4;
						}
						this.menuItems[17] = 9;
						for (int j = 0; j < 5; ++j) {
							this.menuItems[j * 3 + 18] = 4;
						}
						this.setLabel(5, fillPlaceholder(this.getString(97), this.formatMoney(this.money, false)), 0, 120);
						this.setLabel(6, fillPlaceholder(this.getString(96), this.formatMoney(this.totalScore, false)), 0, 120);
						this.setLabel(8, fillPlaceholder(this.getString(98), String.valueOf(this.minStrokes)), 0, 120);
						this.setLabel(10, fillPlaceholder(this.getString(99), formatDistance(this.longestDrive, 0, false)), 0, 120);
						this.setLabel(11, fillPlaceholder(this.getString(100), formatDistance(this.longestPutt, 0, true)), 0, 120);
						this.setLabel(13, fillPlaceholder(this.getString(101), String.valueOf(this.holesFinished)), 0, 120);
						this.setLabel(14, fillPlaceholder(this.getString(102), String.valueOf(this.birdieCount)), 0, 120);
						this.setLabel(15, fillPlaceholder(this.getString(103), String.valueOf(this.eagleCount)), 0, 120);
						this.setLabel(16, fillPlaceholder(this.getString(104), String.valueOf(this.albatrossCount)), 0, 120);
						this.setLabel(17, fillPlaceholder(this.getString(105), String.valueOf(this.holeInOneCount)), 0, 120);
						this.buildMenu(-1, -1, -1);
						break;
					}
					case 3: {
						int unlocks = 0;
						// Counts the set bits among the first 15 of unlockMask.
						for (int i = 0; i < 15; ++i) {
							if ((this.unlockMask & (1 << i)) != 0) {
								++unlocks;
							}
						}
						// Until totalScore reaches 250000 or five items are unlocked, the page
						// shows string 265 with a total-score footer; after that it shows string
						// 266 with no footer.
						this.menuItems = new short[]{4, 0, -1, 9, 4, 0, (short)((this.totalScore < 250000 && unlocks < 5) ? 265 : 266)};
						this.setLabel(5, fillPlaceholder(this.getString(116), String.valueOf(unlocks)), 0, 120);
						this.buildMenu((this.totalScore < 250000 && unlocks < 5) ? 2 : -1, -1, -1);
						break;
					}
					case 4: {
						this.menuItems = new short[]{4, 0, 94};
						this.buildMenu(-1, -1, -1);
						break;
					}
				}
				// buildMenu set scrollX from its startIndex of -1 (that is, -256), so the chosen
				// page is set afterwards.
				this.scrollX = page << 8;
				this.scrollXTarget = page << 8;
				break;
			}
			case 7: {
				this.menuItems = this.readShorts(7920, 24);
				// Header string 3 + curPlayer names the current mode.
				this.headerItems = new short[]{1, 0, (short)(3 + this.gameCanvas.curPlayer)};
				this.buildMenu(-1, -1, 0);
				break;
			}
			case 8:
			case 20: {
				// Loading screens show string 0 or 85 as the label that paintScreen frames as a
				// progress bar.
				this.setLabel(0, (targetScreen == 8) ? 0 : 85, 0, 96);
				this.sprites[0].mode = 7;
				this.gameCanvas.updateFrame();
				break;
			}
			case 10: {
				byte club = this.gameCanvas.clubIndex[this.gameCanvas.curPlayer];
				// Base dial half-width by club band: clubs 0..4 give 22..30, 5..13 give 32..48, 14
				// gives 50, 15 gives 55, anything else 30.
				if (club <= 4) {
					this.gameCanvas.accuracyWindow = 20 + (club + 1 << 1);
				}
				else if (club <= 13) {
					this.gameCanvas.accuracyWindow = 30 + (club - 4 << 1);
				}
				else if (club == 14) {
					this.gameCanvas.accuracyWindow = 50;
				}
				else if (club == 15) {
					this.gameCanvas.accuracyWindow = 55;
				}
				else {
					this.gameCanvas.accuracyWindow = 30;
				}
				// Skill stats scale the gap between the window and 60. stats[1] widens the window
				// by 10/256 per level, stats[4] (clubs 0..4) or stats[5] by 3/256, while stats[0]
				// narrows it by 2/256. Example: base 30 and stats[1] = 2 give 60 - 30*236/256 = 60
				// - 27 = 33.
				this.gameCanvas.accuracyWindow = 60 - (60 - this.gameCanvas.accuracyWindow) * (256 - this.gameCanvas.stats[1] * 10 + this.gameCanvas.stats[0] * 2 - this.gameCanvas.stats[(club <= 4) ? 4 : 5] * 3) / 256;
				// From the tee the gap shrinks further to 230/256: a gap of 27 becomes 27*230>>8 =
				// 24, giving a window of 36.
				if (this.gameCanvas.ballX[this.gameCanvas.curPlayer] == this.gameCanvas.teeX && this.gameCanvas.ballY[this.gameCanvas.curPlayer] == this.gameCanvas.teeY) {
					this.gameCanvas.accuracyWindow = 60 - ((60 - this.gameCanvas.accuracyWindow) * 230 >> 8);
				}
				// Halved, then scaled by 100 + computeAccuracy() percent; for example, 36 with a
				// term of 0 gives 18.
				this.gameCanvas.accuracyWindow = (this.gameCanvas.accuracyWindow >> 1) * (100 + this.gameCanvas.computeAccuracy()) / 100;
				this.animPhase = 0;
				this.gameCanvas.powerScale = 0;
				this.gameCanvas.previousPower = 0;
				// powerArc is the full arc in degrees before the +24 over-swing: 180 normally,
				// 140 or 120 for lieState 1 or 2. Putter shots always use 180.
				this.gameCanvas.powerArc = 180;
				if (this.gameCanvas.clubIndex[this.gameCanvas.curPlayer] != 16) {
					if (this.gameCanvas.lieState[this.gameCanvas.curPlayer] == 1) {
						this.gameCanvas.powerArc = 140;
					}
					else if (this.gameCanvas.lieState[this.gameCanvas.curPlayer] == 2) {
						this.gameCanvas.powerArc = 120;
					}
				}
				this.sprites[0].setImage(this.dialImage);
				Graphics g = this.sprites[0].getGraphics();
				g.drawImage(this.gameCanvas.infoImage, -34, -18, Graphics.TOP | Graphics.LEFT);
				g.setColor(16777215);
				g.fillRect(29, 45, 2, 2);
				boolean putter = this.gameCanvas.clubIndex[this.gameCanvas.curPlayer] == 16;
				// Pairs of (color, angle) drawn in pass 2: thin markers at ±accuracyWindow and
				// ±(accuracyWindow+1), plus the max-power line at powerArc. The last pair (0,0) is
				// drawn only for the putter, whose pass 2 starts at pair 4.
				int[] clipColors = new int[]{11193565, -this.gameCanvas.accuracyWindow - 1, 11193565, -this.gameCanvas.accuracyWindow, 11193565, this.gameCanvas.accuracyWindow, 11193565, this.gameCanvas.accuracyWindow + 1, 3346722, this.gameCanvas.powerArc, 0, 0};
				// Pass 0 draws the darker outline, pass 1 the fill and pass 2 the markers. The
				// putter draws a straight bar from 0 up, other clubs an arc from -accuracyWindow.
				for (int pass = 0; pass < 3; ++pass) {
					int start;
					int end;
					if (pass == 2) {
						start = (putter ? 4 : 0);
						end = clipColors.length >> 1;
					}
					else {
						start = (putter ? 0 : (-this.gameCanvas.accuracyWindow));
						end = this.gameCanvas.powerArc + 24;
					}
					for (int i = start; i < end; ++i) {
						int idx;
						if (pass == 2) {
							idx = clipColors[(i << 1) + 1];
							g.setColor(clipColors[i << 1]);
						}
						else {
							idx = i;
							if (pass == 0) {
								if (idx < 0) {
									g.setColor(6715272);
								}
								else {
									// f maps the angle range 0..powerArc+24 onto 0..255; for
									// example, idx 102 of 204 gives f = 127. The colour drops one
									// step per 8 of f, and past f = 180 a second term is added.
									int f = idx * 255 / (this.gameCanvas.powerArc + 24);
									g.setColor(6715272 - 65792 * (f >> 3) + ((f > 180) ? (f - 180 >> 2) : 0) * 130298);
								}
							}
							else if (idx < 0) {
								g.setColor(13430527);
							}
							else {
								int f = idx * 255 / (this.gameCanvas.powerArc + 24);
								g.setColor(13430527 - 65792 * (f >> 2) + ((f > 180) ? (f - 180 >> 1) : 0) * 130298);
							}
						}
						int x1;
						int y1;
						int x2;
						int y2;
						if (putter) {
							// The putter bar narrows as it rises: dist is 90 at idx 0 and 70 at
							// idx 64, so the half-width 60*dist>>10 goes from 5 to 4 pixels.
							int dist = (idx > 0) ? (90 - (idx * 5 >> 4)) : 90;
							x1 = 20 - (60 * dist >> 10);
							y1 = 46 - (144 * idx >> 10);
							x2 = 20 + (60 * dist >> 10);
							y2 = 46 - (144 * idx >> 10);
						}
						else {
							// Dial angles start 25 degrees below the horizontal; the shifts by 10
							// and 18 divide out the fixed-point scale of cosDeg and sinDeg, and
							// larger idx moves the inner end outward.
							int sc = GolfCanvas.cosDeg(idx - 25);
							int ss = GolfCanvas.sinDeg(idx - 25);
							int dist = (idx > 0) ? (90 - (idx * 5 >> 4)) : 90;
							x1 = 30 - (sc * 30 >> 10);
							y1 = 24 + (ss * 22 >> 10);
							x2 = 30 - (sc * (256 - dist) * 30 >> 18);
							y2 = 24 + (ss * (256 - dist) * 22 >> 18);
						}
						if (pass == 0) {
							if (putter) {
								g.drawLine(x1 - 1, y1 - 1, x2 + 2, y2 - 1);
								g.drawLine(x1 - 1, y1 + 1, x2 + 2, y2 + 1);
								g.drawLine(x1 - 1, y1 + 1, x1 - 1, y2 + 1);
								g.drawLine(x2 + 2, y1 + 1, x2 + 2, y2 + 1);
							}
							else {
								g.drawLine(x1, y1 - 1, x1 + 1, y1 - 1);
								g.drawLine(x1, y1 + 1, x1 + 1, y1 + 1);
								g.drawLine(x2, y2 - 1, x2 + 1, y2 - 1);
								g.drawLine(x2, y2 + 1, x2 + 1, y2 + 1);
							}
						}
						else {
							g.drawLine(x1, y1, x2, y2);
							g.drawLine(x1 + 1, y1, x2 + 1, y2);
						}
					}
				}
				break;
			}
			case 11: {
				if (this.previousScreen == 10) {
					// Only a swing from the meter starts a new shot. Returning from a pause menu
					// sets animTick to 20, past every swing frame list (12 entries at most), so
					// tick resumes at the last frame.
					this.gameCanvas.startShot();
				}
				else {
					this.animTick = 20;
				}
				break;
			}
			case 13:
			case 45: {
				// Pause screen 45 drops the last three shorts of the table and changes item 16 to
				// 11.
				this.menuItems = this.readShorts(7944, 42 - ((targetScreen == 45) ? 6 : 0));
				if (targetScreen == 45) {
					this.menuItems[16] = 11;
				}
				// In a challenge (stage not a multiple of 4), the first item shows string 264
				// instead.
				if (this.gameCanvas.curPlayer == 1 && this.stage % 4 != 0) {
					this.menuItems[2] = 264;
				}
				this.headerItems = new short[]{1, 0, 182};
				this.setLabel(3, fillPlaceholder(this.getString(185), this.getString(((this.settingsFlags & 0x4) == 0) ? 87 : 88)), 0, 96);
				if (this.previousScreen == targetScreen) {
					int scroll = this.scrollY;
					// Footer flag 1 shows string 267, and the body opens centred on item 5.
					this.buildMenu(1, -1, 5);
					this.scrollY = scroll;
					this.scrollYTarget = scroll;
				}
				else {
					this.buildMenu(1, -1, 5);
				}
				break;
			}
			case 14:
			case 19:
			case 26:
			case 31: {
				// screenState already holds the target screen here, so these checks test the new
				// screen.
				if (this.screenState == 14 || this.screenState == 26) {
					this.menuItems = new short[]{6};
				}
				else {
					// Screens 19 and 31 add a separator and a second label, string 183 on 31 and
					// string 0 on 19.
					this.menuItems = new short[]{6, 9, 4, 0, (short)((targetScreen == 31) ? 183 : 0)};
				}
				this.headerItems = new short[]{1, 0, 81};
				this.buildMenu((this.screenState == 14) ? 1 : -1, -1, -1);
				break;
			}
			case 15: {
				// Signed multipliers for awards 0..16; each pays value*250, which may be negative.
				byte[] results = this.readBytes(7797, 17);
				this.selectedIndex = 0;
				// Pays one pending award per call and returns. While selectedIndex stays 0, tick
				// calls setScreen(15) again on select, so each award is shown in turn.
				for (int i = 0; i < 32; ++i) {
					if (this.achievementFlags[i] == 1) {
						this.achievementFlags[i] = 0;
						int payout;
						if (i < 17) {
							payout = results[i] * 250;
							// A negative payout is capped so that money never goes below zero.
							if (payout + this.money < 0) {
								payout = -this.money;
							}
						}
						else {
							// Unlock awards pay (i-16)*2500 and set bit i-17; for example, award
							// 17 pays 2500 and sets bit 0.
							payout = (i - 16) * 2500;
							this.unlockMask |= (1 << i - 17);
							this.saveNeeded = true;
						}
						this.money += payout;
						this.totalScore += payout;
						// A zero payout shows nothing, and the loop moves on to the next pending
						// award.
						if (payout != 0) {
							int slot;
							if (i < 17) {
								this.menuItems = new short[]{4, 0, (short)(54 + i), 4, 0, -1};
								slot = 1;
							}
							else {
								this.menuItems = new short[]{4, 0, (short)(101 + i), 5, 4, 0, -1};
								slot = 2;
								this.sprites[1].setImage(this.bannerImage);
							}
							// Payouts over 12500 use font 1.
							this.setLabel(slot, this.formatMoney(payout, true), (payout > 12500) ? 1 : 0, 96);
							this.playSound((payout <= 0) ? 1 : 0);
							this.compactLayout = false;
							this.buildMenu(-1, -1, -1);
							return;
						}
					}
				}
				// selectedIndex 1 tells tick that all awards are paid and that the shot result is
				// on screen.
				this.selectedIndex = 1;
				if (this.gameCanvas.ballX[this.gameCanvas.curPlayer] != this.gameCanvas.holeX || this.gameCanvas.ballY[this.gameCanvas.curPlayer] != this.gameCanvas.holeY) {
					if (this.gameCanvas.terrain == -2) {
						this.menuItems = new short[]{4, 0, 74};
					}
					else {
						// Terrain 3 goes straight to hazard screen 16, except in challenge stage 1
						// (course 0, first challenge).
						if (this.gameCanvas.terrain == 3 && (this.gameCanvas.curPlayer != 1 || this.stage != 1)) {
							this.setScreen(16);
							return;
						}
						this.menuItems = new short[]{4, 0, -1, 4, 0, -1};
						// Shot length from the shot's start to the ball, with the withFeet
						// argument set when the previous terrain was 8.
						this.setLabel(0, fillPlaceholder(this.getString(39), formatDistance(this.gameCanvas.ballX[this.gameCanvas.curPlayer] - this.gameCanvas.startX[this.gameCanvas.curPlayer], this.gameCanvas.ballY[this.gameCanvas.curPlayer] - this.gameCanvas.startY[this.gameCanvas.curPlayer], this.gameCanvas.lastTerrain == 8)), 0, 96);
						// String 169 + terrain names where the ball lies.
						this.setLabel(1, fillPlaceholder(this.getString(168), this.getString(169 + this.gameCanvas.terrain)), 0, 96);
					}
				}
				else {
					byte hole = this.currentHoleIndex[this.gameCanvas.curPlayer];
					// The second match-play player keeps strokes in row 3.
					short score = this.strokes[((this.gameCanvas.curPlayer == 2 && this.gameCanvas.playerNo == 1) ? 3 : this.gameCanvas.curPlayer) * 18 + hole];
					int diff = score - this.parValues[hole];
					if (this.gameCanvas.curPlayer == 1 && this.stage % 4 == 0) {
						this.menuItems = new short[]{4, 0, 76, 4, 0, -1, 9, 4, 0, -1, 4, 0, -1};
					}
					else {
						this.menuItems = new short[]{4, 0, 76, 4, 0, -1};
					}
					// A hole in one shows string 86 instead of the par difference, except in
					// challenges.
					if (score == 1 && (this.gameCanvas.curPlayer != 1 || this.stage % 4 == 0)) {
						this.menuItems[5] = 86;
					}
					else {
						this.setLabel(1, this.formatScoreDiff(diff), 0, 96);
					}
					if (this.gameCanvas.curPlayer == 1 && this.stage % 4 == 0) {
						// For tour rounds the opponent's hole score comes from par, a difficulty
						// byte (parValues[hole+18]), the hole conditions and the four ratings in
						// opponentRatings for this course (course*4..course*4+3).
						int course = this.stage / 4;
						// Opponent's score for the hole, from par, conditions and the opponent's ratings
						int m = (((this.parValues[hole] << 8) + (19 - (this.parValues[hole + 18] << 1)) * 5 + (this.gameCanvas.windData[2] - 9 << 2) + ((this.gameCanvas.hazardTimer[1] > 0) ? 8 : 0)) * 3 >> 2) * (512 - this.opponentRatings[course * 4 + 1] * 8 - this.opponentRatings[course * 4 + 0] * 6 - this.opponentRatings[course * 4 + 3] * 4 - this.opponentRatings[course * 4 + 2] * 2) >> 9;
						int max = (m << 1) + 512;
						// r is a random 0..255 lowered by 4 per rating above 5, clamped to 0..256,
						// then scaled into 0..max-m. Example: m = 1024 and r = 128 give
						// 128*1536>>8 = 768, so oppScore = 1792>>8 = 7.
						int r = this.gameCanvas.randomBelow(256) - (this.opponentRatings[course * 4 + 3] - 5) * 4;
						r = ((r < 0) ? 0 : ((r > 256) ? 256 : r)) * (max - m) >> 8;
						int oppScore = m + r >> 8;
						// The opponent always scores at least one stroke.
						this.strokes[72 + hole] = ((oppScore < 1) ? 1 : ((short)oppScore));
						this.menuItems[9] = (short)(217 + course);
						if (oppScore == 1) {
							this.menuItems[12] = 86;
						}
						else {
							this.setLabel(4, this.formatScoreDiff(oppScore - this.parValues[hole]), 0, 96);
						}
						// After hole 17 the tour round is decided by total strokes of row 1
						// against the opponent row, and the lower total wins.
						if (hole == 17) {
							int a = 0;
							int b = 0;
							for (int i = 0; i < 18; ++i) {
								a += this.strokes[18 + i];
								b += this.strokes[72 + i];
							}
							if (a < b) {
								// Winning the last course for the first time while bit 14 is clear
								// queues award 31 and re-enters screen 15 to pay it.
								if (course == 5 && this.courseCompleted[5] == 0 && (this.unlockMask & 0x4000) == 0) {
									this.achievementFlags[31] = 1;
									this.setScreen(15);
									return;
								}
								// The course prize is paid only on the first win:
								// 40000*(course+1), for example 80000 for course 1.
								if (++this.courseCompleted[course] == 1) {
									this.money += 40000 * (course + 1);
									this.totalScore += 40000 * (course + 1);
									this.playSound(13);
								}
							}
						}
					}
				}
				this.compactLayout = false;
				this.buildMenu(-1, -1, -1);
				break;
			}
			case 16: {
				this.menuItems = new short[]{4, 0, 75, 4, 0, 155};
				this.compactLayout = false;
				this.buildMenu(-1, -1, -1);
				break;
			}
			case 17:
			case 22: {
				this.menuItems = new short[]{4, 0, -1};
				this.setLabel(1, 82, 0, 96);
				this.headerItems = new short[]{1, 0, 19};
				this.buildMenu(-1, -1, -1);
				break;
			}
			case 18: {
				this.menuItems = new short[]{4, 0, -1};
				this.setLabel(1, this.getString(95) + " - " + this.getString(82), 0, 96);
				this.headerItems = new short[]{1, 0, 92};
				this.buildMenu(-1, -1, -1);
				break;
			}
			case 21: {
				// Counts the holes in the round and how many of them come before the current hole.
				int selected = 0;
				int remaining = 0;
				for (int i = 0; i < 18; ++i) {
					if (this.holeSelected[this.gameCanvas.curPlayer * 18 + i] == 1) {
						++selected;
						if (this.currentHoleIndex[this.gameCanvas.curPlayer] > i) {
							++remaining;
						}
					}
				}
				this.menuItems = new short[12];
				for (int i = 0; i < 4; ++i) {
					this.menuItems[i * 3] = 4;
					this.menuItems[i * 3 + 2] = (short)(20 + i);
				}
				this.setLabel(2, fillPlaceholder(this.getString(21), String.valueOf(selected)), 0, 120);
				this.setLabel(3, fillPlaceholder(this.getString(22), String.valueOf(remaining)), 0, 120);
				this.headerItems = new short[]{1, 0, (short)(3 + this.gameCanvas.curPlayer)};
				this.buildMenu(1, -1, -1);
				break;
			}
			case 23:
			case 33:
			case 38:
			case 42: {
				int imageIdx = -1;
				// A tour intro shows course image stage/4 and hint screens show image 5; an intro
				// in other modes has no image. iconPos holds six offset and length pairs.
				if (this.screenState == 23 && this.gameCanvas.curPlayer == 1) {
					imageIdx = this.stage / 4;
				}
				else if (this.screenState != 23) {
					imageIdx = 5;
				}
				if (imageIdx != -1) {
					this.menuItems = this.readShorts(7838, 8);
					int[] iconPos = this.readInts(7437, 48);
					this.sprites[0].setImage(this.createImageAt(iconPos[imageIdx << 1], iconPos[(imageIdx << 1) + 1]));
				}
				else {
					this.menuItems = new short[]{4, 0, -1};
				}
				switch (targetScreen) {
					case 23: {
						if (this.gameCanvas.curPlayer == 1) {
							if (this.stage % 4 == 0) {
								this.setLabel(1, fillPlaceholder(this.getString(237), this.getString(217 + imageIdx)), 0, 96);
							}
							else {
								// The challenge text index is course*3 + challenge; for example,
								// stage 6 gives 1*3 + 2 - 1 = 4.
								this.setLabel(1, this.formatHoleLabel(imageIdx * 3 + this.stage % 4 - 1), 0, 96);
							}
						}
						else {
							// String 269 + hole index names the hole.
							this.setLabel(0, fillPlaceholder(this.getString(184), this.getString(269 + this.currentHoleIndex[this.gameCanvas.curPlayer])), 0, 96);
						}
						break;
					}
					case 33: {
						this.setLabel(1, "\"" + this.getString(189) + "\"", 0, 96);
						break;
					}
					case 38: {
						this.setLabel(1, "\"" + this.getString(190) + "\"", 0, 96);
						break;
					}
					case 42: {
						this.setLabel(1, "\"" + this.getString(191) + "\"", 0, 96);
						break;
					}
				}
				this.compactLayout = false;
				this.buildMenu(-1, -1, -1);
				break;
			}
			case 24: {
				// locateTerrain works on curPlayer, so it is set to each match-play slot in turn
				// and left at 2.
				this.gameCanvas.curPlayer = 3;
				this.gameCanvas.locateTerrain();
				boolean secondOnGreen = this.gameCanvas.terrain == 8 || this.gameCanvas.terrain == 6;
				this.gameCanvas.curPlayer = 2;
				this.gameCanvas.locateTerrain();
				boolean firstOnGreen = this.gameCanvas.terrain == 8 || this.gameCanvas.terrain == 6;
				int dt = distanceMetric(this.gameCanvas.ballX[2] - this.gameCanvas.holeX, this.gameCanvas.ballY[2] - this.gameCanvas.holeY);
				int df = distanceMetric(this.gameCanvas.ballX[3] - this.gameCanvas.holeX, this.gameCanvas.ballY[3] - this.gameCanvas.holeY);
				// When slot 2's ball is nearer the hole, the two slots swap all ball state and
				// playerNo flips, so the farther ball plays from slot 2. The swap is skipped only
				// when slot 3 is on the green and slot 2 is not.
				if (dt < df) {
					if (firstOnGreen || !secondOnGreen) {
						int swap = this.gameCanvas.ballX[2];
						this.gameCanvas.ballX[2] = this.gameCanvas.ballX[3];
						this.gameCanvas.ballX[3] = swap;
						swap = this.gameCanvas.ballY[2];
						this.gameCanvas.ballY[2] = this.gameCanvas.ballY[3];
						this.gameCanvas.ballY[3] = swap;
						swap = this.gameCanvas.startX[2];
						this.gameCanvas.startX[2] = this.gameCanvas.startX[3];
						this.gameCanvas.startX[3] = swap;
						swap = this.gameCanvas.startY[2];
						this.gameCanvas.startY[2] = this.gameCanvas.startY[3];
						this.gameCanvas.startY[3] = swap;
						swap = this.gameCanvas.lastGoodX[2];
						this.gameCanvas.lastGoodX[2] = this.gameCanvas.lastGoodX[3];
						this.gameCanvas.lastGoodX[3] = swap;
						swap = this.gameCanvas.lastGoodY[2];
						this.gameCanvas.lastGoodY[2] = this.gameCanvas.lastGoodY[3];
						this.gameCanvas.lastGoodY[3] = swap;
						byte b = this.gameCanvas.accuracy[2];
						this.gameCanvas.accuracy[2] = this.gameCanvas.accuracy[3];
						this.gameCanvas.accuracy[3] = b;
						this.gameCanvas.playerNo = (byte)(1 - this.gameCanvas.playerNo);
						this.gameCanvas.autoAim();
					}
				}
				this.menuItems = new short[]{4, 0, -1};
				// Names the player to hit next as P1 or P2 from playerNo.
				this.setLabel(0, fillPlaceholder(this.getString(150), "P" + String.valueOf(this.gameCanvas.playerNo + 1)), 0, 96);
				this.compactLayout = false;
				this.buildMenu(-1, -1, -1);
				break;
			}
			case 27: {
				if (this.gameCanvas.curPlayer == 2) {
					this.headerItems = new short[]{1, 0, 5};
					this.menuItems = new short[]{4, 0, -1};
					// A positive score means row 3 took more strokes than row 2, which is shown as
					// a lead for P1.
					int score = this.sumHoleScore(2, 3) - this.sumHoleScore(2, 2);
					if (score == 0) {
						this.setLabel(1, 151, 1, 120);
					}
					else if (score == -1 || score == 1) {
						this.setLabel(1, "P" + ((score > 0) ? 1 : 2) + " " + this.getString(152), 1, 120);
					}
					else {
						this.setLabel(1, "P" + ((score > 0) ? 1 : 2) + " " + fillPlaceholder(this.getString(153), String.valueOf((score > 0) ? score : (-score))), 1, 120);
					}
					this.buildMenu(1, -1, -1);
				}
				else if (this.gameCanvas.curPlayer == 1) {
					int course = this.stage / 4;
					// stage encodes course*4 + event, with event 0 being the full tour round and
					// 1..3 the challenges; challenge is -1 for a tour round.
					int challenge = this.stage % 4 - 1;
					if (challenge == -1) {
						int a = 0;
						int b = 0;
						for (int i = 0; i < 18; ++i) {
							a += this.strokes[18 + i];
							b += this.strokes[72 + i];
						}
						this.headerItems = new short[]{1, 0, 4};
						if (a < b) {
							// courseCompleted is exactly 1 only after the first win, when the
							// prize was paid, so the prize line appears once.
							if (this.courseCompleted[course] == 1) {
								this.menuItems = new short[]{4, 0, -1, 4, 0, -1};
								this.setLabel(2, fillPlaceholder(this.getString(261), this.formatMoney(40000 * (course + 1), false)), 0, 120);
							}
							else {
								this.menuItems = new short[]{4, 0, -1};
							}
							this.setLabel(1, fillPlaceholder(this.getString(260), this.getString(217 + course)), 0, 120);
						}
						else {
							if (this.courseCompleted[course] != 0) {
								this.menuItems = new short[]{4, 0, -1};
							}
							else {
								this.menuItems = new short[]{4, 0, -1, 4, 0, 259};
							}
							this.setLabel(1, fillPlaceholder(this.getString(258), this.getString(217 + course)), 0, 120);
						}
					}
					else {
						this.headerItems = new short[]{1, 0, 4};
						// selectedIndex 2 means a first win that was just paid, 1 a repeat win,
						// and anything else a loss.
						if (this.selectedIndex == 2) {
							this.menuItems = new short[]{4, 0, 262, 4, 0, -1};
							// Challenge prize: 100*(course+5)*(challenge+course+6). Example: course
							// 0, challenge 0 pays 100*5*6 = 3000. The same formula appears in
							// setScreen 41 and in tick().
							this.setLabel(2, fillPlaceholder(this.getString(238), this.formatMoney(100 * (course + 5) * (1 + challenge + course + 5), false)), 0, 120);
						}
						else {
							this.menuItems = new short[]{4, 0, (short)((this.selectedIndex == 1) ? 262 : 263)};
						}
					}
					this.buildMenu(1, -1, -1);
				}
				else {
					this.headerItems = new short[]{1, 0, 3};
					this.menuItems = new short[]{4, 0, -1};
					this.setLabel(1, "\"" + this.formatScoreDiff(this.sumHoleScore(0, 0)) + "\"", 1, 120);
					this.buildMenu(1, -1, -1);
				}
				break;
			}
			case 28: {
				this.menuItems = new short[21];
				for (int i = 0; i < 7; ++i) {
					this.menuItems[i * 3] = 4;
					this.menuItems[i * 3 + 2] = (short)(159 + i);
				}
				// The version comes from the MIDlet-Version attribute of the application
				// descriptor or manifest.
				this.setLabel(0, fillPlaceholder(this.getString(159), this.getAppProperty("MIDlet-Version")), 0, 120);
				this.buildMenu(-1, -1, -1);
				break;
			}
			case 29: {
				this.menuItems = new short[]{4, 0, 268};
				this.buildMenu(-1, -1, -1);
				break;
			}
			case 30: {
				this.menuItems = this.readShorts(8040, 76);
				this.sprites[1].setImage(this.createImageAt(1046, 161));
				this.sprites[11].setImage(this.createImageAt(1207, 428));
				this.sprites[15].setImage(this.createImageAt(0, 1046));
				this.buildMenu(-1, -1, -1);
				break;
			}
			case 32: {
				// String 71 + lieState describes the chosen lie, 0..2.
				this.menuItems = new short[]{4, 0, (short)(71 + this.gameCanvas.lieState[this.gameCanvas.curPlayer]), 8};
				this.compactLayout = false;
				this.buildMenu(-1, -1, -1);
				break;
			}
			case 34: {
				// Keeps the item cursor when coming back from its detail screen 35 or moving
				// within 34.
				this.selectedIndex = (this.previousScreen != 34 && this.previousScreen != 35) ? 0 : this.selectedIndex;
				this.headerItems = new short[]{1, 0, 93};
				this.menuItems = new short[]{4, 0, (short)(118 + this.selectedIndex), 9, 10};
				this.buildMenu(-1, -1, -1);
				break;
			}
			case 35: {
				this.headerItems = new short[]{1, 0, 117};
				this.menuItems = new short[]{4, 0, (short)(118 + this.selectedIndex), 9, 4, 0, (short)(133 + this.selectedIndex), 9, 4, 0, -1};
				if (this.selectedIndex == 2) {
					// Only items 2, 3 and 5 have a distance to fill into their description.
					this.setLabel(3, fillPlaceholder(this.getString(this.menuItems[6]), formatDistance(1536, 0, true)), 0, 120);
				}
				else if (this.selectedIndex == 3) {
					this.setLabel(3, fillPlaceholder(this.getString(this.menuItems[6]), formatDistance(30720, 0, false)), 0, 120);
				}
				else if (this.selectedIndex == 5) {
					this.setLabel(3, fillPlaceholder(this.getString(this.menuItems[6]), formatDistance(3072, 0, false)), 0, 120);
				}
				// Bit selectedIndex of unlockMask marks an owned item; otherwise its price
				// (index+1)*2500 is shown, for example 7500 for item 2.
				if ((this.unlockMask & 1 << this.selectedIndex) != 0) {
					this.menuItems[10] = 239;
				}
				else {
					this.setLabel(5, fillPlaceholder(this.getString(238), this.formatMoney((this.selectedIndex + 1) * 2500, false)), 0, 120);
				}
				this.buildMenu(-1, -1, -1);
				break;
			}
			case 36: {
				this.selectedIndex = ((this.previousScreen == 36) ? this.selectedIndex : 0);
				this.menuItems = new short[]{4, 0, -1, 9, 11};
				this.headerItems = new short[]{1, 0, (short)(3 + this.gameCanvas.curPlayer)};
				this.setLabel(1, fillPlaceholder(this.getString(49), String.valueOf(this.selectedIndex + 1)) + " - " + fillPlaceholder(this.getString(51), String.valueOf(this.parValues[this.selectedIndex])), 0, 120);
				this.buildMenu(1, -1, -1);
				break;
			}
			case 37: {
				this.headerItems = new short[18];
				for (int i = 0; i < 6; ++i) {
					this.headerItems[i * 3] = 2;
					this.setLabel(i, fillPlaceholder(this.getString(216), String.valueOf(i + 1)), 0, 120);
				}
				int course = 0;
				if (this.previousScreen == 37) {
					course = this.scrollX >> 8;
				}
				else if (this.previousScreen == 39) {
					course = this.selectedIndex;
				}
				// Course n needs totalScore of 40000*(n+1)^2 and a win on course n-1; for example,
				// course 2 needs 360000.
				int cost = 40000 * (course + 1) * (course + 1);
				if (this.totalScore < cost || (course != 0 && this.courseCompleted[course - 1] == 0)) {
					short[] subItems = new short[]{5, 9, 4, 0, (short)(217 + course), 9, 4, 0, -1, 4, 0, -1};
					this.setLabel(10, fillPlaceholder(this.getString(233), formatMoney(cost, false)), 0, 120);
					if (course == 0) {
						// Course 0 drops the last three shorts, since there is no previous course
						// to name.
						this.menuItems = new short[subItems.length - 3];
						for (int i = 0; i < menuItems.length; ++i) {
							this.menuItems[i] = subItems[i];
						}
					}
					else {
						this.setLabel(11, fillPlaceholder(this.getString(234), this.getString(216 + course)), 0, 120);
						this.menuItems = subItems;
					}
				}
				else {
					this.menuItems = new short[]{5, 9, 4, 0, (short)(217 + course), 9, 4, 0, -1, 4, 0, -1, 9, 4, 0, -1};
					this.setLabel(10, fillPlaceholder(this.getString(230), String.valueOf(this.courseRounds[course])), 0, 120);
					this.setLabel(11, fillPlaceholder(this.getString(231), String.valueOf(this.courseCompleted[course])), 0, 120);
					int c = 0;
					// Bits 3*course..3*course+2 of challengeMask mark the three challenges won on
					// this course; the loop counts the set bits.
					for (int w = (this.challengeMask >> course * 3) & 0x7; w != 0; w >>= 1) {
						c += (w & 0x1);
					}
					this.setLabel(13, fillPlaceholder(this.getString(232), String.valueOf(c)), 0, 120);
				}
				int[] iconPos = this.readInts(7437, 48);
				this.sprites[6].setImage(this.createImageAt(iconPos[course << 1], iconPos[(course << 1) + 1]));
				// Footer flag 2 shows the total score, which the unlock test uses.
				this.buildMenu(2, -1, -1);
				this.scrollX = course << 8;
				this.scrollXTarget = course << 8;
				break;
			}
			case 39: {
				this.headerItems = new short[]{1, 0, -1};
				this.setLabel(0, fillPlaceholder(this.getString(216), String.valueOf(this.selectedIndex + 1)), 0, 128);
				this.menuItems = this.readShorts(8016, 24);
				for (int i = 0; i < 3; ++i) {
					this.setLabel(i + 2, fillPlaceholder(this.getString(235), String.valueOf(i + 1)), 0, 96);
				}
				this.buildMenu(1, -1, 0);
				break;
			}
			case 40: {
				int course = this.stage / 4;
				this.headerItems = new short[]{1, 0, -1};
				this.setLabel(0, fillPlaceholder(this.getString(216), String.valueOf(course + 1)), 0, 128);
				// The prize line shows only until the tour round has been won.
				if (this.courseCompleted[course] == 0) {
					this.menuItems = new short[]{4, 0, -1, 9, 4, 0, -1};
					this.setLabel(3, fillPlaceholder(this.getString(238), this.formatMoney((course + 1) * 40000, false)), 0, 120);
				}
				else {
					this.menuItems = new short[]{4, 0, -1};
				}
				this.setLabel(1, fillPlaceholder(this.getString(237), this.getString(217 + course)), 0, 120);
				this.buildMenu(1, -1, -1);
				break;
			}
			case 41: {
				int course = this.stage / 4;
				int challenge = this.stage % 4 - 1;
				int idx = course * 3 + challenge;
				this.headerItems = new short[]{1, 0, -1};
				this.setLabel(0, fillPlaceholder(this.getString(216), String.valueOf(course + 1)), 0, 128);
				if ((this.challengeMask & 1 << idx) == 0) {
					this.menuItems = new short[]{5, 4, 0, -1, 9, 4, 0, -1};
					// Challenges need the tour round won first, so string 229 replaces the prize
					// line until then.
					if (this.courseCompleted[course] == 0) {
						this.menuItems[7] = 229;
					}
					else {
						this.setLabel(4, fillPlaceholder(this.getString(238), this.formatMoney(100 * (course + 5) * (1 + challenge + course + 5), false)), 0, 120);
					}
				}
				else {
					this.menuItems = new short[]{5, 4, 0, -1};
				}
				int[] iconPos = this.readInts(7437, 48);
				this.sprites[1].setImage(this.createImageAt(iconPos[course << 1], iconPos[(course << 1) + 1]));
				this.setLabel(2, this.formatHoleLabel(idx), 0, 120);
				this.buildMenu(1, -1, -1);
				break;
			}
			case 43: {
				this.headerItems = new short[18];
				for (int i = 0; i < 6; ++i) {
					this.headerItems[i * 3] = 2;
					// Six page titles use strings 193, 195 and so on, and each page's body is
					// string 194 + 2*page.
					this.setLabel(i, 193 + i * 2, 0, 120);
				}
				int page = 0;
				if (this.previousScreen == 43) {
					page = this.scrollX >> 8;
				}
				this.menuItems = new short[]{4, 0, (short)(194 + (page << 1))};
				this.buildMenu(-1, -1, -1);
				this.scrollX = page << 8;
				this.scrollXTarget = page << 8;
				// Visiting this screen once sets bit 0x2, which moves screen 3's starting item.
				if ((this.settingsFlags & 0x2) == 0) {
					this.settingsFlags |= 0x2;
					this.saveNeeded = true;
				}
				break;
			}
			case 44: {
				this.menuItems = new short[]{4, 0, 82};
				this.headerItems = new short[]{1, 0, 33};
				this.buildMenu(-1, -1, -1);
				break;
			}
		}
	}

	/**
	 * Returns 5*sqrt(dx*dx + dy*dy)/2 using GolfCanvas.sqrt. Example: (300, 400) has a sum of
	 * squares of 250000, and a root of 500 gives 5*500>>1 = 1250.
	 */
	public static int distanceMetric(int dx, int dy)
	{
		// At 2048 or more in either axis, each component is divided by 8 first so the squares stay
		// small; the root is then 8 times too small, and the << 2 instead of >> 1 makes up the
		// factor of 8.
		if (dx >= 2048 || dx <= -2048 || dy >= 2048 || dy <= -2048) {
			return 5 * GolfCanvas.sqrt((dx >> 3) * (dx >> 3) + (dy >> 3) * (dy >> 3)) << 2;
		}
		return 5 * GolfCanvas.sqrt(dx * dx + dy * dy) >> 1;
	}

	/**
	 * Formats the distance of (dx, dy). With bit 0x1 of settingsFlags it uses dist*2925>>13: below
	 * 100 as a fraction, 100..199 as string 46, otherwise whole hundreds. Without it, distances of
	 * 1024 and up use dist>>8 unless withFeet, below 14 use string 44, below 256 use dist/7, and
	 * the rest dist*3>>8; for example, 700 gives 8.
	 */
	public final String formatDistance(int dx, int dy, boolean withFeet)
	{
		String result = null;
		int dist = distanceMetric(dx, dy);
		if ((this.settingsFlags & 0x1) != 0) {
			int yds = dist * 2925 >> 13;
			if (yds < 100) {
				// Below 100 the two digits follow "0.", so 57 becomes 0.57.
				result = fillPlaceholder(this.getString(45), "0." + String.valueOf(yds / 10) + yds % 10);
			}
			else if (yds < 200) {
				result = this.getString(46);
			}
			else {
				result = fillPlaceholder(this.getString(45), String.valueOf(yds / 100));
			}
		}
		else if (dist >= 1024 && !withFeet) {
			result = fillPlaceholder(this.getString(41), String.valueOf(dist >> 8));
		}
		else if (dist < 14) {
			result = this.getString(44);
		}
		else if (dist < 256) {
			result = fillPlaceholder(this.getString(43), String.valueOf(dist / 7));
		}
		else {
			result = fillPlaceholder(this.getString(42), String.valueOf(dist * 3 >> 8));
		}
		return result;
	}

	/**
	 * Draws the current screen in a 128x112 area: a progress box on loading screens, the course
	 * scene on play screens, then any menu with header, body panel, scroll arrows and footer. The
	 * slot index si walks the sprites in the order buildMenu filled them: header, body, footer. It
	 * waits until no tick or paint is running and sets painting while it draws.
	 */
	public final void paintScreen(Graphics g)
	{
		if (this.paused) {
			return;
		}
		// The check and the set are one step under the lock, so a tick cannot start between them.
		synchronized (this) {
			// Loading screens 8 and 20 may be drawn while tick holds inputLocked, so showProgress
			// can update the bar in the middle of loading.
			while ((this.inputLocked && this.screenState != 8 && this.screenState != 20) || this.painting) {
				try {
					Thread.sleep(25L);
				}
				catch (Exception ex) {}
			}
			this.painting = true;
		}
		g.setClip(0, 0, 128, 112);
		switch (this.screenState) {
			case 8:
			case 20: {
				int sx = this.sprites[0].getWidth();
				int sh = this.sprites[0].getHeight();
				g.setColor(16777215);
				if (this.progressPercent != -1) {
					// The bar spans sx+8 pixels: progressPercent of it is drawn in the fill colour
					// and the rest in white; for example, sx 92 at 50% fills 50 pixels.
					g.fillRect((128 - sx >> 1) - 4 + (sx + 8) * this.progressPercent / 100, 110 - sh, sx + 8 - (sx + 8) * this.progressPercent / 100, sh);
					g.setColor(9480651);
					g.fillRect((128 - sx >> 1) - 4, 110 - sh, (sx + 8) * this.progressPercent / 100, sh);
				}
				else {
					g.fillRect((128 - sx >> 1) - 4, 110 - sh, sx + 8, sh);
				}
				g.setColor(0);
				g.drawRect((128 - sx >> 1) - 5, 109 - sh, sx + 8 + 1, sh + 1);
				this.sprites[0].paint(g, 128 - sx >> 1, 110 - sh);
				// Resetting to -1 tells showProgress that this value has been drawn.
				this.progressPercent = -1;
				break;
			}
			case 9:
			case 10:
			case 11:
			case 15:
			case 16:
			case 23:
			case 24:
			case 32:
			case 33:
			case 38:
			case 42: {
				this.gameCanvas.drawScene(g);
				break;
			}
		}
		if (this.menuItems != null) {
			int si = 0;
			int th = this.fonts[0].getHeight() + 1;
			int cw = 128;
			// Body height is 112 minus one bar of font height plus 2 for the header and one for
			// the footer, whichever are present.
			int ch = 112 - (th + 1) * (((this.headerItems != null) ? 1 : 0) + (this.hasFooter ? 1 : 0));
			if (this.headerItems != null) {
				g.setColor(2241365);
				g.fillRect(0, 0, 85, th);
				g.setColor(1122884);
				g.fillRect(85, 0, 28, th);
				g.setColor(4403);
				g.fillRect(113, 0, 15, th);
				g.setColor(11189179);
				g.drawLine(0, th, 128, th);
				// A first code of 1 is a single centred title; other headers are pages that slide
				// sideways.
				if (this.headerItems[0] != 1) {
					for (int i = 0; i < this.headerCount; ++i) {
						// While aligned, the current page gets bit 0x10; while sliding, the bit
						// stays on the page being left until the slide ends.
						if ((this.scrollX & 0xFF) == 0 && i == this.scrollX >> 8 || (this.scrollX & 0xFF) != 0 && ((this.scrollXTarget < this.scrollX && i == (this.scrollX + 256 >> 8) % this.headerCount) || (this.scrollXTarget > this.scrollX && i == this.scrollX >> 8))) {
							this.sprites[si].mode |= 0x10;
						}
						else {
							this.sprites[si].mode &= ~0x10;
						}
						// Each title is drawn at its page position and one header-width either
						// side so the row wraps; 256 units of scroll move a title 100 pixels,
						// since 256*200>>9 = 100.
						this.sprites[si].paint(g, (128 - this.sprites[si].getWidth() >> 1) + (((i << 8) - this.scrollX) * 200 >> 9), 0);
						this.sprites[si].paint(g, (128 - this.sprites[si].getWidth() >> 1) + (((i + this.headerCount << 8) - this.scrollX) * 200 >> 9), 0);
						this.sprites[si].paint(g, (128 - this.sprites[si].getWidth() >> 1) + (((i - this.headerCount << 8) - this.scrollX) * 200 >> 9), 0);
						++si;
					}
					if ((this.scrollX & 0xFF) == 0) {
						// The arrows shift by one pixel, toggling every two ticks.
						int bounce = this.animTick >> 1 & 0x1;
						g.setColor(16777215);
						for (int i = 0; i < 4; ++i) {
							g.drawLine(2 + i + bounce, (th >> 1) - i, 2 + i + bounce, (th >> 1) + i);
							g.drawLine(125 - i - bounce, (th >> 1) - i, 125 - i - bounce, (th >> 1) + i);
						}
					}
				}
				else {
					this.sprites[si].paint(g, 128 - this.sprites[si].getWidth() >> 1, 0);
					++si;
				}
			}
			int py = (this.headerItems == null) ? 0 : (th + 1);
			int px = 0;
			// The boxed panel is 104 pixels wide and at most 60 tall, centred in the 69 pixels
			// below y 41.
			if (!this.compactLayout) {
				cw = 104;
				px = 128 - cw >> 1;
				ch = this.contentHeight;
				if (ch > 60) {
					ch = 60;
				}
				py = 41 + (69 - ch >> 1);
				g.setColor(0);
				g.drawRect(px, py, cw + 1, ch + 1);
				g.setColor(11189179);
				g.drawRect(px - 1, py - 1, cw + 1, ch + 1);
			}
			// Four nested bands shade the panel toward its centre, and band i is inset by
			// i*i*ch/32 at top and bottom.
			for (int i = 0; i < 4; ++i) {
				g.setColor(2254472 - 1118481 * (i - 3));
				g.fillRect(px, py + (i * i * ch >> 5), cw, ch - (i * i * ch >> 4));
			}
			for (int i = 1; i < 4; ++i) {
				g.setColor(2254472 - 1118481 * (i - 4));
				g.drawLine(px, py + (i * i * ch >> 5) + 1, px + cw - 1, py + (i * i * ch >> 5) + 1);
				g.drawLine(px, py + (i * i * ch >> 5) + ch - (i * i * ch >> 4) - 2, px + cw - 1, py + (i * i * ch >> 5) + ch - (i * i * ch >> 4) - 2);
			}
			if (this.menuItems != null) {
				// Compact bodies shorter than the area are centred vertically; boxed bodies start
				// 4 pixels below the panel top.
				int iy = this.compactLayout ? (py + ((this.contentHeight > ch) ? 0 : (ch - this.contentHeight >> 1))) : (py + 4);
				// A list shorter than the area is clipped to its own height, so its wrap-around
				// copies stay hidden.
				if (this.menuItems[0] == 3 && this.contentHeight < ch) {
					g.setClip(px, iy, cw, this.contentHeight);
				}
				else {
					g.setClip(px, py, cw, ch);
				}
				if (this.menuItems[0] != 3 && this.contentHeight > ch) {
					iy -= this.scrollY;
				}
				int offset = 0;
				int mi = 0;
				// Steps mi by each item's length in shorts, so each pass handles one item and one
				// sprite slot.
				while (mi < this.menuItems.length) {
					short c = this.menuItems[mi];
					switch (c & 0xF) {
						case 3:
						case 4: {
							mi += 3;
							break;
						}
						case 5:
						case 6:
						case 8:
						case 9:
						case 10:
						case 11: {
							++mi;
							break;
						}
					}
					if (c == 3) {
						// A list row gets bit 0x10 when scrollY lies within it, so scrolling moves
						// the selection. Rows are drawn relative to the area's centre and again
						// one content height above and below, so the list wraps.
						if (this.scrollY >= offset && this.scrollY < offset + this.sprites[si].getHeight() + 2) {
							this.sprites[si].mode |= 0x10;
						}
						else {
							this.sprites[si].mode &= ~0x10;
						}
						this.sprites[si].paint(g, 128 - this.sprites[si].getWidth() >> 1, offset - this.scrollY + py + (ch >> 1));
						this.sprites[si].paint(g, 128 - this.sprites[si].getWidth() >> 1, offset - this.scrollY + py + (ch >> 1) - this.contentHeight);
						this.sprites[si].paint(g, 128 - this.sprites[si].getWidth() >> 1, offset - this.scrollY + py + (ch >> 1) + this.contentHeight);
					}
					else {
						this.sprites[si].paint(g, 128 - this.sprites[si].getWidth() >> 1, offset + iy);
					}
					offset += this.sprites[si].getHeight() + 2;
					++si;
				}
			}
			// The arrows show only when content lies above or below the visible part.
			if (this.menuItems[0] != 3 && this.contentHeight > ch) {
				int bounce = this.animTick >> 1 & 0x1;
				g.setColor(16777215);
				if (this.scrollY > 0) {
					for (int i = 0; i < 4; ++i) {
						g.drawLine(64 - i, py + 1 + i + bounce, 64 + i, py + 1 + i + bounce);
					}
				}
				if (this.scrollY < this.contentHeight - ch) {
					for (int i = 0; i < 4; ++i) {
						g.drawLine(64 - i, py + ch - 2 - i - bounce, 64 + i, py + ch - 2 - i - bounce);
					}
				}
			}
			g.setClip(0, 0, 128, 112);
			if (this.hasFooter) {
				g.setColor(2241365);
				g.fillRect(43, 112 - th, 85, th);
				g.setColor(1122884);
				g.fillRect(15, 112 - th, 28, th);
				g.setColor(4403);
				g.fillRect(0, 112 - th, 15, th);
				g.setColor(12307660);
				g.drawLine(0, 111 - th, 128, 111 - th);
				// The footer uses the slot after the last body item, which buildMenu filled.
				this.sprites[si].paint(g, 128 - (this.sprites[si].width + this.sprites[si].widths[0] >> 1) - 2, 112 - th);
			}
		}
		this.painting = false;
	}

	/**
	 * Creates labels for header and body items whose slots are still free, counts headerCount and
	 * bodyCount and sums contentHeight. For a flag other than -1 it adds a footer label (0 money,
	 * 2 total score, otherwise string 267). startIndex sets the header page and index picks the
	 * body item that scrollY starts on.
	 */
	public final void buildMenu(int flag, int startIndex, int index)
	{
		int si = 0;
		this.scrollX = startIndex << 8;
		this.scrollXTarget = this.scrollX;
		this.scrollY = 0;
		this.scrollYTarget = this.scrollY;
		// Starts at -2 to drop the gap after the last item; lists keep that gap because they wrap,
		// and the boxed layout adds 8 for padding.
		this.contentHeight = ((this.menuItems[0] == 3) ? 0 : -2) + (this.compactLayout ? 0 : 8);
		for (int j = 0; j < 2; ++j) {
			short[] subItems = (j == 0) ? this.headerItems : this.menuItems;
			if (subItems != null) {
				int i = 0;
				while (i < subItems.length) {
					short c = subItems[i];
					switch (c & 0xF) {
						case 1:
						case 2:
						case 3:
						case 4: {
							if (this.sprites[si].mode == 0) {
								// Titles (code 1) wrap at 128, code 4 labels at 120 in compact
								// layout, and all others at 96; only code 4 takes its font from
								// the item.
								this.setLabel(si, subItems[i + 2], ((c & 0xF) == 4) ? subItems[i + 1] : 0, ((c & 0xF) == 1) ? 128 : (((c & 0xF) == 4 && this.compactLayout) ? 120 : 96));
							}
							i += 3;
							break;
						}
						case 5:
						case 8:
						case 9:
						case 11: {
							++i;
							break;
						}
						case 6: {
							this.sprites[si].reset();
							++i;
							break;
						}
						case 10: {
							++i;
							break;
						}
					}
					// The full code, including selection bits 0x10 and 0x20, becomes the slot's
					// mode.
					this.sprites[si].mode = c;
					if (j == 1) {
						this.contentHeight += this.sprites[si].getHeight() + 2;
						if (si - this.headerCount == index) {
							// Sets scrollY near item index; for example, two compact items of
							// height 10 and index 1 give 22 - 2 - 5 = 15.
							this.scrollY = this.contentHeight - 2 - (this.sprites[si].getHeight() + 1 >> 1);
							this.scrollYTarget = this.scrollY;
						}
					}
					++si;
				}
			}
			if (j == 0) {
				this.headerCount = si;
			}
			else {
				this.bodyCount = si - this.headerCount;
			}
		}
		if (flag != -1) {
			this.hasFooter = true;
			if (flag == 0) {
				this.setLabel(si, this.formatMoney(this.money, false), 0, 96);
			}
			else if (flag == 2) {
				this.setLabel(si, "(" + this.formatMoney(this.totalScore, false) + ")", 0, 96);
			}
			else {
				this.setLabel(si, 267, 0, 96);
			}
			this.sprites[si].mode = 1;
		}
		else {
			this.hasFooter = false;
		}
	}

	/**
	 * Called each tick by menu screens. It eases scrollX toward its target by 64 and scrollY by 4
	 * and reads keys only once settled. Select in a list opens the screen stored in the selected
	 * item or returns its body index; left and right page the header, and up and down move the
	 * list selection or scroll text. It returns -1 when nothing was chosen.
	 */
	public final int updateMenuScroll()
	{
		int selection = -1;
		boolean settled = true;
		if (this.scrollX != this.scrollXTarget) {
			settled = false;
			if (this.scrollXTarget < this.scrollX - 64) {
				this.scrollX -= 64;
			}
			else if (this.scrollXTarget > this.scrollX + 64) {
				this.scrollX += 64;
			}
			else {
				this.scrollX = this.scrollXTarget;
				settled = true;
			}
		}
		else if (this.scrollY != this.scrollYTarget) {
			settled = false;
			if (this.scrollYTarget < this.scrollY - 4) {
				this.scrollY -= 4;
			}
			else if (this.scrollYTarget > this.scrollY + 4) {
				this.scrollY += 4;
			}
			else {
				this.scrollY = this.scrollYTarget;
				settled = true;
			}
		}
		if (settled) {
			if (this.keyPressed[5]) {
				// Code 3 items do not use their second short as a font, so it holds the screen to
				// open, or -1 to report the index instead.
				if (this.menuItems[0] == 3) {
					int mi = this.headerCount;
					int i = 0;
					while (i < this.menuItems.length) {
						if ((this.sprites[mi].mode & 0x10) != 0) {
							if (this.menuItems[i + 1] != -1) {
								this.setScreen(this.menuItems[i + 1]);
								return -1;
							}
							selection = mi - this.headerCount;
						}
						++mi;
						i += 3;
					}
				}
			}
			else {
				if (this.keyPressed[4] || this.keyPressed[6]) {
					// More than three shorts means more than one header item, so a single title
					// never pages.
					if (this.headerItems != null && this.headerItems.length > 3) {
						this.scrollXTarget += (this.keyPressed[4] ? -256 : (this.keyPressed[6] ? 256 : 0));
						this.keyPressed[4] = false;
						this.keyPressed[6] = false;
					}
				}
				else if (this.keyPressed[2] || this.keyPressed[8]) {
					if (this.menuItems[0] == 3) {
						int mi = this.headerCount;
						int i = 0;
						while (i < this.menuItems.length && (this.sprites[mi].mode & 0x10) == 0) {
							++mi;
							i += 3;
						}
						if (this.keyPressed[2]) {
							this.scrollYTarget -= 2;
							// The target moves by half of this row, the 2-pixel gap and half of
							// the previous row, which lands on that row.
							this.scrollYTarget -= this.sprites[mi].getHeight() >> 1;
							int del = -1;
							int j;
							do {
								// Steps back with wrap-around to the nearest used slot; for
								// example, from body item 0 of 5 it checks item 4.
								j = (mi - this.headerCount + this.bodyCount + del) % this.bodyCount + this.headerCount;
								--del;
							}
							while (this.sprites[j].mode == 0);
							this.scrollYTarget -= this.sprites[j].getHeight() + 1 >> 1;
						}
						else {
							this.scrollYTarget += 2;
							this.scrollYTarget += this.sprites[mi].getHeight() + 1 >> 1;
							int del = 1;
							int j;
							do {
								j = (mi - this.headerCount + del) % this.bodyCount + this.headerCount;
								++del;
							}
							while (this.sprites[j].mode == 0);
							this.scrollYTarget += this.sprites[j].getHeight() >> 1;
						}
					}
					else {
						// Plain text scrolls by (4 + font height)/2 at once, for example 7 pixels
						// for a 10-pixel font.
						this.scrollYTarget += ((4 + this.fonts[0].getHeight() >> 1) * (this.keyPressed[2] ? -1 : (this.keyPressed[8] ? 1 : 0)));
						this.scrollY = this.scrollYTarget;
					}
				}
			}
		}
		// Header pages wrap, so both values shift by a full set of pages and stay in
		// 0..headerCount*256.
		if (this.scrollX < 0) {
			this.scrollX += this.headerCount << 8;
			this.scrollXTarget += this.headerCount << 8;
		}
		else if (this.scrollX >= this.headerCount << 8) {
			this.scrollX -= this.headerCount << 8;
			this.scrollXTarget -= this.headerCount << 8;
		}
		// List scroll wraps around contentHeight; other bodies are clamped to 0..contentHeight
		// minus the visible height.
		if (this.menuItems[0] == 3) {
			if (this.scrollY < 0) {
				this.scrollY += this.contentHeight;
				this.scrollYTarget += this.contentHeight;
			}
			else if (this.scrollY >= this.contentHeight) {
				this.scrollY -= this.contentHeight;
				this.scrollYTarget -= this.contentHeight;
			}
		}
		else {
			int vh = 112 - (this.fonts[0].getHeight() + 1 + 1) * (((this.headerItems != null) ? 1 : 0) + (this.hasFooter ? 1 : 0));
			if (!this.compactLayout) {
				vh = this.contentHeight;
				if (vh > 60) {
					vh = 60;
				}
			}
			if (this.scrollY < 0) {
				this.scrollY = 0;
				this.scrollYTarget = 0;
			}
			else if (this.scrollY > this.contentHeight - vh) {
				this.scrollY = this.contentHeight - vh;
				this.scrollYTarget = this.contentHeight - vh;
			}
		}
		return selection;
	}

	/**
	 * Maps a global offset to its blob and decodes size bytes there as an image; for example, 8500
	 * is byte 63 of blob 1. An image must lie within one blob.
	 */
	public final Image createImageAt(int offset, int size)
	{
		if (offset >= 16177) {
			return Image.createImage(this.resourceBlobs[2], offset - 16177, size);
		}
		if (offset >= 8437) {
			return Image.createImage(this.resourceBlobs[1], offset - 8437, size);
		}
		return Image.createImage(this.resourceBlobs[0], offset, size);
	}

	/**
	 * Copies size bytes from the same offset space as createImageAt, within one blob.
	 */
	public final byte[] readBytes(int offset, int size)
	{
		byte[] result = new byte[size];
		if (offset >= 16177) {
			System.arraycopy(this.resourceBlobs[2], offset - 16177, result, 0, size);
		}
		else if (offset >= 8437) {
			System.arraycopy(this.resourceBlobs[1], offset - 8437, result, 0, size);
		}
		else {
			System.arraycopy(this.resourceBlobs[0], offset, result, 0, size);
		}
		return result;
	}

	/**
	 * Big-endian signed shorts, unlike the little-endian save record; for example, 0x01 0x02 gives
	 * 258 and 0xFF 0xFF gives -1. size must be even.
	 */
	public final short[] readShorts(int offset, int size)
	{
		byte[] data = this.readBytes(offset, size);
		short[] result = new short[size >> 1];
		for (int i = 0; i < size; i += 2) {
			result[i >> 1] = (short)(((data[i] & 0xFF) << 8) + (data[i + 1] & 0xFF));
		}
		return result;
	}

	/**
	 * Big-endian ints, four bytes each; size must be a multiple of 4.
	 */
	public final int[] readInts(int offset, int size)
	{
		byte[] data = this.readBytes(offset, size);
		int[] result = new int[size >> 2];
		for (int i = 0; i < size; i += 4) {
			result[i >> 2] = ((data[i] & 0xFF) << 24) + ((data[i + 1] & 0xFF) << 16) + ((data[i + 2] & 0xFF) << 8) + (data[i + 3] & 0xFF);
		}
		return result;
	}

	/**
	 * Fills slot si, or a new ScoreBoard when si is -1, with text in fonts[fontIndex], broken into
	 * lines no wider than wrap, and sets mode 4. offsets[0] is -1, and offsets[k+1] is the index
	 * of the space ending line k, or the text length for the last line; widths holds each line's
	 * pixel width.
	 */
	public final ScoreBoard setLabel(int si, String text, int fontIndex, int wrap)
	{
		Font font = this.fonts[fontIndex];
		int sw = font.stringWidth(text);
		char[] chars = text.toCharArray();
		ScoreBoard s;
		if (si == -1) {
			s = new ScoreBoard(this);
		}
		else {
			s = this.sprites[si];
		}
		s.mode = 4;
		s.width = wrap;
		s.text = chars;
		if (sw > wrap) {
			int line = -1;
			int sp = font.charWidth(' ');
			int len = text.length();
			// Sized to sw*3/wrap + 3 boundaries; for example, 200 pixels at wrap 96 gives 9.
			int[] offsets = new int[sw * 3 / wrap + 3];
			int[] widths = new int[offsets.length - 1];
			offsets[0] = -1;
			int w = 0;
			int i = 0;
			while (i < len) {
				if (chars[i] != ' ') {
					w += font.charWidth(chars[i]);
				}
				// A word ends at a space or the last char. It joins the current line if line width
				// plus a space plus the word fits, otherwise it starts a new line; for example, 80
				// + 3 + 20 = 103 > 96 starts one. A single word wider than wrap still gets a line
				// of its own.
				if (i == len - 1 || chars[i] == ' ') {
					if (line == -1 || widths[line] + w + sp > wrap) {
						++line;
					}
					else {
						widths[line] += sp;
					}
					widths[line] += w;
					// The last word ends after its final char, so its boundary is i+1.
					offsets[line + 1] = ((i == len - 1) ? (i + 1) : i);
					w = 0;
				}
				++i;
			}
			s.fontIndex = fontIndex;
			s.offsets = offsets;
			// widths is trimmed to the lines actually used, while offsets keeps its spare entries.
			s.widths = new int[line + 1];
			for (i = 0; i <= line; ++i) {
				s.widths[i] = widths[i];
			}
		}
		else {
			// Text that fits is one line from boundary -1 to the text length.
			s.offsets = new int[2];
			s.offsets[0] = -1;
			s.offsets[1] = text.length();
			s.widths = new int[1];
			s.widths[0] = sw;
			s.fontIndex = fontIndex;
		}
		return s;
	}

	public final ScoreBoard setLabel(int si, int stringIndex, int fontIndex, int wrap)
	{
		return this.setLabel(si, this.getString(stringIndex), fontIndex, wrap);
	}

	public static Image createBlankImage(int w, int h)
	{
		return Image.createImage(w, h);
	}

	// Replaces the "%N" marker in a template with the given value.
	public static String fillPlaceholder(String template, String value)
	{
		// The template must contain %N: with none, indexOf returns -1 and substring(0, -1) throws.
		// Example: "Hole %N" with "7" gives "Hole 7".
		int marker = template.indexOf("%N");
		String result = template.substring(0, marker) + value;
		if (marker != template.length() - 2) {
			result += template.substring(marker + 2);
		}
		return result;
	}

	/**
	 * One frame of game logic. It follows canvas visibility for pause and resume, keeps the lights
	 * on, takes the inputLocked lock, then maps the soft keys to back or confirm for the current
	 * screen. It runs that screen's handler, releases the lock and asks the canvas for a new
	 * frame. Handlers change screens through setScreen, and the few that return early clear the
	 * lock themselves.
	 */
	public final void tick()
	{
		if (!this.paused) {
			// Visibility decides pause and resume here, in addition to any calls from the
			// application manager.
			if (!this.gameCanvas.isShown()) {
				this.pauseApp();
			}
		}
		else if (this.gameCanvas.isShown()) {
			this.startApp();
		}
		if (this.paused) {
			return;
		}
		// Sets light 0 to level 100 whenever the low 7 bits of animTick are 0, starting on the
		// first tick of a screen.
		if ((this.animTick & 0x7F) == 0) {
			DeviceControl.setLights(0, 100);
		}
		++this.animTick;
		// Waits out a running paint or another tick before touching shared state; the check and
		// the set are one step under the lock, so a paint cannot start between them.
		synchronized (this) {
			while (this.inputLocked || this.painting) {
				try {
					Thread.sleep(25L);
				}
				catch (Exception ex) {}
			}
			this.inputLocked = true;
		}
		// The left soft key acts as back on the listed screens; on any other screen it acts as
		// select by setting key 5.
		if (this.gameCanvas.leftClicked) {
			this.gameCanvas.leftClicked = false;
			switch (this.screenState) {
				case 3: {
					this.setScreen(44);
					break;
				}
				case 4:
				case 5:
				case 6:
				case 43:
				case 44: {
					this.setScreen(3);
					break;
				}
				case 7:
				case 37: {
					this.setScreen(5);
					break;
				}
				case 9: {
					this.setScreen(13);
					break;
				}
				case 10: {
					// Once the curve needle runs (phase 2), back is ignored.
					if (this.animPhase != 2) {
						this.setScreen(9);
						break;
					}
					break;
				}
				case 16: {
					// Back on hazard screen 16 replays from the last good position with accuracy
					// 100; the right key below replays from where the shot started.
					this.gameCanvas.ballX[this.gameCanvas.curPlayer] = this.gameCanvas.lastGoodX[this.gameCanvas.curPlayer];
					this.gameCanvas.ballY[this.gameCanvas.curPlayer] = this.gameCanvas.lastGoodY[this.gameCanvas.curPlayer];
					this.gameCanvas.accuracy[this.gameCanvas.curPlayer] = 100;
					this.gameCanvas.idleFrames = 0;
					this.gameCanvas.autoAim();
					this.setScreen(9);
					break;
				}
				case 17: {
					// Goes back to flight when the quit prompt was opened from pause screen 45,
					// otherwise to play.
					this.setScreen((this.previousScreen == 45) ? 11 : 9);
					break;
				}
				case 18:
				case 34: {
					this.setScreen(6);
					break;
				}
				case 21: {
					this.setScreen(22);
					break;
				}
				case 22:
				case 28:
				case 29:
				case 30:
				case 35: {
					// These screens return to whatever screen opened them.
					this.setScreen(this.previousScreen);
					break;
				}
				case 36: {
					this.setScreen(7);
					break;
				}
				case 39: {
					this.setScreen(37);
					break;
				}
				case 40:
				case 41: {
					this.setScreen(39);
					break;
				}
				default: {
					this.keyPressed[5] = true;
					break;
				}
			}
		}
		else if (this.gameCanvas.rightClicked) {
			this.gameCanvas.rightClicked = false;
			switch (this.screenState) {
				case 6: {
					if ((this.scrollX & 0xFF) == 0) {
						switch (this.scrollX >> 8) {
							case 0:
							case 1: {
								// The outer switch matched page 0 or 1 with no remainder, so
								// scrollX 0 means page 0.
								int rows = (this.scrollX == 0) ? 4 : 3;
								int statBase = (this.scrollX == 0) ? 0 : 4;
								int costPerLevel = (this.scrollX == 0) ? 7500 : 5000;
								int selectedItem = 0;
								for (int k = 0; k < rows; ++k) {
									// The selected row's name slot, 5 + 4k, carries bit 0x10.
									if ((this.sprites[5 + (k << 2)].mode & 0x10) != 0) {
										selectedItem = k;
									}
								}
								// Buys the next level when the stat is below 9 and affordable; for
								// example, level 3 on page 1 costs 4*5000 = 20000.
								if (this.gameCanvas.stats[selectedItem + statBase] < 9 && this.money >= costPerLevel * (this.gameCanvas.stats[selectedItem + statBase] + 1)) {
									int scroll = this.scrollY;
									int scrollTarget = this.scrollYTarget;
									this.money -= costPerLevel * (this.gameCanvas.stats[selectedItem + statBase] + 1);
									++this.gameCanvas.stats[selectedItem + statBase];
									this.saveNeeded = true;
									// Passes the bought row to the rebuild through bodyCount, then
									// restores the scroll that the rebuild reset.
									this.bodyCount = 1000 + selectedItem;
									this.setScreen(6);
									this.scrollY = scroll;
									this.scrollYTarget = scrollTarget;
									break;
								}
								break;
							}
							case 3: {
								this.setScreen(34);
								break;
							}
							case 4: {
								this.setScreen(18);
								break;
							}
						}
						break;
					}
					break;
				}
				case 16: {
					this.gameCanvas.ballX[this.gameCanvas.curPlayer] = this.gameCanvas.startX[this.gameCanvas.curPlayer];
					this.gameCanvas.ballY[this.gameCanvas.curPlayer] = this.gameCanvas.startY[this.gameCanvas.curPlayer];
					this.gameCanvas.idleFrames = 0;
					this.gameCanvas.autoAim();
					this.setScreen(9);
					break;
				}
				case 17:
				case 22: {
					// Abandons the round: -1 frees the mode, so screen 5 starts a new one.
					this.currentHoleIndex[this.gameCanvas.curPlayer] = -1;
					this.saveNeeded = true;
					this.setScreen(3);
					break;
				}
				case 18: {
					this.resetRoundState();
					this.saveNeeded = true;
					this.setScreen(3);
					break;
				}
				case 36: {
					int selectedCount = 0;
					for (int i = 0; i < 18; ++i) {
						// Starts only when at least one hole is selected.
						selectedCount += this.holeSelected[this.gameCanvas.curPlayer * 18 + i];
					}
					if (selectedCount != 0) {
						this.setScreen(8);
						break;
					}
					break;
				}
				case 37: {
					int course = this.scrollX >> 8;
					// Uses the same unlock rule as screen 37's build: the score threshold and a
					// win on the previous course.
					if ((this.scrollX & 0xFF) == 0 && this.totalScore >= 40000 * (course + 1) * (course + 1) && (course == 0 || this.courseCompleted[course - 1] != 0)) {
						this.selectedIndex = course;
						this.setScreen(39);
						break;
					}
					break;
				}
				case 40: {
					// A tour round plays all 18 holes and clears both the player's and the
					// opponent's strokes.
					for (int i = 0; i < 18; ++i) {
						this.holeSelected[18 + i] = 1;
						this.strokes[18 + i] = 0;
						this.strokes[72 + i] = 0;
					}
					this.greensInRegulation[1] = 0;
					++this.courseRounds[this.stage / 4];
					this.setScreen(8);
					break;
				}
				case 41: {
					int course = this.stage / 4;
					// Challenges start only when the course's tour round is won.
					// runEventOutcome(true) sets up the first hole, and screen 20 is current while
					// renderViews runs; previousScreen is 20 by the last call, so play opens on
					// screen 9.
					if (this.courseCompleted[course] != 0) {
						this.runEventOutcome(true);
						this.setScreen(20);
						this.gameCanvas.renderViews();
						this.setScreen((this.previousScreen == 45) ? 11 : 9);
						break;
					}
					break;
				}
				case 44: {
					this.destroyApp(true);
					break;
				}
				default: {
					this.keyPressed[5] = true;
					break;
				}
			}
		}
		switch (this.screenState) {
			case 0: {
				// Waits five ticks so the first screen is drawn before the blocking load.
				if (this.animTick > 5) {
					this.loadResources();
					this.setScreen(1);
					break;
				}
				break;
			}
			case 1:
			case 2: {
				// Splash screens advance after 50 ticks or on any key.
				if (this.animTick > 50 || this.consumeKeys()) {
					this.setScreen(this.screenState + 1);
					break;
				}
				break;
			}
			case 3: {
				this.updateMenuScroll();
				int key = -1;
				// Takes the lowest pressed key slot, with j = 12 ending the loop; a key is added
				// to inputHistory only when it differs from last tick's key, so a held key counts
				// once.
				for (int j = 0; j < 12; ++j) {
					if (this.keyPressed[j]) {
						key = j;
						if (this.lastKey != j) {
							this.inputHistory = (this.inputHistory << 4) | j;
						}
						j = 12;
					}
				}
				this.lastKey = key;
				// Hidden key sequences: bonus money, and unlocking the next course
				if ((this.inputHistory & 0xFFFFFF) == 11953721) {
					this.money += 100000;
					this.totalScore += 100000;
					this.playSound(0);
					this.saveNeeded = true;
					this.setScreen(3);
				}
				if ((this.inputHistory & 0xFFFFFF) == 12076087) {
					// Marks the first course not yet won as played and won once.
					for (int j = 0; j < 6; ++j) {
						if (this.courseCompleted[j] == 0) {
							++this.courseRounds[j];
							++this.courseCompleted[j];
							this.playSound(13);
							j = 6;
						}
					}
					this.saveNeeded = true;
					this.setScreen(3);
					break;
				}
				break;
			}
			case 4: {
				// Item 2 toggles bit 0x1 and item 3 the sound bit 0x4; the rebuild updates the
				// labels.
				switch (this.updateMenuScroll()) {
					case 2: {
						if ((this.settingsFlags & 0x1) == 0) {
							this.settingsFlags |= 0x1;
						}
						else {
							this.settingsFlags &= 0xFFFFFFFE;
						}
						this.saveNeeded = true;
						this.setScreen(4);
						break;
					}
					case 3: {
						if ((this.settingsFlags & 0x4) == 0) {
							this.settingsFlags |= 0x4;
						}
						else {
							this.settingsFlags &= 0xFFFFFFFB;
						}
						this.saveNeeded = true;
						this.setScreen(4);
						break;
					}
				}
				break;
			}
			case 5: {
				int mode = this.updateMenuScroll();
				// The chosen index becomes the mode. A mode with a round in progress goes to
				// resume screen 21; otherwise mode 1 goes to course select 37, and modes 0 and 2
				// go to setup 7, with mode 2 resetting playerNo first.
				if (mode != -1) {
					this.gameCanvas.curPlayer = (byte)mode;
					if (this.currentHoleIndex[this.gameCanvas.curPlayer] == -1) {
						if (this.gameCanvas.curPlayer == 1) {
							this.setScreen(37);
							break;
						}
						if (this.gameCanvas.curPlayer == 2) {
							this.gameCanvas.playerNo = 0;
						}
						this.setScreen(7);
						break;
					}
					else {
						this.setScreen(21);
						break;
					}
				}
				break;
			}
			case 6: {
				int oldScrollX = this.scrollX;
				if ((this.scrollX & 0xFF) == 0) {
					switch (this.scrollX >> 8) {
						case 0:
						case 1: {
							// -1 for up and +1 for down.
							int selection = (this.keyPressed[2] ? -1 : 0) + (this.keyPressed[8] ? 1 : 0);
							if (selection != 0) {
								this.keyPressed[2] = false;
								this.keyPressed[8] = false;
								int rows = (this.scrollX == 0) ? 4 : 3;
								int selectedItem = 0;
								for (int row = 0; row < rows; ++row) {
									if ((this.sprites[5 + (row << 2)].mode & 0x10) != 0) {
										selectedItem = row;
									}
								}
								int off = selectedItem + selection;
								if (off >= 0 && off < rows) {
									for (int k = 0; k < 3; ++k) {
										// Moves the selection bits from the three slots of the old
										// row to the new one: 0x10 on the name slot, 0x30 on the
										// other two.
										this.sprites[5 + (selectedItem << 2) + k].mode &= ~0x30;
										this.sprites[5 + (off << 2) + k].mode |= ((k == 0) ? 16 : 48);
									}
									int vh = 112 - (this.fonts[0].getHeight() + 1 + 1) * (((this.headerItems != null) ? 1 : 0) + (this.hasFooter ? 1 : 0));
									if (this.contentHeight > vh) {
										// Scrolls in proportion, so the first row shows the top
										// and the last row the bottom; for example, with 40 pixels
										// of overflow and four rows, row 2 scrolls to 26.
										this.scrollYTarget = (this.contentHeight - vh) * off / (rows - 1);
									}
								}
								break;
							}
							break;
						}
					}
				}
				this.updateMenuScroll();
				// When a page slide finishes, the screen is rebuilt for the new page.
				if ((oldScrollX & 0xFF) != 0 && (this.scrollX & 0xFF) == 0) {
					this.setScreen(6);
					break;
				}
				break;
			}
			case 7: {
				int result = this.updateMenuScroll();
				// Result 3 is custom hole selection on screen 36; results 0, 1 and 2 pick holes
				// 0..17, 0..8 and 9..17.
				if (result == 3) {
					for (int l = 0; l < 18; ++l) {
						this.holeSelected[this.gameCanvas.curPlayer * 18 + l] = 0;
						this.strokes[this.gameCanvas.curPlayer * 18 + l] = 0;
						if (this.gameCanvas.curPlayer == 2) {
							// Match play also clears the second player's row 3.
							this.strokes[54 + l] = 0;
						}
					}
					this.greensInRegulation[this.gameCanvas.curPlayer] = 0;
					this.setScreen(36);
					break;
				}
				if (result == -1) {
					break;
				}
				for (int l = 0; l < 18; ++l) {
					this.holeSelected[this.gameCanvas.curPlayer * 18 + l] = (byte)((l < ((result == 2) ? 9 : 0) || l >= ((result == 1) ? 9 : 18)) ? 0 : 1);
					this.strokes[this.gameCanvas.curPlayer * 18 + l] = 0;
					if (this.gameCanvas.curPlayer == 2) {
						this.strokes[54 + l] = 0;
					}
				}
				this.greensInRegulation[this.gameCanvas.curPlayer] = 0;
				this.setScreen(8);
				break;
			}
			case 8: {
				// Loads the first selected hole of the round.
				this.gameCanvas.hazardTimer[this.gameCanvas.curPlayer] = 0;
				for (int j = 0; j < 18; ++j) {
					if (this.holeSelected[this.gameCanvas.curPlayer * 18 + j] == 1) {
						this.currentHoleIndex[this.gameCanvas.curPlayer] = (byte)j;
						this.gameCanvas.loadHole(true);
						j = 18;
					}
				}
				this.gameCanvas.renderViews();
				this.setScreen(9);
				break;
			}
			case 9: {
				// An interruption opens the pause menu instead of continuing play.
				if (this.interrupted != 0) {
					this.setScreen(13);
					break;
				}
				this.gameCanvas.handleInput();
				if (this.keyPressed[5]) {
					this.setScreen(10);
					break;
				}
				// Key 0 opens lie selection 32, except with the putter, club 16.
				if (this.keyPressed[0] && this.gameCanvas.clubIndex[this.gameCanvas.curPlayer] != 16) {
					this.setScreen(32);
					break;
				}
				break;
			}
			case 10: {
				if (this.interrupted != 0) {
					this.setScreen(13);
					break;
				}
				boolean redraw = false;
				boolean many = false;
				boolean putter = this.gameCanvas.clubIndex[this.gameCanvas.curPlayer] == 16;
				if (this.animPhase == 0) {
					if (this.keyPressed[5]) {
						redraw = true;
						this.animPhase = 1;
						this.keyPressed[5] = false;
					}
				}
				else if (this.animPhase == 1) {
					redraw = true;
					// previousPower holds last frame's power so the redraw paints only the new arc
					// segment.
					this.gameCanvas.previousPower = this.gameCanvas.powerScale;
					if (!this.keyPressed[5]) {
						// Power grows by 12 per tick while select is up; full power for a 180 arc
						// is 204*128/90 = 290.
						this.gameCanvas.powerScale += 12;
					}
					// Full power is (powerArc+24)*128/90 units, 128 units per 90 degrees; pressing
					// select stops early. A random -3..+3 is added and then clamped to full power.
					if (this.gameCanvas.powerScale > ((this.gameCanvas.powerArc + 24 << 7) / 90) || this.keyPressed[5]) {
						this.gameCanvas.powerScale += this.gameCanvas.randomBelow(7) - 3;
						if (this.gameCanvas.powerScale > ((this.gameCanvas.powerArc + 24 << 7) / 90)) {
							this.gameCanvas.powerScale = (this.gameCanvas.powerArc + 24 << 7) / 90;
						}
						if (putter) {
							this.gameCanvas.curve = 0;
							this.setScreen(11);
						}
						else {
							this.animPhase = 2;
							// For non-putter shots a second needle (curve) starts at the chosen
							// power and sweeps back each tick; previousCurve keeps its previous
							// value for drawing.
							this.gameCanvas.previousCurve = (this.gameCanvas.curve = this.gameCanvas.powerScale);
						}
						many = true;
						this.keyPressed[5] = false;
					}
				}
				else if (this.animPhase == 2) {
					many = true;
					// t is the accuracy window in the same units as power. Example:
					// accuracyWindow 45 gives 64.
					int t = (this.gameCanvas.accuracyWindow << 7) / 90;
					// Needle speed w grows with power: 0..256 gives 16..24, and above that power/2
					// - 104, so 290 gives 41. It is then reduced by the heightAt slope term ahead
					// of the ball.
					int w = (this.gameCanvas.powerScale > 256) ? ((this.gameCanvas.powerScale >> 1) - 104) : ((this.gameCanvas.powerScale >> 5) + 16);
					w -= (this.gameCanvas.heightAt(this.gameCanvas.ballX[this.gameCanvas.curPlayer] - GolfCanvas.sinDeg(this.gameCanvas.aimAngle[this.gameCanvas.curPlayer]), this.gameCanvas.ballY[this.gameCanvas.curPlayer] - GolfCanvas.cosDeg(this.gameCanvas.aimAngle[this.gameCanvas.curPlayer])) * 2 - this.gameCanvas.ballHeight >> 3);
					this.gameCanvas.previousCurve = this.gameCanvas.curve;
					this.gameCanvas.curve -= w;
					// Stops when the needle passes -t or the player presses within range; the
					// result maps the needle to a curve in -64..64, squared with its sign kept,
					// and halved below power 256. Example: curve -32 with t 64 becomes 32 and then
					// 32*32/64 = 16.
					if (this.gameCanvas.curve < -t || (this.keyPressed[5] && this.gameCanvas.curve < t + 64)) {
						if (this.keyPressed[5]) {
							// A press adds back half a step.
							this.gameCanvas.curve += w >> 1;
						}
						// Past +t is the extreme -64 and past -t the extreme 64, and within half a
						// step of 0 is exactly straight; otherwise the needle is scaled to ±64
						// with its sign flipped.
						if (this.gameCanvas.curve > t) {
							this.gameCanvas.curve = -64;
						}
						else if (this.gameCanvas.curve < -t) {
							this.gameCanvas.curve = 64;
						}
						else if (this.gameCanvas.curve > -(w >> 1) && this.gameCanvas.curve <= w >> 1) {
							this.gameCanvas.curve = 0;
						}
						else {
							this.gameCanvas.curve = -(this.gameCanvas.curve << 6) / t;
						}
						if (this.gameCanvas.curve < 0) {
							this.gameCanvas.curve = -(this.gameCanvas.curve * this.gameCanvas.curve) >> 6;
						}
						else {
							this.gameCanvas.curve = this.gameCanvas.curve * this.gameCanvas.curve >> 6;
						}
						if (this.gameCanvas.powerScale < 256) {
							this.gameCanvas.curve >>= 1;
						}
						this.setScreen(11);
					}
					else {
						this.keyPressed[5] = false;
					}
				}
				else {
					this.setScreen(11);
				}
				// Leaving the meter skips the redraw.
				if (this.screenState != 10) {
					break;
				}
				Graphics bg = this.sprites[0].getGraphics();
				if (redraw) {
					// Draws the power segment from last tick's power to the new one in steps of 3;
					// ang*90>>7 turns power units back into degrees, so 128 is 90.
					for (int ang = this.gameCanvas.previousPower; ang <= this.gameCanvas.powerScale; ang += 3) {
						int dx1;
						int dy1;
						int dx2;
						int dy2;
						if (putter) {
							int angLeft = (ang * 90 >> 7);
							int z = (angLeft > 0) ? (90 - (angLeft * 5 >> 4)) : 90;
							dx1 = 20 - (60 * z >> 11);
							dy1 = 46 - (144 * (ang * 90 >> 7) >> 10);
							dx2 = 20 + (60 * z >> 11);
							dy2 = 46 - (144 * (ang * 90 >> 7) >> 10);
						}
						else {
							int sc = GolfCanvas.cosDeg((ang * 90 >> 7) - 25);
							int ss = GolfCanvas.sinDeg((ang * 90 >> 7) - 25);
							int z = (ang * 90 >> 7 > 0) ? (90 - ((ang * 90 >> 7) * 5 >> 4)) : 90;
							dx1 = 30 - (sc * (256 - (z >> 2)) * 30 >> 18);
							dy1 = 24 + (ss * (256 - (z >> 2)) * 22 >> 18);
							dx2 = 30 - (sc * (256 - (z * 3 >> 2)) * 30 >> 18);
							dy2 = 24 + (ss * (256 - (z * 3 >> 2)) * 22 >> 18);
						}
						if (ang < 0) {
							bg.setColor(7833753);
						}
						else {
							// ang*22950/((arc+24)*128) equals (ang*90/128)*255/(arc+24), the same
							// colour ramp the dial was drawn with.
							int f = ang * 22950 / (this.gameCanvas.powerArc + 24 << 7);
							bg.setColor(7833753 - 65792 * (f >> 3) + ((f > 180) ? (f - 180 >> 2) : 0) * 130298);
						}
						bg.drawLine(dx1, dy1, dx2, dy2);
						bg.drawLine(dx1 + 1, dy1, dx2 + 1, dy2);
					}
				}
				if (many) {
					bg.setColor(0);
					// The curve needle is drawn in black over the band between its old and new
					// positions.
					for (int ang2 = this.gameCanvas.curve; ang2 <= this.gameCanvas.previousCurve; ang2 += 3) {
						int sc = GolfCanvas.cosDeg((ang2 * 90 >> 7) - 25);
						int ss = GolfCanvas.sinDeg((ang2 * 90 >> 7) - 25);
						int z = (ang2 * 90 >> 7 > 0) ? (90 - ((ang2 * 90 >> 7) * 5 >> 4)) : 90;
						int dx3 = 30 - (sc * (256 - (z * 7 >> 4)) * 30 >> 18);
						int dy3 = 24 + (ss * (256 - (z * 7 >> 4)) * 22 >> 18);
						int dx4 = 30 - (sc * (256 - (z * 9 >> 4)) * 30 >> 18);
						int dy4 = 24 + (ss * (256 - (z * 9 >> 4)) * 22 >> 18);
						bg.drawLine(dx3, dy3, dx4, dy4);
						bg.drawLine(dx3 + 1, dy3, dx4 + 1, dy4);
					}
					break;
				}
				break;
			}
			case 11: {
				if (this.interrupted != 0) {
					this.setScreen(45);
					break;
				}
				this.gameCanvas.handleInput();
				// Swing frame lists for the putter and then for power below 16, 100, 192, 230 and
				// above.
				byte[][] frames = {{0, 1, 0, 7}, {0, 1, 7}, {0, 1, 2, 7, 8}, {0, 1, 2, 3, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 6, 7, 8, 9, 10}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}};
				int id;
				if (this.gameCanvas.clubIndex[this.gameCanvas.curPlayer] == 16) {
					id = 0;
				}
				else if (this.gameCanvas.powerScale < 16) {
					id = 1;
				}
				else if (this.gameCanvas.powerScale < 100) {
					id = 2;
				}
				else if (this.gameCanvas.powerScale < 192) {
					id = 3;
				}
				else if (this.gameCanvas.powerScale < 230) {
					id = 4;
				}
				else {
					id = 5;
				}
				// animTick is 1 on the first tick after setScreen, so animTick - 1 indexes the
				// list and the last frame is held.
				this.gameCanvas.idleFrames = frames[id][(this.animTick > frames[id].length) ? (frames[id].length - 1) : (this.animTick - 1)];
				// Frame 7 is the hit; the sound plays only on the tick that first reaches it, not
				// while the last frame is held.
				if (this.gameCanvas.idleFrames == 7 && this.animTick <= frames[id].length) {
					if (this.gameCanvas.accuracy[this.gameCanvas.curPlayer] <= 50) {
						this.playSound(5);
					}
					else if (this.gameCanvas.clubIndex[this.gameCanvas.curPlayer] <= 4) {
						this.playSound(2);
					}
					else if (this.gameCanvas.clubIndex[this.gameCanvas.curPlayer] != 16) {
						this.playSound(3);
					}
					else {
						this.playSound(4);
					}
				}
				// After the hit frame the ball moves each tick; once updateBall returns false the
				// stroke is recorded and the result handled.
				if (this.gameCanvas.idleFrames > 6 && !this.gameCanvas.updateBall()) {
					byte holeIndex = this.currentHoleIndex[this.gameCanvas.curPlayer];
					++this.strokes[((this.gameCanvas.curPlayer == 2 && this.gameCanvas.playerNo == 1) ? 3 : this.gameCanvas.curPlayer) * 18 + holeIndex];
					// Terrains -2 and 3 cost a penalty stroke.
					if (this.gameCanvas.terrain == -2 || this.gameCanvas.terrain == 3) {
						++this.strokes[((this.gameCanvas.curPlayer == 2 && this.gameCanvas.playerNo == 1) ? 3 : this.gameCanvas.curPlayer) * 18 + holeIndex];
					}
					if (this.gameCanvas.ballX[this.gameCanvas.curPlayer] == this.gameCanvas.holeX && this.gameCanvas.ballY[this.gameCanvas.curPlayer] == this.gameCanvas.holeY) {
						int s = this.strokes[this.gameCanvas.curPlayer * 18 + holeIndex] - this.parValues[holeIndex];
						// Career counters count only mode 0 and tour rounds, not match play or
						// challenges.
						if (this.gameCanvas.curPlayer != 2 && (this.gameCanvas.curPlayer != 1 || this.stage % 4 == 0)) {
							++this.holesFinished;
							if (this.strokes[this.gameCanvas.curPlayer * 18 + holeIndex] == 1) {
								++this.holeInOneCount;
							}
							else if (s == -1) {
								++this.birdieCount;
							}
							else if (s == -2) {
								++this.eagleCount;
							}
							else if (s == -3) {
								++this.albatrossCount;
							}
						}
						if (s < -1) {
							this.playSound(13);
						}
						if (this.gameCanvas.curPlayer != 2 && this.gameCanvas.clubIndex[this.gameCanvas.curPlayer] == 16) {
							// longestPutt keeps the longest holed putt, in distanceMetric*2/5.
							int d = (distanceMetric(this.gameCanvas.ballX[this.gameCanvas.curPlayer] - this.gameCanvas.startX[this.gameCanvas.curPlayer], this.gameCanvas.ballY[this.gameCanvas.curPlayer] - this.gameCanvas.startY[this.gameCanvas.curPlayer]) << 1) / 5;
							if (d > this.longestPutt) {
								this.longestPutt = d;
							}
						}
						// Award 16 is a hole in one, 15 an albatross, 14 an eagle, 12 a birdie, 10
						// par and 0 more than two over. Each unlock award i tests bit i-17 of
						// unlockMask, the bit screen 15 sets when paying it, so it is earned once.
						if (this.strokes[this.gameCanvas.curPlayer * 18 + holeIndex] == 1) {
							this.achievementFlags[16] = 1;
							if ((this.unlockMask & 0x800) == 0) {
								this.achievementFlags[28] = 1;
							}
						}
						else if (s == -3) {
							this.achievementFlags[15] = 1;
						}
						else if (s == -2) {
							this.achievementFlags[14] = 1;
							if ((this.unlockMask & 0x1) == 0) {
								this.achievementFlags[17] = 1;
							}
							// Two eagles in a row: this hole and the one before both at -2.
							if (holeIndex > 0 && this.strokes[this.gameCanvas.curPlayer * 18 + holeIndex - 1] - this.parValues[holeIndex - 1] == -2 && (this.unlockMask & 0x400) == 0) {
								this.achievementFlags[27] = 1;
							}
							if (holeIndex != 0) {
								int eagles = 0;
								// Counts the eagles so far this round; exactly four triggers award
								// 30.
								for (int hole = 0; hole <= holeIndex; ++hole) {
									if (this.strokes[this.gameCanvas.curPlayer * 18 + hole] - this.parValues[hole] == -2) {
										++eagles;
									}
								}
								if ((this.unlockMask & 0x2000) == 0 && eagles == 4) {
									this.achievementFlags[30] = 1;
								}
							}
						}
						else if (s == -1) {
							this.achievementFlags[12] = 1;
							int birdies = 0;
							// run ends as the length of the birdie streak ending at this hole,
							// because any other result resets it.
							int run = 0;
							for (int hole = 0; hole <= holeIndex; ++hole) {
								if (this.strokes[this.gameCanvas.curPlayer * 18 + hole] - this.parValues[hole] == -1) {
									++birdies;
									++run;
								}
								else {
									run = 0;
								}
							}
							if ((this.unlockMask & 0x200) == 0 && run == 6) {
								this.achievementFlags[26] = 1;
							}
							if ((this.unlockMask & 0x1000) == 0 && birdies == 12) {
								this.achievementFlags[29] = 1;
							}
						}
						else if (s == 0) {
							this.achievementFlags[10] = 1;
						}
						else if (s > 2) {
							this.achievementFlags[0] = 1;
						}
						// On the last hole, a full 18-hole round under 60 strokes earns award 25,
						// and one with no hole over par earns award 23.
						if (holeIndex == 17) {
							int selected = 0;
							int total = 0;
							boolean allAtPar = true;
							for (int hole = 0; hole < 18; ++hole) {
								selected += this.holeSelected[this.gameCanvas.curPlayer * 18 + hole];
								total += this.strokes[this.gameCanvas.curPlayer * 18 + hole];
								allAtPar &= (this.strokes[this.gameCanvas.curPlayer * 18 + hole] <= this.parValues[hole]);
							}
							if (selected == 18) {
								if ((this.unlockMask & 0x100) == 0 && total < 60) {
									this.achievementFlags[25] = 1;
								}
								if ((this.unlockMask & 0x40) == 0 && allAtPar) {
									this.achievementFlags[23] = 1;
								}
							}
						}
						// Distance from the holed shot's start to the hole: putts beyond 5120 earn
						// award 11, and other clubs beyond 15360 earn award 13.
						int d = distanceMetric(this.gameCanvas.startX[this.gameCanvas.curPlayer] - this.gameCanvas.holeX, this.gameCanvas.startY[this.gameCanvas.curPlayer] - this.gameCanvas.holeY);
						if (this.gameCanvas.clubIndex[this.gameCanvas.curPlayer] == 16) {
							if (d > 5120) {
								this.achievementFlags[11] = 1;
							}
							if ((this.unlockMask & 0x4) == 0 && d > 3840) {
								this.achievementFlags[19] = 1;
							}
						}
						else if (this.achievementFlags[16] == 0) {
							// Holed approaches that are not holes in one earn 13 beyond 15360, and
							// 8 otherwise.
							this.achievementFlags[(d > 15360) ? 13 : 8] = 1;
							if ((this.unlockMask & 0x20) == 0 && d > 7680) {
								this.achievementFlags[22] = 1;
							}
						}
					}
					else {
						if (this.gameCanvas.curPlayer != 2) {
							// Shot length in the same units as longestPutt.
							int d = (distanceMetric(this.gameCanvas.ballX[this.gameCanvas.curPlayer] - this.gameCanvas.startX[this.gameCanvas.curPlayer], this.gameCanvas.ballY[this.gameCanvas.curPlayer] - this.gameCanvas.startY[this.gameCanvas.curPlayer]) << 1) / 5;
							if (d > this.longestDrive) {
								this.longestDrive = d;
							}
							if ((this.unlockMask & 0x8) == 0 && d > 30720) {
								this.achievementFlags[20] = 1;
							}
						}
						if (this.gameCanvas.terrain == -2) {
							this.achievementFlags[1] = 1;
						}
						else if (this.gameCanvas.terrain == 3) {
							this.achievementFlags[4] = 1;
						}
						else if (this.gameCanvas.terrain == 2) {
							this.achievementFlags[5] = 1;
						}
						else if (this.gameCanvas.terrain == 8 && this.gameCanvas.lastTerrain != 8 && distanceMetric(this.gameCanvas.ballX[this.gameCanvas.curPlayer] - this.gameCanvas.holeX, this.gameCanvas.ballY[this.gameCanvas.curPlayer] - this.gameCanvas.holeY) < 171) {
							this.achievementFlags[7] = 1;
						}
					}
					if ((this.gameCanvas.ballX[this.gameCanvas.curPlayer] == this.gameCanvas.holeX && this.gameCanvas.ballY[this.gameCanvas.curPlayer] == this.gameCanvas.holeY) || this.gameCanvas.terrain == 8) {
						// greensInRegulation is an 18-bit mask of holes reached on or in the hole at 2
						// or more under par; all 18 bits (262143) earns achievement 24.
						if ((this.greensInRegulation[this.gameCanvas.curPlayer] & (1 << holeIndex)) == 0 && this.strokes[this.gameCanvas.curPlayer * 18 + holeIndex] <= this.parValues[holeIndex] - 2) {
							this.achievementFlags[6] = 1;
							this.greensInRegulation[this.gameCanvas.curPlayer] |= 1 << holeIndex;
							if ((this.unlockMask & 0x80) == 0 && this.greensInRegulation[this.gameCanvas.curPlayer] == 262143) {
								this.achievementFlags[24] = 1;
							}
						}
					}
					// A first stroke over power 248 earns award 3 for a curve below -32 and 2 for
					// one above 32 when it ends off terrains 8 and 1; ending on them with a
					// straight curve earns 9.
					if (this.strokes[this.gameCanvas.curPlayer * 18 + holeIndex] == 1 && this.gameCanvas.powerScale > 248) {
						if (this.gameCanvas.terrain != 8 && this.gameCanvas.terrain != 1) {
							if (this.gameCanvas.curve < -32) {
								this.achievementFlags[3] = 1;
							}
							else if (this.gameCanvas.curve > 32) {
								this.achievementFlags[2] = 1;
							}
						}
						else if (this.gameCanvas.curve == 0) {
							this.achievementFlags[9] = 1;
						}
					}
					if ((this.unlockMask & 0x2) == 0 && this.gameCanvas.hitWall) {
						this.achievementFlags[18] = 1;
					}
					if ((this.unlockMask & 0x10) == 0 && this.strokes[this.gameCanvas.curPlayer * 18 + holeIndex] == 2 && this.parValues[holeIndex] == 5 && (this.gameCanvas.terrain == 8 || this.gameCanvas.terrain == 6)) {
						this.achievementFlags[21] = 1;
					}
					// Money awards 0..16 count only in mode 0, and unlock awards 17..31 are
					// cleared in challenges and match play.
					if (this.gameCanvas.curPlayer != 0) {
						for (int j = 0; j < 17; ++j) {
							this.achievementFlags[j] = 0;
						}
					}
					if ((this.gameCanvas.curPlayer == 1 && this.stage % 4 != 0) || this.gameCanvas.curPlayer == 2) {
						for (int j = 17; j < 32; ++j) {
							this.achievementFlags[j] = 0;
						}
					}
					this.selectedIndex = 0;
					if (this.selectedIndex != 0) {
						this.setScreen(25);
					}
					// Screen 15 pays pending awards and then shows the shot result.
					this.setScreen(15);
					break;
				}
				break;
			}
			case 13:
			case 45: {
				if (this.updateMenuScroll() != -1) {
					if ((this.settingsFlags & 0x4) == 0) {
						this.settingsFlags |= 0x4;
					}
					else {
						this.settingsFlags &= 0xFFFFFFFB;
					}
					this.saveNeeded = true;
					// Rebuilds the pause menu so the sound label updates.
					this.setScreen(this.screenState);
					break;
				}
				break;
			}
			case 14:
			case 26: {
				this.updateMenuScroll();
				if (this.keyPressed[5]) {
					this.setScreen((this.screenState == 14) ? ((this.previousScreen == 45) ? 11 : 9) : 27);
					break;
				}
				if (this.keyPressed[4] || this.keyPressed[6]) {
					// Left and right change the scroll offset of the label in slot 1.
					this.sprites[1].scrollOffset += (this.keyPressed[4] ? 1 : 0) - (this.keyPressed[6] ? 1 : 0);
					break;
				}
				break;
			}
			case 15: {
				if (this.keyPressed[5]) {
					// In match play the hole ends only when both balls are holed.
					boolean atTarget = this.gameCanvas.ballX[this.gameCanvas.curPlayer] == this.gameCanvas.holeX && this.gameCanvas.ballY[this.gameCanvas.curPlayer] == this.gameCanvas.holeY;
					if (this.gameCanvas.curPlayer == 2) {
						atTarget &= (this.gameCanvas.ballX[3] == this.gameCanvas.holeX && this.gameCanvas.ballY[3] == this.gameCanvas.holeY);
					}
					if (this.selectedIndex == 0) {
						this.setScreen(15);
					}
					else if (this.gameCanvas.curPlayer == 1 && this.stage % 4 != 0) {
						// A decided challenge ends at result screen 27, and a first win records
						// the bit, pays the prize and sets selectedIndex 2. An undecided one
						// continues play, putting the ball back after terrain -2.
						int outcome = this.runEventOutcome(false);
						if (outcome != 0) {
							this.selectedIndex = outcome;
							if (outcome == 1) {
								int course = this.stage / 4;
								int challenge = this.stage % 4 - 1;
								int idx = course * 3 + challenge;
								if ((this.challengeMask & 1 << idx) == 0) {
									this.challengeMask |= 1 << idx;
									this.money += 100 * (course + 5) * (1 + challenge + course + 5);
									this.totalScore += 100 * (course + 5) * (1 + challenge + course + 5);
									this.saveNeeded = true;
									this.playSound(0);
									this.selectedIndex = 2;
								}
							}
							this.currentHoleIndex[1] = -1;
							this.setScreen(27);
						}
						else {
							if (this.gameCanvas.terrain == -2) {
								this.gameCanvas.ballX[1] = this.gameCanvas.startX[1];
								this.gameCanvas.ballY[1] = this.gameCanvas.startY[1];
								this.gameCanvas.idleFrames = 0;
							}
							this.gameCanvas.autoAim();
							this.setScreen(9);
						}
					}
					else if (atTarget) {
						byte holeIndex = this.currentHoleIndex[this.gameCanvas.curPlayer];
						// Best scores are kept only for modes 0 and 1.
						if ((this.gameCanvas.curPlayer == 0 || this.gameCanvas.curPlayer == 1) && (this.strokes[this.gameCanvas.curPlayer * 18 + holeIndex] < this.bestStrokes[holeIndex] || this.bestStrokes[holeIndex] == -1)) {
							this.bestStrokes[holeIndex] = this.strokes[this.gameCanvas.curPlayer * 18 + holeIndex];
						}
						int nh = holeIndex + 1;
						// Finds the next selected hole, with nh = 50 breaking out, so nh > 30
						// means one was found.
						while (nh < 18) {
							if (this.holeSelected[this.gameCanvas.curPlayer * 18 + nh] == 1) {
								this.currentHoleIndex[this.gameCanvas.curPlayer] = (byte)nh;
								nh = 50;
							}
							++nh;
						}
						if (nh > 30) {
							if (this.gameCanvas.curPlayer == 2) {
								this.gameCanvas.playerNo = 0;
								// playerNo ends up set by the last hole on which rows 2 and 3
								// differ: 1 when row 2 took more strokes there, and 0 when none
								// differ.
								for (int l = 0; l < this.currentHoleIndex[2]; ++l) {
									if (this.strokes[18 * 2 + l] < this.strokes[18 * 3 + l]) {
										this.gameCanvas.playerNo = 0;
									}
									else if (this.strokes[18 * 2 + l] > this.strokes[18 * 3 + l]) {
										this.gameCanvas.playerNo = 1;
									}
								}
							}
							this.setScreen(19);
							// This path returns early, so it clears the lock itself.
							this.inputLocked = false;
							return;
						}
						// No selected hole is left, so the round is over.
						this.currentHoleIndex[this.gameCanvas.curPlayer] = -1;
						if (this.gameCanvas.curPlayer != 2) {
							int sum = 0;
							int num = 0;
							for (int hole = 0; hole < 18; ++hole) {
								if (this.holeSelected[this.gameCanvas.curPlayer * 18 + hole] == 1) {
									sum += this.strokes[this.gameCanvas.curPlayer * 18 + hole];
									++num;
								}
							}
							// Only full 18-hole rounds count toward minStrokes.
							if (num == 18 && sum < this.minStrokes) {
								this.minStrokes = sum;
							}
						}
						this.setScreen(26);
						this.saveNeeded = true;
					}
					else {
						if (this.gameCanvas.terrain == -2) {
							this.gameCanvas.ballX[this.gameCanvas.curPlayer] = this.gameCanvas.startX[this.gameCanvas.curPlayer];
							this.gameCanvas.ballY[this.gameCanvas.curPlayer] = this.gameCanvas.startY[this.gameCanvas.curPlayer];
							this.gameCanvas.idleFrames = 0;
						}
						this.gameCanvas.autoAim();
						this.setScreen(9);
					}
					this.saveNeeded = true;
					break;
				}
				this.updateMenuScroll();
				break;
			}
			case 19: {
				if (this.animTick > 5) {
					this.gameCanvas.loadHole(this.previousScreen == 15);
					this.gameCanvas.renderViews();
					this.setScreen(31);
					// setScreen saves only on the way to screens 3 and 5, so the next hole is
					// saved here directly.
					this.saveGame();
					break;
				}
				break;
			}
			case 21: {
				if (this.keyPressed[5]) {
					this.setScreen(19);
					this.inputLocked = false;
					return;
				}
				this.updateMenuScroll();
				break;
			}
			case 23:
			case 33:
			case 38:
			case 42: {
				this.updateMenuScroll();
				if (this.keyPressed[5]) {
					this.setScreen((this.previousScreen == 45) ? 11 : 9);
					break;
				}
				break;
			}
			case 24: {
				if (this.keyPressed[5]) {
					this.setScreen(9);
					break;
				}
				break;
			}
			case 25: {
				if (this.animTick > 20) {
					this.setScreen(15);
					break;
				}
				break;
			}
			case 27: {
				if (this.keyPressed[5]) {
					this.setScreen(3);
					break;
				}
				this.updateMenuScroll();
				break;
			}
			case 31: {
				if (this.consumeKeys()) {
					this.setScreen(9);
					break;
				}
				break;
			}
			case 32: {
				if (this.keyPressed[4] || this.keyPressed[6]) {
					// Cycles lieState through 0..2, with the added 3 keeping the sum positive
					// before % 3.
					this.gameCanvas.lieState[this.gameCanvas.curPlayer] = (byte)((this.gameCanvas.lieState[this.gameCanvas.curPlayer] + 3 + (this.keyPressed[4] ? -1 : 0) + (this.keyPressed[6] ? 1 : 0)) % 3);
					this.setScreen(32);
					break;
				}
				if (this.keyPressed[5] || this.keyPressed[0]) {
					this.setScreen(9);
					break;
				}
				break;
			}
			case 34: {
				if (this.keyPressed[5]) {
					this.setScreen(35);
					break;
				}
				// Fifteen items laid out as three rows of five, mod 15: left adds 14 (back one),
				// right 1, up 10 (back five) and down 5.
				int ns = (this.selectedIndex + (this.keyPressed[4] ? 14 : 0) + (this.keyPressed[6] ? 1 : 0) + (this.keyPressed[2] ? 10 : 0) + (this.keyPressed[8] ? 5 : 0)) % 15;
				if (ns != this.selectedIndex) {
					this.selectedIndex = ns;
					this.setScreen(34);
					break;
				}
				break;
			}
			case 36: {
				if (this.keyPressed[5]) {
					// Select toggles this hole in or out of the round.
					this.holeSelected[this.gameCanvas.curPlayer * 18 + this.selectedIndex] = (byte)(1 - this.holeSelected[this.gameCanvas.curPlayer * 18 + this.selectedIndex]);
					this.keyPressed[5] = false;
					break;
				}
				int lastIndex = this.selectedIndex;
				if (this.keyPressed[4]) {
					// Holes form three rows of six, mod 18: left adds 17, right 1, up 12 and down
					// 6.
					this.selectedIndex += 17;
				}
				if (this.keyPressed[6]) {
					++this.selectedIndex;
				}
				if (this.keyPressed[2]) {
					this.selectedIndex += 12;
				}
				if (this.keyPressed[8]) {
					this.selectedIndex += 6;
				}
				this.selectedIndex %= 18;
				if (this.selectedIndex != lastIndex) {
					this.setScreen(36);
					break;
				}
				break;
			}
			case 37:
			case 43: {
				int oldScrollX = this.scrollX;
				this.updateMenuScroll();
				// A finished page slide rebuilds the screen for the new page.
				if ((oldScrollX & 0xFF) != 0 && (this.scrollX & 0xFF) == 0) {
					this.setScreen(this.screenState);
					break;
				}
				break;
			}
			case 39: {
				int sel = this.updateMenuScroll();
				if (sel != -1) {
					this.gameCanvas.curPlayer = 1;
					// Item 0 is the tour round (event 0), and items 1..3 are the challenges.
					this.stage = this.selectedIndex * 4 + sel;
					this.setScreen((sel == 0) ? 40 : 41);
					break;
				}
				break;
			}
			default: {
				this.updateMenuScroll();
				break;
			}
		}
		// Releases the lock before the canvas update and a 25 ms sleep.
		this.inputLocked = false;
		this.gameCanvas.updateFrame();
		try {
			Thread.sleep(25L);
		}
		catch (Exception ex2) {}
	}

	/**
	 * Quoted text of challenge idx from string 240 + idx; challenges 3, 7, 9 and 14 fill a
	 * distance into the %N marker.
	 */
	public final String formatHoleLabel(int idx)
	{
		String info = this.getString(240 + idx);
		if (idx == 3) {
			info = fillPlaceholder(info, this.formatDistance(28160, 0, false));
		}
		else if (idx == 7) {
			info = fillPlaceholder(info, this.formatDistance(512, 0, true));
		}
		else if (idx == 9) {
			info = fillPlaceholder(info, this.formatDistance(307, 0, true));
		}
		else if (idx == 14) {
			info = fillPlaceholder(info, this.formatDistance(204, 0, true));
		}
		return "\"" + info + "\"";
	}

	// Judges a challenge shot (1 won, -1 lost, 0 undecided) and sets up the next hole of the challenge when needed.
	public final int runEventOutcome(boolean apply)
	{
		int result = 0;
		// Challenge number from stage: course*3 + (event-1); for example, stage 5 gives 1*3 + 0 =
		// 3.
		int idx = this.stage / 4 * 3 + (this.stage % 4 - 1);
		// With apply true the challenge's start is set up; with false the shot is judged first and
		// the next setup is loaded only when needed.
		boolean proceed = apply;
		if (!apply) {
			switch (idx) {
				case 0:
				case 8: {
					// Challenges 0 and 8 are single shots: holed or on terrain 8 wins, and
					// anything else loses.
					result = ((this.gameCanvas.ballX[1] == this.gameCanvas.holeX && this.gameCanvas.ballY[1] == this.gameCanvas.holeY) || this.gameCanvas.terrain == 8) ? 1 : -1;
					break;
				}
				case 1:
				case 2:
				case 6: {
					if (this.gameCanvas.ballX[1] == this.gameCanvas.holeX && this.gameCanvas.ballY[1] == this.gameCanvas.holeY) {
						result = 1;
						break;
					}
					// Loses once strokes reach par without holing out.
					if (this.strokes[18 + this.currentHoleIndex[1]] >= this.parValues[this.currentHoleIndex[1]]) {
						result = -1;
						break;
					}
					break;
				}
				case 3: {
					// Challenge 3 loses if the first shot travels less than 70400; a second stroke
					// then wins, otherwise the next setup is loaded.
					if (distanceMetric(this.gameCanvas.ballX[1] - this.gameCanvas.startX[1], this.gameCanvas.ballY[1] - this.gameCanvas.startY[1]) < 70400) {
						result = -1;
						break;
					}
					if (this.strokes[18 + this.currentHoleIndex[1]] == 2) {
						result = 1;
						break;
					}
					proceed = true;
					break;
				}
				case 4: {
					if (this.gameCanvas.ballX[1] == this.gameCanvas.holeX && this.gameCanvas.ballY[1] == this.gameCanvas.holeY) {
						result = 1;
						break;
					}
					// Challenge 4 loses at par-1 strokes or if any club from 5 to 15 was used.
					if (this.strokes[18 + this.currentHoleIndex[1]] >= this.parValues[this.currentHoleIndex[1]] - 1 || (this.gameCanvas.clubIndex[1] > 4 && this.gameCanvas.clubIndex[1] < 16)) {
						result = -1;
						break;
					}
					break;
				}
				case 5: {
					if (this.gameCanvas.ballX[1] == this.gameCanvas.holeX && this.gameCanvas.ballY[1] == this.gameCanvas.holeY) {
						result = 1;
						break;
					}
					// Challenge 5 loses when a second stroke starts off terrain 8, or at par-1
					// strokes.
					if ((this.strokes[18 + this.currentHoleIndex[1]] > 1 && this.gameCanvas.terrain != 8) || this.strokes[18 + this.currentHoleIndex[1]] >= this.parValues[this.currentHoleIndex[1]] - 1) {
						result = -1;
						break;
					}
					break;
				}
				case 7: {
					result = ((distanceMetric(this.gameCanvas.ballX[1] - this.gameCanvas.holeX, this.gameCanvas.ballY[1] - this.gameCanvas.holeY) < 1280) ? 1 : -1);
					break;
				}
				case 9: {
					if (distanceMetric(this.gameCanvas.ballX[1] - this.gameCanvas.holeX, this.gameCanvas.ballY[1] - this.gameCanvas.holeY) >= 768) {
						result = -1;
						break;
					}
					if (this.strokes[18 + this.currentHoleIndex[1]] == 3) {
						result = 1;
						break;
					}
					proceed = true;
					break;
				}
				case 10:
				case 11: {
					result = ((this.gameCanvas.ballX[1] == this.gameCanvas.holeX && this.gameCanvas.ballY[1] == this.gameCanvas.holeY) ? 1 : -1);
					break;
				}
				case 12: {
					if (this.gameCanvas.ballX[1] == this.gameCanvas.holeX && this.gameCanvas.ballY[1] == this.gameCanvas.holeY) {
						result = 1;
						break;
					}
					// Also lost when the early shots did not draw hard enough (previousCurve above
					// -32).
					if (this.strokes[18 + this.currentHoleIndex[1]] >= this.parValues[this.currentHoleIndex[1]] || ((this.strokes[18 + this.currentHoleIndex[1]] == 1 || (this.strokes[18 + this.currentHoleIndex[1]] == 2 && this.gameCanvas.terrain == -2)) && this.gameCanvas.previousCurve > -32)) {
						result = -1;
						break;
					}
					break;
				}
				case 13: {
					// Challenge 13 requires a curve strictly between -4 and 4 on every shot.
					if (this.gameCanvas.curve > -4 && this.gameCanvas.curve < 4) {
						if (this.gameCanvas.ballX[1] == this.gameCanvas.holeX && this.gameCanvas.ballY[1] == this.gameCanvas.holeY) {
							result = 1;
							break;
						}
						if (this.strokes[18 + this.currentHoleIndex[1]] >= this.parValues[this.currentHoleIndex[1]]) {
							result = -1;
							break;
						}
						break;
					}
					else {
						result = -1;
						break;
					}
				}
				case 14: {
					// Challenge 14 wins only if the ball stops within 512 of the hole without
					// dropping in.
					result = ((distanceMetric(this.gameCanvas.ballX[1] - this.gameCanvas.holeX, this.gameCanvas.ballY[1] - this.gameCanvas.holeY) < 512 && (this.gameCanvas.ballX[1] != this.gameCanvas.holeX || this.gameCanvas.ballY[1] != this.gameCanvas.holeY)) ? 1 : -1);
					break;
				}
				case 15: {
					if (this.gameCanvas.ballX[1] == this.gameCanvas.holeX && this.gameCanvas.ballY[1] == this.gameCanvas.holeY) {
						result = 1;
						break;
					}
					if (this.strokes[18 + this.currentHoleIndex[1]] >= this.parValues[this.currentHoleIndex[1]] - 2) {
						result = -1;
						break;
					}
					break;
				}
				case 16: {
					if (this.gameCanvas.ballX[1] == this.gameCanvas.holeX && this.gameCanvas.ballY[1] == this.gameCanvas.holeY) {
						// Challenges 16 and 17 span several holes: holing the final one wins, and
						// earlier ones move on to the next.
						if (this.currentHoleIndex[1] == 11) {
							result = 1;
							break;
						}
						proceed = true;
						break;
					}
					else {
						if (this.strokes[18 + this.currentHoleIndex[1]] >= this.parValues[this.currentHoleIndex[1]]) {
							result = -1;
							break;
						}
						break;
					}
				}
				case 17: {
					if (this.gameCanvas.ballX[1] == this.gameCanvas.holeX && this.gameCanvas.ballY[1] == this.gameCanvas.holeY) {
						if (this.currentHoleIndex[1] == 16) {
							result = 1;
							break;
						}
						proceed = true;
						break;
					}
					else {
						if (this.strokes[18 + this.currentHoleIndex[1]] >= this.parValues[this.currentHoleIndex[1]] - 1) {
							result = -1;
							break;
						}
						break;
					}
				}
				default: {
					break;
				}
			}
		}
		if (result == 0 && proceed) {
			// Seven shorts per challenge: hole number plus one, ball x and y (0 to keep the
			// position loadHole sets), windData[3], windData[2], hazardTimer and accuracy. A hole
			// of 0 means the scripted setups below.
			short[] data = this.readShorts(7485, 252);
			// mask marks the challenge's single hole; for example, hole 5 stored as 6 gives bit 5.
			int mask = 1 << data[idx * 7 + 0] - 1;
			if (data[idx * 7 + 0] != 0) {
				this.currentHoleIndex[1] = (byte)(data[idx * 7 + 0] - 1);
				this.gameCanvas.loadHole(true);
				this.gameCanvas.windData[2] = (byte)data[idx * 7 + 4];
				this.gameCanvas.windData[3] = (byte)data[idx * 7 + 3];
				this.gameCanvas.hazardTimer[1] = (byte)data[idx * 7 + 5];
				if (data[idx * 7 + 1] != 0) {
					this.gameCanvas.accuracy[1] = (byte)data[idx * 7 + 6];
					// Positions are stored scaled down, and x*512/5 restores them; for example,
					// 100 gives 10240.
					this.gameCanvas.ballX[1] = (data[idx * 7 + 1] << 9) / 5;
					this.gameCanvas.ballY[1] = (data[idx * 7 + 2] << 9) / 5;
					this.gameCanvas.autoAim();
				}
			}
			else {
				switch (idx) {
					case 16: {
						// Setup starts on hole 9, and each hole won moves to the next; mask 3584
						// covers bits 9, 10 and 11.
						this.currentHoleIndex[1] = (byte)(apply ? 9 : (this.currentHoleIndex[1] + 1));
						this.gameCanvas.loadHole(true);
						this.gameCanvas.windData[2] = 5;
						this.gameCanvas.windData[3] = (byte)(this.currentHoleIndex[1] * 70 % 90);
						this.gameCanvas.hazardTimer[1] = 0;
						if (!apply) {
							this.setScreen(20);
							this.gameCanvas.renderViews();
						}
						mask = 3584;
						break;
					}
					case 9: {
						this.currentHoleIndex[1] = 5;
						this.gameCanvas.loadHole(true);
						this.gameCanvas.windData[2] = 18;
						this.gameCanvas.windData[3] = 2;
						this.gameCanvas.hazardTimer[1] = 0;
						this.gameCanvas.accuracy[1] = 80;
						if (apply) {
							this.gameCanvas.ballX[1] = 46694;
							this.gameCanvas.ballY[1] = 5017;
						}
						else if (this.strokes[18 + this.currentHoleIndex[1]] == 1) {
							this.gameCanvas.ballX[1] = 43417;
							this.gameCanvas.ballY[1] = 5017;
						}
						else {
							this.gameCanvas.ballX[1] = 45568;
							this.gameCanvas.ballY[1] = 7270;
						}
						this.gameCanvas.autoAim();
						// Hole mask for challenge 9: hole 6 (bit 5).
						mask = 32;
						break;
					}
					case 17: {
						if (apply) {
							this.currentHoleIndex[1] = 2;
						}
						else if (this.currentHoleIndex[1] == 2) {
							this.currentHoleIndex[1] = 7;
						}
						else if (this.currentHoleIndex[1] == 7) {
							this.currentHoleIndex[1] = 13;
						}
						else if (this.currentHoleIndex[1] == 13) {
							this.currentHoleIndex[1] = 16;
						}
						this.gameCanvas.loadHole(true);
						this.gameCanvas.windData[2] = (byte)((this.currentHoleIndex[1] < 9) ? 8 : 11);
						this.gameCanvas.windData[3] = (byte)(this.currentHoleIndex[1] * 57 % 90);
						this.gameCanvas.hazardTimer[1] = (byte)((this.currentHoleIndex[1] < 9) ? 0 : 1);
						if (!apply) {
							this.setScreen(20);
							this.gameCanvas.renderViews();
						}
						// Bits 2, 7, 13 and 16, the holes visited in order above.
						mask = 73860;
						break;
					}
				}
			}
			// Only the first setup sets the hole selection and clears strokes.
			if (apply) {
				for (int i = 0; i < 18; ++i) {
					this.holeSelected[18 + i] = (((mask & 1 << i) == 0) ? ((byte)0) : 1);
					this.strokes[18 + i] = 0;
				}
			}
			// Challenges 6 and 2 start with strokes preset to 1 and 2 on their hole.
			if (idx == 6) {
				this.strokes[18 + this.currentHoleIndex[1]] = 1;
			}
			else if (idx == 2) {
				this.strokes[18 + this.currentHoleIndex[1]] = 2;
			}
		}
		return result;
	}
}
