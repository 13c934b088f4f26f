/*
 * ResGen: the build-time generator of the game's resource file, 0.res, and of beam.bin beside it.
 * Every picture is a blank placeholder of one flat colour, every sound is silence, and the texts
 * and tables hold short working values. Each piece goes where its id says: byte offset
 * (id & 0xFFFF) << 1, at most id >>> 16 bytes. The layout is described in resources.md.
 *
 * Run: java tools/ResGen.java <outdir>
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.Deflater;

public class ResGen
{
	static final int RES_SIZE = 90858;
	static final int HOLE_START = 50338, HOLE_END = 55522;	// side sprites, named by no literal id
	static final int SIDE_LENGTH = 1728;			// three side pieces fill the hole

	static byte[] res = new byte[RES_SIZE];
	static boolean[] used = new boolean[RES_SIZE];

	public static void main(String[] args) throws IOException
	{
		if (args.length != 1) throw new IllegalArgumentException("usage: java tools/ResGen.java <outdir>");

		// Texts
		put(8978432, strings("", "", "", "", "", "Up", "Down", "Left", "Right", "On", "Off", "Max",
			"Loading...", "Press a key", "Your name"));	// texts
		put(15825992, strings(
			"New game", "Sound", "Controls", "How to play", "Hiscores", "Exit",
			"Latch", "Accelerate", "Brake", "Left", "Right", "Pause", "Back",
			"Music", "Effects", "Vibration", "Back",
			"Continue", "New game", "Sound", "Controls", "How to play", "Hiscores", "Exit"));	// menu labels
		put(42564914, strings(
			"Level 1. A getaway car is racing out of town on the coast road. Catch it before the clock runs out!",
			"Level 2. It heads for the hills as the sun goes down. Keep close and bump it off the road.",
			"Level 3. Night has fallen. Follow it through the dark in the light of your lamps.",
			"Level 4. It runs across the desert. Weave through the traffic and keep up the pressure.",
			"Level 5. The last stretch, through the snow. Wreck the getaway car and end the chase.",
			"Game over. The getaway car got away this time.",
			"Get ready!"));	// level briefings, transitions 0 and 2
		put(37256823, strings(
			"The getaway car is a wreck at last. The driver climbs out and gives up.",
			"The stolen goods are found in the boot, safe and sound.",
			"Back at the station the whole team comes out to cheer.",
			"The roads of the city are quiet again, for now.",
			"Well done, driver. The chase is over.",
			"Road Chase\nA small game\nmade with care\nThanks for playing"));	// story pages, credits
		put(26574739, strings(
			"A car full of stolen goods has just raced out of the city.",
			"You are the only patrol driver close enough to follow it.",
			"Catch up, bump it hard and wreck it before time runs out.",
			"Mind the traffic. Good luck!"));	// intro pages of transition 4
		put(27689054, strings("Time up!", "It is near!", "Go!", "Hurry up!", "It is badly hit!",
			"Caught!", "Resume", "Quit", "%0 speeds up", "%1 brakes", "%2 steer",
			"Bump the car ahead", "Avoid traffic", "Wreck it to catch it", "%3 pauses"));	// race messages

		// Menu pictures
		put(33423429, img(120, 60, 0x3070D0));		// loading picture
		put(49873220, img(160, 30, 0xE04020));		// menu title
		put(17760961, img(64, 24, 0xF0A020));		// picture under the menu
		put(4129609, img(6, 6, 0xFFFF00));		// small item mark
		put(10027881, img(16, 80, 0x8080C0));		// menu border, 2x1
		put(119145398, img(180, 55, 0x40A080));		// level briefing picture
		put(101451587, img(150, 55, 0xA04080));		// transition 0 picture
		put(18483785, img(64, 24, 0x4080FF));		// figure, 4x1
		put(5966550, img(64, 8, 0x20D020));		// bar fill
		put(3672836, img(64, 8, 0x404040));		// bar background
		put(96805476, img(120, 40, 0xD02030));		// logo
		put(11937095, img(120, 5, 0x30C0F0));		// loading step
		put(84880366, img(150, 55, 0x806040));		// transition 4 picture, level 1
		put(125841014, img(150, 55, 0x604080));		// transition 4 picture, level 2
		put(751252022, img(176, 220, 0x203060));	// splash screen
		put(5266658, img(16, 8, 0xC0C0C0));		// text panel top edge
		put(5332234, img(12, 8, 0xA0A0A0));		// end caps
		put(7822643, img(32, 16, 0x909090));		// bottom corners, 2x1
		put(3372246, img(24, 52, 0x705030));		// story tile
		put(57373969, img(120, 24, 0xFF8040));		// level icons, 5x1
		put(15169223, img(36, 24, 0x50A0A0));		// name tag

		// Horizon backdrops, one a level
		put(157108378, img(176, 40, 0x4060C0));		// level 0
		put(176508233, img(176, 40, 0x8050A0));		// level 1
		put(211232162, img(176, 40, 0x202050));		// level 2
		put(179589772, img(176, 40, 0xC08040));		// level 3
		put(167270374, img(176, 40, 0xB0B0C0));		// level 4

		// Race pictures
		put(63725675, img(288, 20, 0x2050F0));		// driven car, 9x1
		put(38825073, img(100, 14, 0xFFFFFF));		// timer digits, 10x1
		put(25718169, img(80, 10, 0x80FF80));		// speed digits, 10x1
		put(32599645, img(80, 10, 0xFF80FF));		// speed digits of level 2, 10x1
		put(18968790, img(40, 20, 0x606080));		// speed panel
		put(9138535, img(6, 24, 0xFF2020));		// distance markers, 1x4
		put(18313645, img(16, 16, 0xFFC000));		// message icon
		put(10515001, img(16, 4, 0xFF0000));		// mark over the chased car
		put(33387145, img(16, 64, 0xFFE060));		// skid sparks, 2x8
		put(43742088, img(24, 64, 0xFFFFA0));		// hit flash, 1x4

		// Sprites whose piece carries its own grid
		put(123341657, grid(8, 3, 256, 60, 0xD02020));	// vehicle, level 0
		put(132583174, grid(8, 3, 256, 60, 0x20A0D0));	// vehicle, level 1
		put(136188666, grid(8, 3, 256, 60, 0xE0E0E0));	// vehicle, level 2
		put(136713993, grid(8, 3, 256, 60, 0xE08020));	// vehicle, level 3
		put(96869148, grid(8, 3, 256, 60, 0x8020C0));	// vehicle, level 4
		put(124526079, grid(8, 3, 256, 60, 0x50C050));	// traffic car, levels 0..3
		put(20128202, grid(8, 3, 256, 60, 0xC0C050));	// traffic car, level 4
		put(100162927, grid(16, 4, 256, 32, 0xB0B0B0));	// smoke

		// Side sprites: setFrame(0) left, setFrame(1) right
		int tree = side(HOLE_START, 0x208030);
		int post = side(HOLE_START + SIDE_LENGTH, 0x909090);
		int sign = side(HOLE_START + 2 * SIDE_LENGTH, 0xF0D020);
		System.out.println("side sprite ids: tree " + tree + ", post " + post + ", sign " + sign);

		// Palette chunks
		byte[] carPalette = new byte[14 * 3];
		for (int i = 0; i < 14; i++) rgb(carPalette, i, i == 0 ? 0x2040E0 : 0x111111 * (i + 1));
		put(2761141, carPalette);				// traffic car palette, level 2
		byte[] dialPalette = new byte[256 * 3];
		for (int i = 0; i < 256; i++) rgb(dialPalette, i, i == 0 ? 0x40E0FF : i * 0x010101);
		put(50360150, dialPalette);				// speedometer palette off level 2

		// Tables
		put(3047740, ints(-1, -2, -3, -4, 35, 0, 1, 0, 0, 1, 1));	// default prefs
		put(1474865, ints(30, 34, 38, 42, 46));			// lap lengths
		put(1474899, ints(tree, tree, post, tree, -1));		// side slot 1 per level
		put(1474910, ints(post, -1, sign, post, tree));		// side slot 2 per level
		put(1474921, ints(sign, sign, -1, -1, sign));		// side slot 3 per level
		int[] levelColours = {
			// sky     ground    verge     road      odd road  markings  spare     spare
			0x60A0FF, 0x38A038, 0xD0C080, 0x606060, 0x6A6A6A, 0xFFFFFF, 0xD02020, 0x000000,	// level 0
			0x70B0F0, 0x408828, 0xE0E0E0, 0x585858, 0x626262, 0xFFFFFF, 0xF0F000, 0x000000,	// level 1
			0x101040, 0x103818, 0x585858, 0x303030, 0x383838, 0xE0E000, 0xFFFFC0, 0x000000,	// level 2
			0x90C8FF, 0xD8B060, 0xA05030, 0x707070, 0x7A7A7A, 0xFFFFFF, 0x806020, 0x000000,	// level 3
			0xA0A8C0, 0xF0F0F8, 0x7070A0, 0x505058, 0x5A5A62, 0xFFD000, 0xC0E0FF, 0x000000	// level 4
		};
		put(10648567, ints(levelColours));			// colours per level
		int[] dusk = {0xD06040, 0x204018, 0x807060, 0x383838, 0x404040, 0xF0E080, 0xF0F000, 0x000000};
		int[] dayToDusk = new int[56];
		for (int g = 0; g < 7; g++)
			for (int p = 0; p < 8; p++) dayToDusk[g * 8 + p] = mix(levelColours[8 + p], dusk[p], g, 6);
		put(14843073, ints(dayToDusk));				// level 1, day to dusk
		int[] bandWidths = new int[16];
		for (int s = 0; s < 16; s++) bandWidths[s] = 40 - s * 28 / 15;
		put(4357078, ints(bandWidths));				// light band widths, level 2
		byte[] curve = new byte[65];
		for (int k = 0; k <= 32; k++) {
			curve[32 + k] = (byte)(k / 4);
			curve[32 - k] = (byte)-(k / 4);
		}
		put(4289776, curve);					// curve table
		byte[] frames = new byte[114];
		for (int i = 0; i < 57; i++) {
			frames[2 * i] = (byte)(i % 4);
			frames[2 * i + 1] = (byte)(1 + (i * 5) % 6);
		}
		put(7473952, frames);					// figure frame list

		// Tracks: lanes 3, 3, 2, 4, 3
		putExact(25982779, track(0, 44, 3, 101));		// level 0
		putExact(28342273, track(1, 48, 3, 202));		// level 1
		putExact(36600025, track(2, 62, 2, 303));		// level 2
		putExact(33061360, track(3, 56, 4, 404));		// level 3
		putExact(30702316, track(4, 52, 3, 505));		// level 4

		// Sounds
		put(610566516, midi());					// race music
		put(414487914, midi());					// chase music
		put(59282342, wav(400));				// menu click
		put(236495300, wav(400));				// bump
		put(56535248, wav(400));				// caught
		put(192064127, wav(400));				// skid
		put(41594936, wav(400));				// time up

		// beam.bin: 5 rows (steerFrame >> 1) of 16 offsets of the light band
		byte[] beam = new byte[2 + 5 * 16];
		beam[0] = 5;
		beam[1] = 16;
		for (int r = 0; r < 5; r++)
			for (int s = 0; s < 16; s++) beam[2 + r * 16 + s] = (byte)(bandWidths[s] / 2 + (r - 2) * (s + 4) / 4);

		File dir = new File(args[0]);
		dir.mkdirs();
		write(new File(dir, "0.res"), res);
		write(new File(dir, "beam.bin"), beam);
		System.out.println("wrote " + new File(dir, "0.res") + " (" + res.length + " bytes) and beam.bin");
	}

	/** Places data at the piece the id names, checking it fits and overlaps no other piece. */
	static void put(int id, byte[] data)
	{
		int at = (id & 0xFFFF) << 1, length = id >>> 16;
		if (data.length > length) throw new IllegalStateException(id + ": " + data.length + " bytes, room for " + length);
		if (at + length > RES_SIZE) throw new IllegalStateException(id + ": runs past the end of the file");
		for (int i = at; i < at + length; i++) {
			if (used[i]) throw new IllegalStateException(id + ": overlaps another piece at byte " + i);
			used[i] = true;
		}
		System.arraycopy(data, 0, res, at, data.length);
	}

	/** As put, for pieces whose length fixes their count (int arrays, tracks). */
	static void putExact(int id, byte[] data)
	{
		if (data.length != id >>> 16) throw new IllegalStateException(id + ": " + data.length + " bytes, needs " + (id >>> 16));
		put(id, data);
	}

	/** A side sprite piece at byte at inside the hole; returns its id. */
	static int side(int at, int rgb)
	{
		if (at < HOLE_START || at + SIDE_LENGTH > HOLE_END || (at & 1) != 0) throw new IllegalStateException("side piece outside the hole: " + at);
		int id = (SIDE_LENGTH << 16) | (at >> 1);
		put(id, grid(8, 2, 96, 56, rgb));
		return id;
	}

	/** A readImage picture: 11-byte header, zlib rows of palette index 0, a one-colour palette. */
	static byte[] img(int w, int h, int rgb)
	{
		byte[] rows = new byte[h * (w + 1)];		// filter byte 0 and index 0 everywhere
		Deflater deflater = new Deflater();
		deflater.setInput(rows);
		deflater.finish();
		byte[] buf = new byte[rows.length + 64];
		int size = deflater.deflate(buf);
		if (!deflater.finished()) throw new IllegalStateException("deflate buffer too small");
		deflater.end();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(11);		// header size
			out.writeShort(size);		// data size
			out.writeByte(1);		// palette count
			out.writeShort(w);
			out.writeShort(h);
			out.writeByte(8);		// bit depth
			out.writeByte(255);		// no transparency
			out.write(buf, 0, size);
			out.writeByte(rgb >> 16);
			out.writeByte(rgb >> 8);
			out.writeByte(rgb);
		} catch (IOException e) { throw new IllegalStateException(e); }
		return bytes.toByteArray();
	}

	/** A picture that carries its own grid: columns, rows, then the picture. */
	static byte[] grid(int cols, int rows, int w, int h, int rgb)
	{
		byte[] picture = img(w, h, rgb);
		byte[] data = new byte[2 + picture.length];
		data[0] = (byte)cols;
		data[1] = (byte)rows;
		System.arraycopy(picture, 0, data, 2, picture.length);
		return data;
	}

	/** readStringArray form: the count, then each string in modified UTF-8. */
	static byte[] strings(String... values)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(values.length);
			for (String s : values) out.writeUTF(s);
		} catch (IOException e) { throw new IllegalStateException(e); }
		return bytes.toByteArray();
	}

	/** readIntArray form: an unused byte, 0x20 for 32-bit values, then the values big-endian. */
	static byte[] ints(int... values)
	{
		byte[] data = new byte[2 + 4 * values.length];
		data[1] = 0x20;
		for (int i = 0; i < values.length; i++)
			for (int b = 0; b < 4; b++) data[2 + 4 * i + b] = (byte)(values[i] >> (24 - 8 * b));
		return data;
	}

	/**
	 * A track of 9-byte records: straights, bends (+c, L), (0, M), (-c, L) turning either way,
	 * and hills (+s, L), (0, M), (-s, L), so curve and slope both sum to zero over the track.
	 */
	static byte[] track(int level, int records, int lanes, long seed)
	{
		Random rnd = new Random(seed);
		byte[] data = new byte[records * 9];
		int n = 0, bends = 0;
		while (n < records) {
			int kind = records - n >= 3 ? rnd.nextInt(20) : 0;
			int style = rnd.nextInt(3) * 2;		// 0 lane stripes, 2 borders, 4 centre stripe
			if (kind < 10) {
				n = record(data, n, level, style, 2 + rnd.nextInt(11), lanes, 0, 0, rnd);
			} else if (kind < 17) {
				int c = (300 + 50 * rnd.nextInt(11)) * (bends++ % 2 == 0 ? 1 : -1);
				int l = Math.min(3 + rnd.nextInt(8), 8000 / Math.abs(c));
				n = record(data, n, level, style, l, lanes, 0, c, rnd);
				n = record(data, n, level, style, 2 + rnd.nextInt(5), lanes, 0, 0, rnd);
				n = record(data, n, level, style, l, lanes, 0, -c, rnd);
			} else {
				int s = (1 + rnd.nextInt(2)) * (rnd.nextBoolean() ? 1 : -1);
				int l = 2 + rnd.nextInt(7);
				n = record(data, n, level, style, l, lanes, s, 0, rnd);
				n = record(data, n, level, style, 2 + rnd.nextInt(5), lanes, 0, 0, rnd);
				n = record(data, n, level, style, l, lanes, -s, 0, rnd);
			}
		}

		int curveSum = 0, slopeSum = 0;
		for (int i = 0; i < data.length; i += 9) {
			int length = data[i + 2];
			slopeSum += data[i + 4] * length;
			curveSum += ((data[i + 5] & 0xFF) | (data[i + 6] << 8)) * length;
		}
		if (curveSum != 0 || slopeSum != 0 || bends < 2) throw new IllegalStateException("track " + level + " does not close");
		return data;
	}

	/** Writes record n of a track, with random side sprite slots; returns n + 1. */
	static int record(byte[] data, int n, int level, int style, int length, int lanes, int slope, int curve, Random rnd)
	{
		int at = n * 9;
		data[at + 1] = (byte)((level << 4) | style);
		data[at + 2] = (byte)length;
		data[at + 3] = (byte)lanes;
		data[at + 4] = (byte)slope;
		data[at + 5] = (byte)curve;
		data[at + 6] = (byte)(curve >> 8);
		data[at + 7] = (byte)rnd.nextInt(4);
		data[at + 8] = (byte)rnd.nextInt(4);
		return n + 1;
	}

	/** Sound piece: 0, 0x64, then a format-0 MIDI file whose one track only ends. */
	static byte[] midi()
	{
		return new byte[] {
			0, 0x64,
			'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,	// format 0, 1 track, 96 ticks
			'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte)0xFF, 0x2F, 0	// end of track
		};
	}

	/** Sound piece: 0, 0, then a WAV of silence: PCM, mono, 8 kHz, 8-bit. */
	static byte[] wav(int samples)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(0);
		bytes.write(0);
		bytes.writeBytes(new byte[] {'R', 'I', 'F', 'F'});
		le(bytes, 36 + samples, 4);
		bytes.writeBytes(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
		le(bytes, 16, 4);		// fmt chunk size
		le(bytes, 1, 2);		// PCM
		le(bytes, 1, 2);		// mono
		le(bytes, 8000, 4);		// sample rate
		le(bytes, 8000, 4);		// byte rate
		le(bytes, 1, 2);		// block align
		le(bytes, 8, 2);		// bits per sample
		bytes.writeBytes(new byte[] {'d', 'a', 't', 'a'});
		le(bytes, samples, 4);
		for (int i = 0; i < samples; i++) bytes.write(0x80);
		return bytes.toByteArray();
	}

	static void le(ByteArrayOutputStream out, int value, int count)
	{
		for (int i = 0; i < count; i++) out.write(value >> (8 * i));
	}

	static void rgb(byte[] palette, int index, int rgb)
	{
		palette[3 * index] = (byte)(rgb >> 16);
		palette[3 * index + 1] = (byte)(rgb >> 8);
		palette[3 * index + 2] = (byte)rgb;
	}

	/** Colour t/n of the way from a to b, channel by channel. */
	static int mix(int a, int b, int t, int n)
	{
		int result = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			int ca = (a >> shift) & 0xFF, cb = (b >> shift) & 0xFF;
			result |= (ca + (cb - ca) * t / n) << shift;
		}
		return result;
	}

	static void write(File file, byte[] data) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}
}
