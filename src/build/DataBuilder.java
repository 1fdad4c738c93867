/*
 * Builds the game's binary resources from text sources: a string table, a general data resource
 * and a course resource that also carries the encoded holes. main reads each source file with
 * lines, hands the lines to strings, to a Blob's items, or to holes, and writes the resulting byte
 * arrays with write. Blob is the shared state for one resource: every placement goes through put,
 * which checks range, the BLOB2 split and overlap, so two items can never claim the same byte.
 * holes lays the hole records after the hand-placed crs items and then writes its offset table and
 * pars.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build step: turns the readable sources in src/main/data into the jar's resources.
 * <ul>
 * <li>en.txt: "index text" lines; the strings 0..max written in order with writeUTF (missing
 * indices are empty).</li>
 * <li>gnrl.txt and crs.txt: "offset size kind values" lines placing each item at the combined
 * offset the game reads it from (kinds: bytes, shorts, ints, png W H RRGGBB).</li>
 * <li>holes.txt: the 18 holes (polygons given by their vertices or as ovals), encoded into
 * outline records and height maps, laid into the free room of /crs, with the hole table, pars
 * and difficulty bytes.</li>
 * </ul>
 * Run as: java src/build/DataBuilder.java src/main/data target/classes
 */
public class DataBuilder
{
	/**
	 * Offsets are combined: gnrl covers 0..8436 and crs 8437..21163, so an item's offset names one
	 * position across both resources.
	 */
	static final int GNRL_BASE = 0, GNRL_SIZE = 8437, CRS_BASE = 8437, CRS_SIZE = 12727;
	/**
	 * LEVEL_TABLE holds 18 holes times 4 ints (288 bytes), ending exactly at PAR_TABLE, where the
	 * 36 par and difficulty bytes follow.
	 */
	static final int BLOB2 = 16177, HOLE_END = 20115, LEVEL_TABLE = 20588, PAR_TABLE = 20876;
	/**
	 * A terrain's array index is the type byte written for a polygon, e.g. "bunker" becomes 2.
	 */
	static final String[] TERRAIN = {"ground", "fairway", "bunker", "water", "rocks", "trees", "hole", "tee", "green", "bushes", "rough"};

	public static void main(String[] args) throws IOException
	{
		File src = new File(args[0]);
		File out = new File(args[1]);
		out.mkdirs();
		write(new File(out, "en"), strings(lines(new File(src, "en.txt"))));
		Blob gnrl = new Blob(GNRL_BASE, GNRL_SIZE);
		gnrl.items(lines(new File(src, "gnrl.txt")));
		write(new File(out, "gnrl"), gnrl.data);
		Blob crs = new Blob(CRS_BASE, CRS_SIZE);
		crs.items(lines(new File(src, "crs.txt")));
		// crs.txt items are placed before the holes, so a hole record landing on one of them fails
		// in put rather than overwriting it.
		holes(crs, lines(new File(src, "holes.txt")));
		write(new File(out, "crs"), crs.data);
	}

	static List<String> lines(File f) throws IOException
	{
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}

	static void write(File f, byte[] data) throws IOException
	{
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(data);
		}
	}

	/**
	 * Indices may come in any order and gaps stay empty; "0 Hi" and "2 Yo" give 00 02 'H' 'i', 00
	 * 00, 00 02 'Y' 'o'. A line without a space gives an empty string.
	 */
	static byte[] strings(List<String> lines) throws IOException
	{
		List<String> table = new ArrayList<>();
		for (String line : lines) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			int sp = line.indexOf(' ');
			int index = Integer.parseInt(sp < 0 ? line : line.substring(0, sp));
			while (table.size() <= index) {
				table.add("");
			}
			// Only a slot already holding non-empty text counts as given twice.
			if (!table.get(index).isEmpty()) {
				throw new IOException("string " + index + " given twice");
			}
			String text = sp < 0 ? "" : line.substring(sp + 1);
			for (char c : text.toCharArray()) {
				if (c > 255) {
					throw new IOException("string " + index + " is not Latin-1");
				}
			}
			table.set(index, text);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		int total = 0;
		for (String s : table) {
			dos.writeUTF(s);
			total += s.length();
		}
		// The limit counts characters, not the bytes writeUTF produces.
		if (total > 10915) {
			throw new IOException("strings take " + total + " of 10915 bytes");
		}
		return bytes.toByteArray();
	}

	/** One resource: a byte array at a combined base offset, with the ranges already filled. */
	static class Blob
	{
		final int base;
		final byte[] data;
		final boolean[] used;

		Blob(int base, int size)
		{
			this.base = base;
			this.data = new byte[size];
			this.used = new boolean[size];
		}

		void put(int offset, byte[] bytes) throws IOException
		{
			int at = offset - base;
			// at is the index into data; for crs, offset 8440 gives at 3.
			if (at < 0 || at + bytes.length > data.length) {
				throw new IOException("item at " + offset + " lies outside the resource");
			}
			// An item lies wholly below BLOB2 or wholly at or above it; offset 16170 with 10 bytes
			// ends at 16179 and is refused.
			if ((offset < BLOB2) != (offset + bytes.length - 1 < BLOB2)) {
				throw new IOException("item at " + offset + " crosses blob boundary " + BLOB2);
			}
			for (int i = 0; i < bytes.length; ++i) {
				if (used[at + i]) {
					throw new IOException("item at " + offset + " overlaps another at " + (offset + i));
				}
				used[at + i] = true;
				data[at + i] = bytes[i];
			}
		}

		void items(List<String> lines) throws IOException
		{
			for (String line : lines) {
				String[] w = line.trim().split("\\s+");
				if (w[0].isEmpty() || w[0].startsWith("#")) {
					continue;
				}
				int offset = Integer.parseInt(w[0]);
				int size = Integer.parseInt(w[1]);
				byte[] bytes;
				if (w[2].equals("png")) {
					bytes = png(Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5], 16), size);
				}
				else {
					// Values are written big-endian in the kind's width, and only the low width
					// bytes are kept; "shorts 1 x1F" gives 00 01 00 1F.
					int width = w[2].equals("bytes") ? 1 : w[2].equals("shorts") ? 2 : w[2].equals("ints") ? 4 : 0;
					if (width == 0) {
						throw new IOException("unknown kind " + w[2] + " at " + offset);
					}
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					// A word starting with # ends the values, so a trailing comment may follow
					// them.
					for (int i = 3; i < w.length && !w[i].startsWith("#"); ++i) {
						long v = w[i].startsWith("x") ? Long.parseLong(w[i].substring(1), 16) : Long.parseLong(w[i]);
						for (int k = width - 1; k >= 0; --k) {
							b.write((int) (v >> (k << 3)));
						}
					}
					bytes = b.toByteArray();
				}
				// The declared size guards against a missing or extra value shifting later data.
				if (bytes.length != size) {
					throw new IOException("item at " + offset + " has " + bytes.length + " bytes, not " + size);
				}
				put(offset, bytes);
			}
		}
	}

	/** A blank single-colour PNG of w x h, padded with a comment chunk to exactly size bytes. */
	static byte[] png(int w, int h, int rgb, int size) throws IOException
	{
		// Each row is one filter byte, left 0 (no filter), then w RGB triples.
		byte[] raw = new byte[(w * 3 + 1) * h];
		for (int y = 0; y < h; ++y) {
			for (int x = 0; x < w; ++x) {
				int at = y * (w * 3 + 1) + 1 + x * 3;
				raw[at] = (byte) (rgb >> 16);
				raw[at + 1] = (byte) (rgb >> 8);
				raw[at + 2] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater(9);
		deflater.setInput(raw);
		deflater.finish();
		// deflate is called once, so the buffer is made larger than the raw data to hold the whole
		// stream.
		byte[] buf = new byte[raw.length + 64];
		int len = deflater.deflate(buf);
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(w);
		d.writeInt(h);
		// Bit depth 8, colour type 2 (truecolour), then default compression, filter and interlace.
		d.write(new byte[] {8, 2, 0, 0, 0});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", java.util.Arrays.copyOf(buf, len));
		// The tEXt chunk and IEND each add 12 bytes of length, type and CRC, so the padded image
		// comes to exactly size bytes.
		int pad = size - out.size() - 12 - 12;
		// Two bytes are the least the tEXt body needs: the keyword "c" and its zero separator.
		if (pad < 2) {
			throw new IOException("a " + w + "x" + h + " image does not fit " + size + " bytes");
		}
		byte[] text = new byte[pad];
		java.util.Arrays.fill(text, (byte) ' ');
		text[0] = 'c';
		text[1] = 0;
		chunk(out, "tEXt", text);
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException
	{
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(body.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		d.write(t);
		d.write(body);
		// The PNG CRC covers the chunk type and body but not the length.
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		d.writeInt((int) crc.getValue());
	}

	/**
	 * Encodes each hole: the outline record (little-endian bounds, polygons as count, type, first
	 * vertex, then nibble steps or 136 and an absolute vertex, pins, and the polygon count) and the
	 * height map (width, height, a nibble a cell, low nibble first).
	 */
	static void holes(Blob crs, List<String> lines) throws IOException
	{
		// Per hole: outline offset, outline length, height map offset, height map length.
		int[] table = new int[18 * 4];
		byte[] pars = new byte[36];
		int hole = -1;
		ByteArrayOutputStream polys = null;
		ByteArrayOutputStream pins = null;
		int polyCount = 0;
		int[] bounds = null;
		// Hole records start at the beginning of crs and move forward; ranges taken by crs.txt
		// items make put fail.
		int free = 8437;
		for (int li = 0; li < lines.size(); ++li) {
			String[] w = lines.get(li).trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#")) {
				continue;
			}
			switch (w[0]) {
				case "hole":
					hole = Integer.parseInt(w[1]) - 1;
					pars[hole] = Byte.parseByte(w[3]);
					// The hole line's third and fifth words fill the first and second halves of
					// pars.
					pars[hole + 18] = Byte.parseByte(w[5]);
					polys = new ByteArrayOutputStream();
					pins = new ByteArrayOutputStream();
					polyCount = 0;
					break;
				case "bounds":
					bounds = new int[] {Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])};
					break;
				case "oval":
					// The oval is rewritten as a poly line and falls through to the polygon
					// encoding.
					w = oval(w);
				case "poly":
				case "point": {
					int type = java.util.Arrays.asList(TERRAIN).indexOf(w[1]);
					if (type < 0) {
						throw new IOException("unknown terrain " + w[1]);
					}
					// A point stores a count of 0 and only its first vertex.
					int n = w[0].equals("point") ? 0 : w.length - 2;
					polys.write(n);
					polys.write(type);
					int[] last = xy(w[2]);
					u16(polys, last[0]);
					u16(polys, last[1]);
					for (int i = 3; i < w.length; ++i) {
						int[] p = xy(w[i]);
						int dx = p[0] - last[0], dy = p[1] - last[1];
						// 136 is the nibble code of a zero step, which this test excludes, so it
						// can mark an absolute vertex without ambiguity. From 10,10 to 13,8 gives
						// (11 << 4) | 6 = 182.
						if (dx >= -8 && dx <= 7 && dy >= -8 && dy <= 7 && (dx != 0 || dy != 0)) {
							polys.write((dx + 8) << 4 | (dy + 8));
						}
						else {
							polys.write(136);
							u16(polys, p[0]);
							u16(polys, p[1]);
						}
						last = p;
					}
					++polyCount;
					break;
				}
				case "pin": {
					int[] p = xy(w[1]);
					u16(pins, p[0]);
					u16(pins, p[1]);
					break;
				}
				case "heights": {
					int mw = Integer.parseInt(w[1]), mh = Integer.parseInt(w[2]);
					// Each height cell covers 8 units, so bounds must be given before heights and
					// a map 10 cells wide covers widths up to 80.
					if (mw * 8 < bounds[2] || mh * 8 < bounds[3]) {
						throw new IOException("hole " + (hole + 1) + ": height map does not cover the bounds");
					}
					// Two cells share a byte, so an odd cell count rounds up; the two leading
					// bytes hold the width and height.
					byte[] map = new byte[2 + (mw * mh + 1) / 2];
					map[0] = (byte) mw;
					map[1] = (byte) mh;
					for (int row = 0; row < mh; ++row) {
						// The next mh lines are consumed here as rows, so the outer loop resumes
						// after them.
						String cells = lines.get(++li).trim();
						if (cells.length() != mw) {
							throw new IOException("hole " + (hole + 1) + ": height row " + row + " is not " + mw + " cells");
						}
						for (int col = 0; col < mw; ++col) {
							int index = row * mw + col;
							int v = Character.digit(cells.charAt(col), 16);
							// Even cells take the low nibble: the row "3A" packs to 0xA3.
							map[2 + (index >> 1)] |= (index & 1) == 0 ? v : v << 4;
						}
					}
					// The heights line finishes a hole: its record joins the bounds with the
					// polygons and pins gathered since the hole line.
					ByteArrayOutputStream rec = new ByteArrayOutputStream();
					for (int b : bounds) {
						u16(rec, b);
					}
					rec.write(polys.toByteArray());
					rec.write(pins.toByteArray());
					rec.write(polyCount);
					byte[] outline = rec.toByteArray();
					free = place(crs, free, outline, table, hole * 4);
					free = place(crs, free, map, table, hole * 4 + 2);
					break;
				}
				default:
					throw new IOException("holes.txt: unknown line " + lines.get(li));
			}
		}
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(t);
		// Unlike the record contents, table entries are big-endian ints.
		for (int v : table) {
			d.writeInt(v);
		}
		crs.put(LEVEL_TABLE, t.toByteArray());
		crs.put(PAR_TABLE, pars);
	}

	/** "oval TYPE cx,cy rx,ry [n]" as the polygon of its n vertices (10 by default). */
	static String[] oval(String[] w)
	{
		int[] c = xy(w[2]), r = xy(w[3]);
		int n = w.length > 4 ? Integer.parseInt(w[4]) : 10;
		String[] poly = new String[2 + n];
		poly[0] = "poly";
		poly[1] = w[1];
		for (int k = 0; k < n; ++k) {
			// Vertices are spaced evenly from angle 0; centre 50,20 with radii 10,5 puts the first
			// at "60,20".
			double a = 2 * Math.PI * k / n;
			poly[2 + k] = Math.round(c[0] + r[0] * Math.cos(a)) + "," + Math.round(c[1] + r[1] * Math.sin(a));
		}
		return poly;
	}

	/**
	 * Placing a record that would straddle BLOB2 moves it to start at BLOB2; free 16100 with 120
	 * bytes starts at 16177 and returns 16297.
	 */
	static int place(Blob crs, int free, byte[] bytes, int[] table, int at) throws IOException
	{
		if (free < BLOB2 && free + bytes.length > BLOB2) {
			free = BLOB2;
		}
		if (free + bytes.length > HOLE_END) {
			throw new IOException("the holes do not fit /crs");
		}
		crs.put(free, bytes);
		// The table records the combined offset, not the index within crs.
		table[at] = free;
		table[at + 1] = bytes.length;
		return free + bytes.length;
	}

	static int[] xy(String s)
	{
		int comma = s.indexOf(',');
		return new int[] {Integer.parseInt(s.substring(0, comma)), Integer.parseInt(s.substring(comma + 1))};
	}

	static void u16(ByteArrayOutputStream out, int v)
	{
		// Low byte first; write keeps only the low 8 bits of each argument.
		out.write(v);
		out.write(v >> 8);
	}
}
