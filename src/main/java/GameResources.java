import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Loads and manages the game's resources: the text table, the bundled binary
 * entries, images and sprite frames, sounds and the save record. Also runs the
 * message box, the HUD item slots, the pause panel and the menus.
 */
public final class GameResources {

	/** Loads the text table, font, save data, images and sounds. */
	public static final void loadAll() {
		applyVersionText();
		GameMain.fadeTarget++;
		// The entry table has to be loaded before anything that calls readResource: font, digits,
		// frames and images.
		loadEntryTable("/res-head.bin");
		GameMain.fadeTarget++;
		loadFont();
		GameMain.fadeTarget++;
		MapCamera.init();
		// resetState must run before loadSave. It allocates bestScores, which loadSave fills, and it
		// supplies the defaults when no record exists yet.
		resetState();
		GameMain.fadeTarget++;
		loadSave();
		GameMain.fadeTarget++;
		// Saving straight after loading creates the record on first start, so later saves
		// overwrite record 1 instead of adding new records.
		saveGame();
		GameMain.fadeTarget++;
		loadDigits();
		GameMain.fadeTarget++;
		initImages();
		GameMain.fadeTarget++;
		loadSounds();
		// Wrapping uses smallFont, so it has to come after loadFont. Texts 0-47 are wrapped once
		// here to 86 px, and texts 132, 122 and 14 to the widths they are drawn at.
		for (int i = 0; i < 48; i++)
			texts[i] = wrapText(texts[i], smallFont, 86);
		texts[132] = wrapText(texts[132], smallFont, 104);
		texts[122] = wrapText(texts[122], smallFont, 104);
		texts[14] = wrapText(texts[14], smallFont, 65);
	}

	/** Releases images, the entry table, players and the digit strip. */
	public static final void unloadAll() {
		freeImages();
		clearEntryTable();
		freePlayers();
		freeDigits();
	}

	// === Loaded game text table (filled by loadTextTable) ================

	public static String[] texts;

	/** Loads the text table and patches the version line and two texts. */
	public static final void applyVersionText() {
		loadTextTable("tx");
		StringBuffer s0 = new StringBuffer();
		// Text 90 gets the MIDlet-Version application property and three '|' line breaks appended.
		texts[90] = s0.append(texts[90]).append("v").append(InputKeys.midlet.getAppProperty("MIDlet-Version"))
				.append("|||").toString();
		StringBuffer s1 = new StringBuffer(texts[9]);
		// Every '5' in text 9 becomes '8'. The loop tests the unchanged string, which has the same
		// length, so the indices stay aligned.
		for (int i = 0; i < s1.length(); i++)
			if (texts[9].charAt(i) == '5')
				s1.setCharAt(i, '8');
		texts[9] = s1.toString();
		StringBuffer s2 = new StringBuffer(texts[20]);
		for (int i = 0; i < s2.length(); i++)
			if (texts[20].charAt(i) == '5') {
				s2.setCharAt(i, '0');
				s2.insert(i, '1');
				break;
			}
		texts[20] = s2.toString();
	}

	/** Reads 138 CR/LF-terminated lines of the named resource into texts. */
	private static boolean loadTextTable(String resName) {
		// There are 139 slots but only 138 lines are read, so texts[138] stays null. A missing
		// resource leaves every entry null.
		texts = new String[139];
		InputStream is = null;
		try {
			is = resName.getClass().getResourceAsStream(new StringBuffer().append("/").append(resName).toString());
			if (is == null)
				return false;
			for (int i = 0; i < 138; i++)
				texts[i] = readLine(is);
			is.close();
			System.gc();
			return true;
		} catch (Exception e) {
			if (is != null)
				try {
					is.close();
				} catch (Exception ee) {
				}
			return false;
		}
	}

	/** Reads one line up to CR and skips the following byte. */
	public static final String readLine(InputStream resIs) throws Exception {
		// Each line must end in CR plus one more byte; that byte is skipped without being checked.
		String ret = "";
		int ch;
		do {
			ch = resIs.read();
			if (ch != 13)
				ret = new StringBuffer().append(ret).append((char) ch).toString();
		} while (ch != 13);
		resIs.skip(1L);
		return ret;
	}

	/** Breaks text into lines separated by '|' that fit maxWidth. */
	public static final String wrapText(String text, Font font, int maxWidth) {
		StringBuffer s = new StringBuffer(text);
		// The sentinel '|' lets the last line end like any other. One more '|' is appended at the
		// end, so "ab cd" with room for only "ab" per line becomes "ab|cd||".
		s.append('|');
		int lastBreak = 0;
		int pos = 0;
		for (int lineStart = 0; lineStart < s.length(); lineStart = lastBreak) {
			while (true) {
				// An existing '|' is kept as a break when the line up to it fits. At a space or at
				// the end, a line that is already too wide gets its last remembered space turned
				// into '|'; otherwise this space becomes the next break candidate.
				if (pos < s.length() && s.charAt(pos) != ' ') {
					if (s.charAt(pos) == '|' && font.measure(s.toString(), lineStart, pos - lineStart) < maxWidth) {
						lastBreak = pos;
						break;
					}
				} else {
					if (font.measure(s.toString(), lineStart, pos - lineStart) >= maxWidth || pos >= s.length()) {
						s.setCharAt(lastBreak, '|');
						break;
					}
					lastBreak = pos;
				}
				pos++;
			}
			lastBreak++;
			pos = lastBreak;
		}
		s.append('|');
		return s.toString();
	}

	/**
	 * Read a CR-terminated string out of a byte buffer starting at @p off.
	 * Stops at 0x0D.
	 */
	public static final String readCString(byte[] buf, int off) {
		// Each byte becomes one char, so only single-byte text comes through as written. The
		// buffer must hold a CR at or after off.
		StringBuffer sb = new StringBuffer("");
		while (buf[off] != 13) {
			sb.append((char) buf[off]);
			off++;
		}
		return sb.toString();
	}

	// === Resource archive I/O =============================================
	//
	// Binary resources are stored in chunk files /bin1, /bin2, ..., each up to
	// binSize bytes. An entry may continue into the following chunk files.
	//
	// res-head.bin starts with binSize and the entry count, followed by one
	// record per entry, each value CR-terminated ASCII:
	//   <name>
	//   <length>
	//   <chunk number>
	//   <offset within the chunk>

	private static int binSize;

	private static int entryCount;

	private static int[] entryLengths;

	private static int[] entryBins;

	private static int[] entryOffsets;

	private static String[] entryNames;

	/** Reads the entry table from the given header resource. */
	public static final void loadEntryTable(String entryPath) {
		try {
			InputStream is;
			// If the header is missing or unreadable, the table is left as it was; errors are
			// swallowed.
			if ((is = InputKeys.midlet.getClass().getResourceAsStream(entryPath)) != null) {
				binSize = readInt(is);
				entryCount = readInt(is);
				entryNames = new String[entryCount];
				entryLengths = new int[entryCount];
				entryBins = new int[entryCount];
				entryOffsets = new int[entryCount];
				for (int i = 0; i < entryCount; i++) {
					entryNames[i] = readLine(is);
					entryLengths[i] = readInt(is);
					entryBins[i] = readInt(is);
					entryOffsets[i] = readInt(is);
				}
				is.close();
			}
			System.gc();
		} catch (Exception e) {
		}
	}

	/** Drops the entry table. */
	public static final void clearEntryTable() {
		entryNames = null;
		entryLengths = null;
		entryBins = null;
		entryOffsets = null;
	}

	/** Reads a CR-terminated decimal number and skips the following byte. */
	private static int readInt(InputStream is) throws Exception {
		// Reads an unsigned ASCII decimal ended by CR and one more byte, so "250\r\n" gives 250.
		int ret = 0;
		int ch;
		do {
			ch = is.read();
			if (ch != 13)
				ret = ret * 10 + ch - '0';
		} while (ch != 13);
		is.read();
		return ret;
	}

	/**
	 * Resolve a logical entry name → table index. Linear scan, called on every
	 * resource request.
	 */
	private static int findEntry(String name) {
		for (int i = 0; i < entryCount; i++)
			if (entryNames[i] != null && name.equals(entryNames[i]))
				return i;
		return -1;
	}

	private static InputStream binIs;

	private static int binIsOffset;

	private static int currentEntry;

	private static int currentBin;

	/**
	 * Load a logical resource into a freshly-allocated buffer. If the resource
	 * does not fit in the rest of its chunk file, reading continues in the
	 * following chunk files.
	 */
	public static final byte[] readResource(String name) {
		byte b[] = null;
		try {
			int len = openEntry(name);
			b = new byte[len];
			int remaining = len;
			// Only the part of the entry left in its starting chunk is read first. Example:
			// binSize 1000, an entry at offset 900 with length 250 gives a first segment of 100
			// bytes; the other 150 come from the start of the next chunk file.
			int segLen = (len <= binSize - binIsOffset) ? len : binSize - binIsOffset;
			int pos = 0;
			for (;;) {
				// read may return fewer bytes than asked, so the loop keeps reading until segLen
				// reaches 0; pos, segLen and remaining must all move by the same count.
				int got = binIs.read(b, pos, segLen);
				pos += got;
				segLen -= got;
				remaining -= got;
				if (segLen <= 0) {
					closeBinStream();
					if (remaining > 0) {
						// Chunk files are numbered consecutively, so an entry that runs past
						// binSize continues at offset 0 of the next /bin file.
						currentBin++;
						binIs = InputKeys.midlet.getClass().getResourceAsStream("/bin" + currentBin);
						binIsOffset = 0;
						// next bin chunk = min(remaining, bin size)
						segLen = (remaining < binSize) ? remaining : binSize;
						continue;
					}
					return b;
				}
			}
		} catch (Exception e) {
		}
		return b;
	}

	/**
	 * Open a logical resource and seek past its offset within its chunk file.
	 * Sets binIs / binIsOffset to the resulting stream.
	 *
	 * @return The length of the named resource as recorded in the header.
	 */
	public static final int openEntry(String name) throws Exception {
		// An unknown name makes findEntry return -1, so the array access below throws;
		// readResource catches that and returns null.
		currentEntry = findEntry(name);
		binIs = InputKeys.midlet.getClass().getResourceAsStream("/bin" + entryBins[currentEntry]);
		currentBin = entryBins[currentEntry];
		if (binIs != null) {
			// The stream is advanced byte by byte to the entry offset. binIsOffset must match it,
			// because readResource takes binSize - binIsOffset as the room left in this chunk.
			for (int i = 0; i < entryOffsets[currentEntry]; i++)
				binIs.read();
			binIsOffset = entryOffsets[currentEntry];
		}
		return entryLengths[currentEntry];
	}

	/** Closes the current chunk stream. */
	public static final void closeBinStream() throws Exception {
		if (binIs != null) {
			binIs.close();
			binIs = null;
		}
		System.gc();
	}

	// === Persistent game settings / save state ===========================

	public static boolean unlocked;

	public static int musicOff;

	public static int hintLevel;

	public static int vibrateOff;

	public static byte levelReached;

	/** Per-level percentages shown in the level menu; part of the save. */
	public static byte[] bestScores;

	/** Sets the settings and progress to their defaults. */
	public static final void resetState() {
		unlocked = false;
		levelReached = 0;
		musicOff = 0;
		hintLevel = 0;
		vibrateOff = 1;
		GameMain.levelIndex = 0;
		bestScores = new byte[13];
	}

	/**
	 * Read the save record into the globals; return false on a record store
	 * error.
	 */
	public static final boolean loadSave() {
		byte buf[] = new byte[33];
		RecordStore rs;
		int nRecords;
		try {
			rs = RecordStore.openRecordStore("-DM-DieHard-", true);
			nRecords = rs.getNumRecords();
		} catch (Exception e) {
			return false;
		}
		int bufPos;
		if (nRecords != 0) {
			try {
				rs.getRecord(1, buf, 0);
			} catch (Exception e) {
				return false;
			}
			// Record layout, shared with saveGame and read in the same order: bytes 0-3 settings,
			// 4-5 flags (high byte first), 6 level, 7-9 shotDamage, savedStone and grenades, 10-11
			// ammo (high byte first), 12 lives, 13 fadeOut, 14-15 fileCount and keyCount, 16 ammoLow,
			// 17-29 bestScores.
			// Bytes 30-32 are written as 0 and never read.
			bufPos = 0;
			unlocked = buf[bufPos++] == 1;
			musicOff = buf[bufPos++];
			hintLevel = buf[bufPos++];
			vibrateOff = buf[bufPos++];
			GameMain.flags = (short) ((buf[bufPos++] & 0xff) << 8 | buf[bufPos++] & 0xff);
			// One stored byte sets both levelIndex and levelReached. levelReached is also the highest
			// level offered by the level menu (setMenu(10)).
			GameMain.levelIndex = levelReached = buf[bufPos++];
			GameMain.shotDamage = buf[bufPos++];
			GameMain.savedStone = buf[bufPos++];
			GameMain.grenades = buf[bufPos++];
			GameMain.ammo = (short) ((buf[bufPos++] & 0xff) << 8 | buf[bufPos++] & 0xff);
			GameMain.lives = buf[bufPos++];
			GameMain.fadeOut = buf[bufPos++] != 0;
			GameMain.fileCount = buf[bufPos++];
			GameMain.keyCount = buf[bufPos++];
			GameMain.ammoLow = buf[bufPos++] != 0;
			// bestScores must already exist, since resetState runs first in loadAll. Its length of
			// 13 fixes how many bytes are read here.
			for (int m = 0; m < bestScores.length; m++)
				bestScores[m] = buf[bufPos++];
		}
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/** Persist the current state to the save record. */
	public static final boolean saveGame() {
		byte buf[] = new byte[33];
		int pos = 0;
		buf[pos++] = unlocked ? (byte) 1 : (byte) 0;
		buf[pos++] = (byte) musicOff;
		buf[pos++] = (byte) hintLevel;
		buf[pos++] = (byte) vibrateOff;
		buf[pos++] = (byte) (GameMain.flags >> 8 & 0xff);
		buf[pos++] = (byte) (GameMain.flags & 0xff);
		buf[pos++] = levelReached;
		buf[pos++] = GameMain.shotDamage;
		buf[pos++] = GameMain.savedStone;
		buf[pos++] = GameMain.grenades;
		buf[pos++] = (byte) (GameMain.ammo >> 8 & 0xff);
		buf[pos++] = (byte) (GameMain.ammo & 0xff);
		buf[pos++] = GameMain.lives;
		buf[pos++] = GameMain.fadeOut ? (byte) 1 : (byte) 0;
		buf[pos++] = GameMain.fileCount;
		buf[pos++] = GameMain.keyCount;
		buf[pos++] = GameMain.ammoLow ? (byte) 1 : (byte) 0;
		for (int m = 0; m < bestScores.length; m++)
			buf[pos++] = bestScores[m];
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("-DM-DieHard-", true);
			// Record 1 is overwritten when it is the only record. An empty store gets its first
			// record added, and loadSave reads that as record 1.
			if (rs.getNumRecords() == 1)
				rs.setRecord(1, buf, 0, buf.length);
			else
				rs.addRecord(buf, 0, buf.length);
		} catch (Exception e) {
			return false;
		} finally {
			if (rs != null)
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
		}
		return true;
	}

	// === Random ==========================================================

	public static Random rng;

	static {
		rng = new Random();
	}

	/** Random value from low (inclusive) to high (exclusive); low when both are equal. */
	public static final int randomRange(int low, int high) {
		if (high - low == 0)
			return low;
		// For high > low the result lies in [low, high). With 3 and 7, nextInt % 4 is in -3..3,
		// its absolute value in 0..3, and the result in 3..6.
		return Math.abs(rng.nextInt() % (high - low)) + low;
	}

	// === Sprite/tile decoded data tables =================================

	/**
	 * Image names. '*' entries are never loaded; '_' and ':' entries get no
	 * image and no frame table.
	 */
	private static final String[] imageNames = { "shadow", "pickups", "", "subgame1", "subgame2", "", "hostages", "",
			"bruceu", "_bruceur", "brucer", "_brucedr", "bruced", "*brucedl", "*brucel", "*bruceul", "", "", "", "",
			"", "", "", "", "door", "", "", "", "", "", "", "", "", ":fxu", "_fxur", ":fxr", "_fxdr", ":fxd", "*fxdl",
			"*fxl", "*fxul", "*spare", "*spare", "pictures", "props", "", "liftdoor", "", "garage", "offices" };

	public static final int imageCount = imageNames.length;

	/** Allocates the image tables, loads the frames and the core image list. */
	public static final void initImages() {
		GameMain.fadeTarget++;
		images = new Image[imageCount];
		imageWidths = new int[imageCount];
		imageLocked = new boolean[imageCount];
		imageStates = new byte[imageCount];
		GameMain.fadeTarget++;
		loadFrames();
		GameMain.fadeTarget++;
		loadImageList("core.lst");
	}

	public static Image[] images;

	public static int[] imageWidths;

	public static byte[] imageStates;

	public static boolean[] imageLocked;

	public static byte[] frameIndex;

	public static byte[][] frameData;

	/** Returns the index of a loaded image with the given name and state, loading it if needed. */
	public static final int findImage(String name, byte sel) {
		for (int i = 0; i < imageCount; i++)
			if (imageNames[i].compareTo(name) == 0 && images[i] != null && imageStates[i] == sel)
				return i;
		return loadImage(name, sel);
	}

	/** Loads the named image; returns its index or -1. */
	public static final int loadImage(String name, byte sel) {
		if (name.charAt(0) == '*')
			return -1;
		int nameIdx = 0;
		while (nameIdx < imageNames.length && imageNames[nameIdx].compareTo(name) != 0)
			nameIdx++;
		if (nameIdx == imageNames.length) // not in image-names table
			return -1;
		// A locked image is returned as it is, whatever sel was asked for.
		if (images[nameIdx] != null && imageLocked[nameIdx]) // already decoded & locked
			return nameIdx;
		if (images[nameIdx] != null && imageStates[nameIdx] == sel) // already decoded at this sel
			return -1;

		// The slot is cleared before the '_' and ':' checks, so those names always leave the slot
		// empty.
		images[nameIdx] = null;
		if (name.charAt(0) == '_')
			return -1;
		if (name.charAt(0) == ':')
			return -1;
		try {
			decoded = null;
			loadPng(name, 0);
			imageLocked[nameIdx] = false;
			if (decoded == null)
				return -1;
			images[nameIdx] = Image.createImage(decoded, 0, decoded.length);
			imageWidths[nameIdx] = images[nameIdx].getWidth();
			imageStates[nameIdx] = 0;
		} catch (Exception e) {
			images[nameIdx] = null;
			return -1;
		}
		return nameIdx;
	}

	/** Loads every image named in a list resource of name/state line pairs. */
	public static final void loadImageList(String listFile) {
		byte b[] = readResource(listFile);
		int pos = 0;
		while (pos < b.length) {
			String name = readCString(b, pos);
			// +2 skips the CR and the byte after it.
			pos += name.length() + 2;
			String selStr = readCString(b, pos);
			pos += selStr.length() + 2;
			byte sel = Byte.parseByte(selStr);
			loadImage(name, sel);
			GameMain.fadeTarget++;
		}
	}

	/** Drops an image unless it is locked. */
	public static final void releaseImage(int imgId) {
		if (!imageLocked[imgId])
			images[imgId] = null;
		System.gc();
	}

	/** Drops the given image if it is in the table. */
	public static final void releaseImageRef(Image img) {
		for (int i = 0; i < imageCount; i++)
			if (images[i] == img) {
				releaseImage(i);
				return;
			}
	}

	/** Drops the image and frame tables. */
	public static final void freeImages() {
		images = null;
		imageWidths = null;
		frameData = null;
		frameIndex = null;
	}

	/**
	 * Loads frames.bin and every per-image `NAME.fr` frame table, skipping
	 * empty names and names starting with '_' or ':'.
	 */
	public static final void loadFrames() {
		frameIndex = readResource("frames.bin");
		frameData = new byte[imageNames.length][];
		// frameData has one slot per image name; empty, '_' and ':' names keep a null slot.
		for (int i = 0; i < imageNames.length; i++)
			if (imageNames[i].length() != 0 && imageNames[i].charAt(0) != '_' && imageNames[i].charAt(0) != ':')
				frameData[i] = readResource(new StringBuffer().append(imageNames[i]).append(".fr").toString());
	}

	// Frame record: frameIndex[id*2] is the image group, frameIndex[id*2+1]
	// the frame number. Each frame has 6 bytes in frameData of its image:
	// srcX, srcY, w, h, offX, offY.
	private static short frameSrcX;

	private static short frameSrcY;

	private static byte frameW;

	private static byte frameH;

	private static byte frameOffX;

	private static byte frameOffY;

	private static byte frameGroup;

	private static int frameBase;

	private static int drawX;

	private static int drawY;

	/** Draws one frame; frameNo above 4 uses the image of 8 - frameNo. */
	public static final void drawFrame(Graphics g, int imgId, int frameNo, int destX, int destY) {
		frameGroup = frameIndex[imgId << 1];
		// frameIndex holds two bytes per frame id: the image group and the frame number. The
		// frame's six bytes start at frame number * 6, so frame 3 uses bytes 18-23.
		frameBase = frameIndex[(imgId << 1) + 1] * 6;

		// Frame numbers 5-7 reuse the images of 3-1. seekIdx is added to the group to pick both
		// the image and its frame table.
		int seekIdx = frameNo;
		if (frameNo > 4)
			seekIdx = 8 - frameNo;

		// read 6 bytes: srcX, srcY, w, h, offX, offY
		frameSrcX = (short) (frameData[frameGroup + seekIdx][frameBase++] & 0xff);
		frameSrcY = (short) (frameData[frameGroup + seekIdx][frameBase++] & 0xff);
		frameW = frameData[frameGroup + seekIdx][frameBase++];
		frameH = frameData[frameGroup + seekIdx][frameBase++];
		frameOffX = frameData[frameGroup + seekIdx][frameBase++];
		frameOffY = frameData[frameGroup + seekIdx][frameBase];

		if (GameMain.state == 5)
			InputKeys.prepare(g);
		else
			InputKeys.resetClip(g);

		// The clip starts at dest minus the frame offset, and the image is shifted so that source
		// pixel (srcX, srcY) lands on it. Example: srcX 20, offX 3 and destX 50 give clip x 47 and
		// image x 27.
		int clipX = drawX = destX - frameOffX;
		int clipY = drawY = destY - frameOffY;
		if (destX < 0) {
			frameW += destX;
			destX = 0;
		}
		if (destY < 0) {
			frameH += destY;
			destY = 0;
		}
		// Nothing is drawn when the frame lies wholly left of or above the origin.
		if (clipX + frameW < 0 || clipY + frameH < 0)
			return;
		g.clipRect(clipX, clipY, frameW, frameH);
		g.drawImage(images[frameGroup + seekIdx], destX - (frameSrcX + frameOffX),
				destY - (frameSrcY + frameOffY), Graphics.TOP | Graphics.LEFT);
	}

	/** Width of the given frame. */
	public static final int frameWidth(int imgId) {
		frameGroup = frameIndex[imgId << 1];
		frameBase = frameIndex[(imgId << 1) + 1] * 6;
		// Width and height are read from the group's first frame table, whatever the direction.
		return frameData[frameGroup][frameBase + 2];
	}

	/** Height of the given frame. */
	public static final int frameHeight(int imgId) {
		frameGroup = frameIndex[imgId << 1];
		frameBase = frameIndex[(imgId << 1) + 1] * 6;
		return frameData[frameGroup][frameBase + 3];
	}

	// === Raw PNG resource loader =========================
	//
	// Reads NAME.png into `decoded`; callers treat null as a load failure.
	private static byte[] decoded;

	private static void loadPng(String name, int unusedFlag) {
		decoded = null;
		decoded = readResource(name + ".png");
	}

	// === HUD digit strip =====================================
	//
	// numbers.png holds 11 glyphs side by side, each digitWidth wide.
	// drawNumber draws one digit per iteration from the least significant one,
	// dividing the value by 10 and stepping back digitWidth pixels each time.

	private static Image digitsImage;

	private static int digitWidth;

	private static int digitHeight;

	public static final void loadDigits() {
		byte[] p;
		digitsImage = Image.createImage(p = readResource("numbers.png"), 0, p.length);
		// numbers.png holds 11 glyphs of equal width side by side.
		digitWidth = digitsImage.getWidth() / 11;
		digitHeight = digitsImage.getHeight();
	}

	public static final void freeDigits() {
		digitsImage = null;
	}

	/** Draw a decimal number using the HUD digit strip. */
	public static final void drawNumber(Graphics g, int x, int y, int value) {
		int baseX = x;
		if (value > 99)
			baseX = x - 4;

		int cursorX;
		// cursorX starts at the rightmost digit and moves left. Example: value 123, x 100 and
		// digitWidth 5 give baseX 96, with the digits drawn at 106, 101 and 96.
		if (value < 10)
			cursorX = baseX;
		else if (value < 100)
			cursorX = baseX + digitWidth;
		else if (value < 1000)
			cursorX = baseX + digitWidth + digitWidth;
		else
			cursorX = baseX + digitWidth * 3;

		// The do-while draws a single '0' when value is 0.
		do {
			int digit = value % 10;
			InputKeys.prepare(g);
			// Drawing stops at the first digit that would pass x 130, and the digits to its left
			// are not drawn either.
			if (cursorX + digitWidth > 130)
				return;
			g.clipRect(cursorX, y, digitWidth, digitHeight);
			// The strip is shifted left by digit * digitWidth and clipped to one glyph, so only
			// that digit shows.
			g.drawImage(digitsImage, cursorX - digit * digitWidth, y, Graphics.TOP | Graphics.LEFT);
			cursorX -= digitWidth;
		} while ((value /= 10) != 0);
	}

	// === Audio tables =========================================

	public static Player[] players;

	/** Index of the sound last started, or -1. */
	public static int playingSound;

	public static int queuedSound;

	public static int nextSound;

	/** Per-sound vibration duration in milliseconds; 0 = no vibration. */
	public static short[] vibrateMs;

	static {
		vibrateMs = new short[] { 0, 100, 1000, 50, 50, 0, 75 };
	}

	/**
	 * Pairs of (type, volume) per sound: type 1 loads a wav player, type 0 a
	 * midi player, other types load nothing.
	 */
	public static byte[] soundVolumes;

	static {
		soundVolumes = new byte[] { 0, 20, 0, 50, 0, 50, 0, 50, -1, 60, -1, 50, 0, 60 };
	}

	/** Sound file names, indexed by sound id. */
	public static final String soundFiles[] = { "title.mid", "pistol.mid", "explosion.mid", "item.mid", "", "",
			"open.mid" };

	/**
	 * Allocate a Player per sound, realize() it, and apply the per-sound
	 * volume from the type table.
	 */
	public static final void loadSounds() {
		playingSound = -1;
		players = new Player[soundFiles.length];
		for (int i = 0; i < soundFiles.length; i++) {
			// soundVolumes holds two bytes per sound, so sound i uses indices 2i and 2i+1. Its 7
			// pairs line up with soundFiles and vibrateMs.
			byte t = soundVolumes[i << 1];
			if (t == 1) {
				try {
					InputStream is = soundFiles.getClass()
							.getResourceAsStream(new StringBuffer().append("/").append(soundFiles[i]).toString());
					players[i] = Manager.createPlayer(is, "audio/x-wav");
					players[i].realize();
				} catch (Exception e) {
				}
			} else if (t == 0) {
				try {
					InputStream is = soundFiles.getClass()
							.getResourceAsStream(new StringBuffer().append("/").append(soundFiles[i]).toString());
					players[i] = Manager.createPlayer(is, "audio/midi");
					players[i].realize();
				} catch (Exception e) {
				}
			}
			// players[i] stays null for other types and for a failed load. setVolume's catch
			// absorbs the exception that the null causes.
			setVolume(players[i], soundVolumes[(i << 1) + 1]);
		}
	}

	/** Apply @p volume to @p p's VolumeControl; no-op if the player has none. */
	public static final void setVolume(Player p, int volume) {
		VolumeControl vc;
		try {
			if ((vc = (VolumeControl) p.getControl("VolumeControl")) == null)
				return;
			vc.setLevel(volume);
		} catch (Exception e) {
		}
	}

	/** Starts the queued sound once nothing is playing or the last player is prefetched. */
	public static final void playQueuedSound() {
		if (queuedSound != -1) {
			if (playingSound == -1 || playingSound != -1
					&& players[playingSound].getState() == 300) {
				try {
					players[queuedSound].start();
				} catch (Exception e) {
				}
				playingSound = queuedSound;
				queuedSound = nextSound;
				nextSound = -1;
			}
		}
	}

	/** Vibrates if enabled and queues the sound if music is on. */
	public static final void queueSound(int sound) {
		if (sound == 4 || sound == 5)
			return;
		// vibrateOff 0 means vibration is on. The duration is looked up in vibrateMs by sound id.
		if (vibrateOff == 0 && vibrateMs[sound] != 0)
			Display.getDisplay(InputKeys.midlet).vibrate(vibrateMs[sound]);
		// At most two sounds wait, queuedSound and then nextSound; further requests are dropped
		// while both are taken.
		if (musicOff == 0) // music on
			if (queuedSound == -1)
				queuedSound = sound;
			else if (nextSound == -1) {
				if (sound == 4) {
					queuedSound = sound;
				} else if (sound != 5 || nextSound != sound) {
					nextSound = sound;
				}
			}
	}

	/** Stops all players and clears the queue. */
	public static final void stopSounds() {
		if (players != null) {
			for (int i = 0; i < players.length; i++) {
				try {
					players[i].stop();
				} catch (Exception e) {
				}
			}
		}
		queuedSound = -1;
		nextSound = -1;
	}

	public static final void freePlayers() {
		players = null;
	}

	// === Font / message box =================================

	public static Image smallFontImage;

	public static Font smallFont;

	private static int lineHeight;

	public static final void loadFont() {
		byte[] p;
		smallFontImage = Image.createImage(p = readResource("sfont.png"), 0, p.length);
		smallFont = new Font("small.fnt", smallFontImage);
		lineHeight = smallFont.getLineHeight() + 2;
	}

	public static String messageText = null;

	public static int messageWidth;

	public static int messageHeight;

	public static int boxX;

	public static int boxY;

	public static int scrollOffset = 0;

	public static int messageIndent;

	public static int iconIndent;

	public static boolean timedMessage;

	/** Text index of the message title, or -1. */
	public static int messageTitle;

	public static int titleIcon;

	public static int messageTicks;

	public static int messageMaxTicks;

	public static int leftOption;

	public static int rightOption;

	public static boolean scrollUp;

	public static boolean scrollDown;

	/** Closes the message box. */
	public static final void closeMessage() {
		messageText = null;
		GameMain.messageOpen = false;
		scrollOffset = 0;
		if (!timedMessage)
			InputKeys.clearInput();
		timedMessage = false;
	}

	/** Sets whether the message closes by itself and after how many ticks. */
	public static final void openMessageMode(boolean timed, int timeout) {
		timedMessage = timed;
		messageTicks = 0;
		messageMaxTicks = timeout;
	}

	/** Counts the '|' line separators in a string. */
	public static final int countLines(String str) {
		int count = 0;
		for (int i = 0; i < str.length(); i++)
			if (str.charAt(i) == '|')
				count++;
		return count;
	}

	/** Opens the message box for a unit table entry. */
	public static final void showMessage(int entryIdx, int boxW, int boxH, int iconW, boolean expandToText) {
		// only open if message slot is free
		if (messageText != null)
			return;
		InputKeys.clearInput();
		timedMessage = false;
		GameMain.messageOpen = true;

		if (GameMain.messageTable[entryIdx][0] != -1) { // has a title
			titleIcon = -1;
			messageTitle = GameMain.messageTable[entryIdx][0] + 64; // → text index
			iconIndent = 0;
		} else {
			titleIcon = -1;
			messageTitle = -1;
			iconIndent = 0;
		}

		messageWidth = boxW;
		messageIndent = iconW;
		// The text index is the entry's second byte, read unsigned (0-255). The text is wrapped to
		// boxW minus iconW on each side, so boxW 110 and iconW 6 give 98 px.
		messageText = wrapText(texts[GameMain.messageTable[entryIdx][1] & 0xff],
				smallFont,
				boxW - (iconW + iconW) - iconIndent);
		if (expandToText) { // size to the wrapped text
			// wrapText output ends in extra '|' marks, so "ab|cd||" counts 3 and gets 4 lines of
			// height.
			messageHeight = (countLines(messageText) + 1)
					* (smallFont.getLineHeight() + 4);
		} else {
			messageHeight = boxH;
		}

		scrollUp = false;
		scrollDown = false;

		// A timed message has no options and closes itself after messageTable[entryIdx][4] ticks.
		if (GameMain.messageTable[entryIdx][4] != 0) { // timed message
			openMessageMode(true, GameMain.messageTable[entryIdx][4]);
			rightOption = -1;
			leftOption = -1;
			return;
		}
		leftOption = GameMain.messageTable[entryIdx][2];
		rightOption = GameMain.messageTable[entryIdx][3];
	}

	public static final void showMessageAt(int entryIdx, int boxW, int boxH, int iconW) {
		showMessage(entryIdx, boxW, boxH, iconW, false);
	}

	/** Scrolls the message one line; direction 0 scrolls back up. */
	public static final void scrollMessage(byte direction) {
		// scrollOffset is 0 or negative. Direction 0 moves the text back down toward 0, and the
		// other direction moves it up.
		if (direction == 0) {
			if (scrollUp)
				scrollOffset += lineHeight;
		} else if (scrollDown)
			scrollOffset -= lineHeight;
	}

	/** Runs the event of the chosen message option (0 left, 1 right). */
	public static final void chooseMessageOption(byte which) {
		int entry = -1;
		if (which == 0 && leftOption != -1)
			entry = leftOption;
		if (which == 1 && rightOption != -1)
			entry = rightOption;
		if (entry != -1)
			GameMain.handleEvent(entry);
	}

	/** Draws the message box and its option buttons; closes a timed message when it expires. */
	public static final void drawMessageBox(Graphics g, int screenX, int screenY,
			byte trayCode) {
		// The box is drawn 4 px higher. The translate is undone before the option buttons, which
		// use screen coordinates.
		g.translate(0, -4);
		int bodyShift = 0;
		int blockH = messageHeight;
		boxX = screenX;
		boxY = screenY;
		if (timedMessage) {
			// A timed message stays up for messageMaxTicks + 1 draws; with 30 it closes on the
			// 32nd call.
			if (messageTicks > messageMaxTicks) { // auto-dismiss
				messageTicks = 0;
				closeMessage();
				g.translate(0, 4);
				return;
			}
			messageTicks++;
		}
		if (messageTitle != -1) { // header row for the title
			bodyShift = smallFont.getLineHeight() + 4;
			blockH = messageHeight + bodyShift;
			boxY -= bodyShift;
		}
		// The box is centred on x 65 and raised 20 px above its vertical centre.
		boxX = 65 - (messageWidth >> 1);
		boxY = 65 - (messageHeight >> 1) - 20;
		g.setColor(-14540254);
		g.fillRect(boxX, boxY, messageWidth, blockH);
		g.setColor(-3355444);
		g.drawRect(boxX, boxY, messageWidth, blockH);
		int bottomY = smallFont.drawWrapped(g, messageText,
				boxX + messageIndent + iconIndent,
				boxY + 7 + bodyShift + scrollOffset,
				boxX + messageIndent + iconIndent,
				boxY + 7 + bodyShift, boxY + blockH - (7 + (smallFont.getLineHeight() - 2)));
		canScrollDown = false;
		canScrollUp = false;
		if (bottomY >= boxY + blockH - (7 - (smallFont.getLineHeight() - 2)))
			scrollDown = true;
		else
			scrollDown = false;
		if (messageTitle != -1) { // title header and optional icon
			g.setColor(-3355444);
			g.drawLine(boxX + iconIndent, boxY, boxX + iconIndent, boxY + blockH);
			g.drawLine(boxX + iconIndent, boxY + bodyShift, boxX + iconIndent + (messageWidth - iconIndent),
					boxY + bodyShift);
			smallFont.drawText(g, texts[messageTitle], boxX + iconIndent + messageIndent, boxY + 2, 0);
			if (titleIcon != -1) {
				drawFrame(g, titleIcon, 0, boxX + 3, boxY + 3);
				InputKeys.resetClip(g);
			}
		}
		if (scrollOffset == 0)
			scrollUp = false;
		if (scrollOffset < 0)
			scrollUp = true;
		if (scrollUp)
			drawArrow(g, 0, 5, boxX + (messageWidth >> 1) + (iconIndent >> 1),
					boxY + bodyShift, -3355444);
		if (scrollDown)
			drawArrow(g, 1, 5, boxX + (messageWidth >> 1) + (iconIndent >> 1),
					boxY + bodyShift + messageHeight, -3355444);
		g.translate(0, 4);
		if (leftOption != -1)
			drawLeftLabel(g, GameMain.optionLabels[leftOption]);
		if (rightOption != -1 && !timedMessage)
			drawRightLabel(g, GameMain.optionLabels[rightOption]);
	}

	/** Draws a soft-key label box at the right of the screen. */
	public static final void drawRightLabel(Graphics g, int labelId) {
		if (!timedMessage) {
			InputKeys.prepare(g);
			g.setColor(-14540254);
			g.fillRect(75, 86, 55, 10);
			g.setColor(-3355444);
			g.drawRect(75, 86, 55, 10);
			// The label is centred in the 55 px box, so a 21 px label starts at 75 + 17.
			smallFont.drawText(g, texts[labelId],
					75 + (55 - smallFont.stringWidth(texts[labelId]) >> 1), 88, 0);
		}
	}

	/** Draws a soft-key label box at the left of the screen. */
	public static final void drawLeftLabel(Graphics g, int labelId) {
		if (!timedMessage) {
			InputKeys.prepare(g);
			g.setColor(-14540254);
			g.fillRect(0, 86, 55, 10);
			g.setColor(-3355444);
			g.drawRect(0, 86, 55, 10);
			// By operator precedence this is (55 - width) >> 1.
			smallFont.drawText(g, texts[labelId],
					55 - smallFont.stringWidth(texts[labelId]) >> 1, 88, 0);
		}
	}

	/**
	 * Draw a triangle arrow. dir: 0=up,1=down,2=left,3=right. side = triangle base
	 * length.
	 */
	public static final void drawArrow(Graphics g, int dir, int side, int cx, int cy,
			int color) {
		cy++;
		if (!timedMessage) {
			int x = cx;
			int y = cy;
			g.setColor(color);
			switch (dir) {
				case 0: { // up
					int yy = y + 2;
					// side 5 gives rows of width 0, 2 and 4, each one starting a pixel further
					// left.
					for (int k = 0; k <= side; k += 2) {
						g.drawLine(x, yy, x + k, yy);
						x--;
						yy++;
					}
					break;
				}
				case 1: { // down
					int xx = x - (side >> 1);
					// The arrow is drawn just above cy; the caller passes the y under it.
					int yy = y - side;
					for (int k = side; k >= 0; k -= 2) {
						g.drawLine(xx, yy, xx + k, yy);
						xx++;
						yy++;
					}
					break;
				}
				case 2: { // left
					int yy = y + (side >> 1);
					for (int k = 0; k <= side; k += 2) {
						g.drawLine(x, yy, x, yy + k);
						x++;
						yy--;
					}
					break;
				}
				case 3: { // right
					for (int k = side; k >= 0; k -= 2) {
						g.drawLine(x, y, x, y + k);
						x++;
						y++;
					}
					break;
				}
				default:
					break;
			}
		}
	}

	// === Item-slot HUD animation =====================
	//
	// Parallel arrays back the HUD item slots. Slot states:
	// state 0 → sliding into view (slot 0 upwards, the others to x 114)
	// state 3 → shown, counting 90 ticks
	// state 2 → value blinking for 90 ticks
	// state 1 → sliding out of view
	// state 4 → hidden
	// Slot icons and values are set in drawSlots.

	public static int[] slotX;

	public static int[] slotY;

	public static int[] slotState;

	public static int[] slotTimer;

	public static int[] slotIcon;

	public static int[] slotValue;

	public static int[] slotSpeed;

	private static int blinkCounter;

	/**
	 * Starts showing a slot unless it is already sliding in or shown. When
	 * @p retainValue is true, slots other than 0 start blinking (state 2);
	 * otherwise the slot slides in (state 0).
	 */
	public static final void animateSlot(int slot, boolean retainValue) {
		// A slot that is sliding in or shown is not restarted; hidden, blinking or leaving slots
		// are.
		if (slotState[slot] == 0 || slotState[slot] == 3)
			return;
		slotY[slot] = 80 - slot * 10;
		slotX[slot] = 132;
		blinkCounter = 0;
		if (retainValue) {
			if (slot == 0)
				slotState[slot] = 0;
			else {
				slotX[slot] = 114;
				slotState[slot] = 2;
			}
		} else
			slotState[slot] = 0;
		// Slot 0 starts at the bottom left and slides up; the other slots enter from the right
		// edge.
		if (slot == 0) {
			slotX[slot] = 4;
			slotY[slot] = 98;
		}
	}

	/** Advances and draws the HUD slots. */
	public static final void drawSlots(Graphics g) {
		slotIcon[0] = 9;
		slotValue[0] = GameMain.player.health;
		slotIcon[1] = 10;
		slotValue[1] = GameMain.grenades;
		slotIcon[2] = 11;
		slotValue[2] = GameMain.ammo;
		slotIcon[3] = 12;
		slotValue[3] = GameMain.medals;
		slotIcon[4] = 13;
		slotValue[4] = GameMain.lives;
		slotIcon[5] = 14;
		slotValue[5] = GameMain.ammo;
		slotIcon[6] = 15;
		slotValue[6] = GameMain.ammo;
		for (int i = 0; i < 6; i++) {
			if (slotState[i] == 0) { // slide in
				if (i == 0) {
					if (slotY[i] > 96 - (frameHeight(9) + 2))
						slotY[i] -= 4;
					else {
						slotY[i] = 96 - (frameHeight(9) + 2);
						slotState[i] = 3;
					}
				} else {
					// Sliding in speeds up by 1 px per tick, up to 4 px per tick, until x is 114
					// or less.
					if (slotSpeed[i] < 4)
						slotSpeed[i]++;
					if (slotX[i] > 114)
						slotX[i] -= slotSpeed[i];
					else {
						slotSpeed[i] = 4;
						slotState[i] = 3;
					}
				}
			}

			if (slotState[i] == 1 && !GameMain.inventoryOpen) { // slide out
				if (slotSpeed[i] > 4)
					slotSpeed[i]--;
				if (i == 0) {
					if (slotY[i] < 98)
						slotY[i] += 4;
					else {
						slotY[i] = 98;
						slotSpeed[i] = 4;
						slotState[i] = 4;
					}
				} else {
					if (slotX[i] < 130)
						slotX[i] += slotSpeed[i];
					else {
						// The speed goes back to 2 so that the next slide-in starts slowly again.
						slotSpeed[i] = 2;
						slotState[i] = 4;
					}
				}
			}

			if (slotState[i] == 2) { // blinking the new value
				if (slotTimer[i] < 90)
					slotTimer[i]++;
				else {
					slotTimer[i] = 0;
					slotState[i] = 1;
				}
			}

			if (slotState[i] == 3) { // displaying value
				// Slot 0 stays in state 3 until displayedHealth equals health; only then do its 90
				// ticks run.
				if (i == 0)
					GameMain.adjustHealth(0);
				if (i != 0 || GameMain.displayedHealth == GameMain.player.health) {
					if (slotTimer[i] < 90)
						slotTimer[i]++;
					else {
						slotTimer[i] = 0;
						slotState[i] = 1;
					}
				}
			}

			if (slotState[i] != 4 && slotX[i] < 130) { // value visible
				if (slotState[i] == 2) {
					// For the first 20 ticks value + 1 is shown steadily, then the value blinks.
					// Counts 0-3 are drawn, 4-7 are hidden and 8 resets, giving a 9-tick cycle.
					// blinkCounter is shared by all slots.
					if (slotTimer[i] < 20)
						GameMain.drawItemSlot(g, slotX[i], slotY[i],
								slotValue[i] + 1, slotIcon[i]);
					else {
						int imgId = slotValue[i];
						if (blinkCounter < 8) {
							if (blinkCounter < 4) {
								GameMain.drawItemSlot(g, slotX[i], slotY[i], imgId, slotIcon[i]);
								blinkCounter++;
							} else {
								blinkCounter++;
							}
						} else
							blinkCounter = 0;
					}
				} else if (i != 0) {
					GameMain.drawItemSlot(g, slotX[i], slotY[i], slotValue[i], slotIcon[i]);
				} else {
					drawFrame(g, 9, 0, slotX[i], slotY[i]);
				}
			}
		}
	}

	/** Allocates the slot arrays and hides every slot. */
	public static final void initSlots() {
		slotX = new int[7];
		slotY = new int[7];
		slotState = new int[7];
		slotTimer = new int[7];
		slotIcon = new int[7];
		slotValue = new int[7];
		slotSpeed = new int[7];
		panelX = 12;
		panelY = 29;
		for (int k = 0; k < slotX.length; k++) {
			slotX[k] = 130;
			slotY[k] = 80 - 10 * k;
			slotState[k] = 4;
			slotIcon[k] = 0;
			slotValue[k] = 0;
			slotTimer[k] = 0;
			slotSpeed[k] = 2;
		}
	}

	// === Pause-menu HUD panel ================
	//
	// A 106×72 box showing item slots and texts, or in the other mode the
	// descriptions of three items.

	private static int panelX;

	private static int panelY;

	public static int cursorPos;

	public static int cursorIndex;

	/** Draws the pause panel. */
	public static final void drawPausePanel(Graphics g) {
		panelX = 4;
		panelY = 4;
		g.setColor(-14540254);
		g.fillRect(panelX, panelY, 106, 72);
		g.setColor(-3355444);
		g.drawRect(panelX, panelY, 106, 72);
		g.drawRect(panelX + 2, panelY + 2, 102, 68);
		// Everything in the panel is drawn relative to (panelX + 4, panelY + 8). The closing
		// translate undoes this, so the two must stay paired.
		g.translate(panelX + 4, panelY + 8);
		if (!GameMain.showGoals) {
			GameMain.drawItemSlot(g, 4, 27, GameMain.fileCount, 21);
			GameMain.drawItemSlot(g, 74, 27, GameMain.keyCount, 23);
			GameMain.drawItemSlot(g, 4, 8, GameMain.hostagesLeft, 14);
			GameMain.drawItemSlot(g, 74, 8, GameMain.objectivesLeft, 15);
			if (GameMain.fadeOut)
				GameMain.drawItemSlot(g, 4, 32, -1, 19);
			g.setClip(0, 0, 128, 128);
			smallFont.drawText(g, texts[101], 4, 8 - (smallFont.getLineHeight() + 3), 0);
			smallFont.drawText(g, texts[100], 4, 24 - (smallFont.getLineHeight() + 0), 0);
			smallFont.drawWrapped(g, texts[132], 0, 40, 0, 0, 122);
		} else {
			g.translate(0, -4);
			InputKeys.resetClip(g);
			smallFont.drawWrapped(g, texts[122], 0, 0, 0, 0, 132);
			String raw;
			raw = GameMain.describeGoal(GameMain.goal1);
			raw = new StringBuffer().append(raw).append("|")
					.append(GameMain.describeGoal(GameMain.goal2)).toString();
			raw = wrapText(
					new StringBuffer().append(raw).append("|")
							.append(GameMain.describeGoal(GameMain.goal3)).toString(),
					smallFont, 98);
			smallFont.drawWrapped(g, raw, 0, 12, 0, 0, 106);
			g.translate(0, 4);
		}
		g.translate(-(panelX + 4), -(panelY + 8));
		drawRightLabel(g, 58);
	}

	// === Menu state machines =============================================
	//
	// Each menu script is [header, type, then pairs of (label text, target)].
	// Type 51 shows the wrapped text named by byte 2; type 50 is a list whose
	// current label sits at 2 + cursorIndex*2 and target at cursorPos.
	// Targets below 30 open another menu, targets 30..49 run an action.
	// submenuDepth counts the submenus entered, so the back label only appears
	// after the first selection.

	public static int submenuDepth;

	public static int lineSpacing;

	public static byte menuKey;

	public static byte menuType;

	public static int menuIndex;

	private static int menuCount;

	public static boolean canScrollUp;

	public static boolean canScrollDown;

	public static int textX;

	public static int textY;

	public static int menuX;

	public static int menuY;

	public static int menuWidth;

	public static int menuHeight;

	public static int scrollPos;

	/**
	 * One byte array per menu, indexed by menuIndex. Script 1 replaces script
	 * 0 once unlocked is set; script 10 is rebuilt by setMenu.
	 */
	public static final byte[][] menuScripts = new byte[][] {
			new byte[] { 51, 50, 49, 32, 56, 2, 93, 4, 89, 3, 50, 33 },
			new byte[] { 51, 50, 52, 10, 49, 32, 56, 2, 93, 4, 89, 3, 50, 33 },
			new byte[] { 56, 50, 91, 39, 92, 40 },
			new byte[] { 89, 51, 90 },
			new byte[] { 93, 51, 94 },
			new byte[] { 91, 51, 91 },
			new byte[] { 92, 51, 92 },
			new byte[] { 95, 50, 52, 38, 56, 2, 50, 33 },
			new byte[] { 100, 50, 100, 42 },
			new byte[] { 95, 50, 52, 38, 56, 2, 50, 33, 110, 43 },
			new byte[] { 52, 50, 101, 41 }
	};

	public static String menuText;

	/** Opens the first menu and sets the menu layout. */
	public static final void initMenu() {
		setMenu(0);
		submenuDepth = 0;
		lineSpacing = smallFont.getLineHeight() + 4; // vertical line spacing
		menuX = 4;
		menuY = 12;
		menuWidth = 80;
		menuHeight = 96;
		textX = 4;
		textY = 12;
	}

	/** Switches to the given menu. */
	public static final void setMenu(int menuId) {
		// script 10 is rebuilt with one entry per level from levelReached down to 0
		if (menuId == 10) {
			menuIndex = menuId;
			menuKey = menuScripts[menuIndex][0];
			menuType = menuScripts[menuIndex][1];
			menuCount = levelReached + 1;
			byte d0 = levelReached;
			int size = menuCount;
			// Example: levelReached 2 gives {key, type, 119, 2, 119, 1, 119, 0}, highest level
			// first. The header bytes are taken from the current script 10, so a rebuild keeps
			// them.
			byte[] tmp = new byte[size + size + 2];
			tmp[0] = menuKey;
			tmp[1] = menuType;
			int k = 2;
			while (k < tmp.length) {
				tmp[k] = 119;
				tmp[k + 1] = d0--;
				k += 2;
			}
			menuScripts[menuIndex] = tmp;
			System.gc();
			scrollPos = 0;
			canScrollUp = false;
			canScrollDown = false;
			// cursorPos 3 is the target byte of the first pair, and cursorIndex is (cursorPos - 3)
			// / 2.
			cursorPos = 3;
			cursorIndex = 0;
			return;
		}
		if (menuId == 7) {
			submenuDepth = 0;
			if (GameMain.secretUnlocked)
				menuId = 9;
		}
		menuIndex = menuId;
		// Script 1 replaces script 0 once unlocked is set.
		if (menuIndex == 0) {
			if (unlocked)
				menuIndex = 1;
			else
				menuIndex = 0;
		}
		menuKey = menuScripts[menuIndex][0];
		menuType = menuScripts[menuIndex][1];
		// menuCount is the number of (label, target) pairs; a 12-byte script has 5 items.
		menuCount = menuScripts[menuIndex].length - 2 >> 1;
		scrollPos = 0;
		canScrollUp = false;
		canScrollDown = false;
		if (menuType == 51) { // static text
			menuText = wrapText(texts[menuScripts[menuIndex][2]], smallFont,
					menuWidth);
			// Text menus have no cursor; -1 keeps fire from activating anything.
			cursorPos = -1;
			cursorIndex = -1;
			return;
		}
		cursorPos = 3;
		cursorIndex = 0;
	}

	/** Draws the current menu. */
	public static final void drawMenu(Graphics g) {
		int drawBaseY;
		if (!GameMain.paused) {
			g.setClip(0, 0, 130, 130);
			drawBaseY = 130;
		} else {
			g.setClip(0, 0, 130, 96);
			drawBaseY = 96;
		}
		// list menus get the selection bar at the bottom
		if (menuType == 50) {
			byte itemCode = menuScripts[menuIndex][2 + (cursorIndex << 1)];
			g.setColor(-16777216);
			g.fillRect(-2, drawBaseY - (lineSpacing << 1),
					132, lineSpacing << 1);
			g.setColor(-7829368);
			g.drawRect(-2, drawBaseY - (lineSpacing << 1),
					132, smallFont.getLineHeight() + 4);
			if (menuIndex == 8) {
				smallFont.drawText(g, texts[111],
						65 - (smallFont.stringWidth(texts[111]) >> 1),
						drawBaseY - (lineSpacing << 1) + 2, 0);
			} else if (menuIndex == 10) { // level choices
				byte key = bestScores[menuScripts[menuIndex][cursorPos]];
				String raw;
				// Levels 0 and 1 have their own names. A level n above 1 is shown as texts[119]
				// followed by n - 1, and bestScores supplies its percentage.
				if (menuScripts[menuIndex][cursorPos] == 0)
					raw = texts[121];
				else if (menuScripts[menuIndex][cursorPos] == 1)
					raw = texts[120];
				else
					raw = new StringBuffer().append(texts[119])
							.append(" ").append(menuScripts[menuIndex][cursorPos] - 1).toString();
				String s;
				if (key == 100)
					s = new StringBuffer().append(raw).append(" (100%) {").toString();
				else
					s = new StringBuffer().append(raw).append(" (").append(key).append("%) ")
							.append("}").toString();
				smallFont.drawText(g, s,
						65 - (smallFont.stringWidth(s) >> 1),
						drawBaseY - (lineSpacing << 1) + 2, 0);
			} else {
				smallFont.drawText(g, texts[itemCode],
						65 - (smallFont.stringWidth(texts[itemCode]) >> 1),
						drawBaseY - (lineSpacing << 1) + 2, 0);
			}

			int arrowColor = 16711680;
			if (InputKeys.held(InputKeys.KEY_CURSOR_UP))
				arrowColor = 16777215;
			if (cursorIndex > 0)
				drawArrow(g, 2, 5, 2, drawBaseY - (lineSpacing << 1) + 2,
						arrowColor);
			arrowColor = 16711680;
			if (InputKeys.held(InputKeys.KEY_CURSOR_DOWN))
				arrowColor = 16777215;
			if (cursorIndex < menuCount - 1)
				if (GameMain.state != 5)
					drawArrow(g, 3, 5, 123, drawBaseY - (lineSpacing << 1) + 2,
							arrowColor);
				else
					drawArrow(g, 3, 5, 123, drawBaseY - (lineSpacing << 1) + 2,
							arrowColor);

			// state label of the music/vibration toggles
			String label = null;
			// musicOff and vibrateOff are 0 or 1, so the label is texts[96] or texts[97].
			if (menuScripts[menuIndex][cursorPos] == 39)
				label = texts[96 + musicOff];
			if (menuScripts[menuIndex][cursorPos] == 40)
				label = texts[96 + vibrateOff];
			if (label != null) {
				smallFont.drawText(g, label,
						65 - (smallFont.stringWidth(label) >> 1),
						drawBaseY - (smallFont.getLineHeight() + 2), 0);
			}
		} else if (menuType == 51 && menuText != null) { // static-text mode
			int bottomY = smallFont.drawWrapped(g, menuText, textX,
					textY + scrollPos, menuWidth, menuY, menuY + menuHeight);
			canScrollDown = false;
			canScrollUp = false;
			if (bottomY >= menuY + menuHeight - (smallFont.getLineHeight() + 2))
				canScrollDown = true;
			if (bottomY < menuY + menuHeight + 38)
				canScrollDown = false;
			if (scrollPos < 0)
				canScrollUp = true;

			if (canScrollUp) {
				int c0 = -65536;
				if (InputKeys.held(InputKeys.KEY_SCROLL_UP))
					c0 = -1;
				drawArrow(g, 0, 5, menuX + (menuWidth >> 1), menuY - 8, c0);
			}
			if (canScrollDown) {
				int c0 = -65536;
				if (InputKeys.held(InputKeys.KEY_SCROLL_DOWN))
					c0 = -1;
				drawArrow(g, 1, 5, menuX + (menuWidth >> 1), menuY + menuHeight + 8, c0);
			}
			g.setColor(-7829368);
			g.drawLine(-2, drawBaseY - lineSpacing, 132, drawBaseY - lineSpacing);
		}
		String s = texts[98];
		if (menuIndex == 8) {
			s = texts[59];
			smallFont.drawText(g, s, 2, drawBaseY - (smallFont.getLineHeight() + 2), 0);
			s = texts[60];
			smallFont.drawText(g, s,
					130 - (smallFont.stringWidth(s) + 2),
					drawBaseY - (smallFont.getLineHeight() + 2), 0);
			return;
		}
		// back label, only once a submenu was entered
		if (submenuDepth > 0) {
			if (GameMain.state == 5)
				smallFont.drawText(g, s, 130 - (smallFont.stringWidth(s) + 2),
						drawBaseY - (smallFont.getLineHeight() + 2), 0);
			else
				smallFont.drawText(g, s, 130 - (smallFont.stringWidth(s) + 2),
						drawBaseY - (smallFont.getLineHeight() + 2), 0);
		}
		if (menuType == 50) {
			s = texts[99];
			smallFont.drawText(g, s, 2, drawBaseY - (smallFont.getLineHeight() + 2), 0);
		}
	}

	/** Activate the menu item whose target is at the given script index. */
	public static final void activateMenuItem(int itemScript) {
		byte entry;
		// Targets 0-29 open another menu and count as entering a submenu, 30-49 run an action, and
		// any other value does nothing.
		if ((entry = menuScripts[menuIndex][itemScript]) >= 0 && entry < 30) {
			setMenu(entry);
			submenuDepth++;
		}
		if (entry >= 30 && entry < 50)
			runMenuAction(entry);
	}

	/** Runs a menu action (30..49). */
	public static final void runMenuAction(int actionId) {
		switch (actionId) {
			case 33:
				if (menuIndex == 0 || menuIndex == 1) {
					GameMain.loopActive = false;
					GameMain.setState(7, 7, false);
				} else {
					GameMain.phase = 5;
					GameMain.loopActive = false;
				}
				break;
			case 42:
				GameMain.loopActive = false;
				break;
			case 43:
				GameMain.resume();
				GameMain.loopActive = false;
				GameMain.phase = 0;
				if (GameMain.levelIndex == 9) {
					GameMain.phase = 5;
					GameMain.loopActive = false;
				}
				break;
			case 32:
				// When unlocked, menu 8 asks first and the wipe happens on fire in updateMenu.
				// Otherwise the progress is wiped at once and saved.
				if (unlocked)
					setMenu(8);
				else { // wipe the progress
					unlocked = false;
					int i = 0;
					while (i < bestScores.length)
						bestScores[i++] = 0;
					GameMain.levelIndex = 0;
					levelReached = 0;
					GameMain.loopActive = false;
					GameMain.setState(5, 5, false);
					saveGame();
				}
				break;
			case 34:
			case 35:
			case 36:
			case 37:
				break;
			case 38:
				GameMain.resume();
				break;
			case 39: // music toggle
				// 1 - x flips between 0 and 1.
				musicOff = 1 - musicOff;
				if (musicOff == 1)
					stopSounds();
				saveGame();
				break;
			case 40: // vibrate toggle
				vibrateOff = 1 - vibrateOff;
				saveGame();
				break;
			case 41:
				GameMain.loopActive = false;
				GameMain.setState(5, 5, false);
				break;
			case 44:
				GameMain.levelIndex = 127;
				GameMain.loopActive = false;
				GameMain.setState(5, 5, false);
				break;
			default:
				break;
		}
	}

	/** Handles menu input. */
	public static final void updateMenu() {
		// scroll input (only meaningful for static text menus)
		if (InputKeys.held(InputKeys.KEY_SCROLL_UP)) {
			if (canScrollUp)
				scrollPos += smallFont.getLineHeight() + 2;
		} else if (InputKeys.held(InputKeys.KEY_SCROLL_DOWN)) {
			if (canScrollDown)
				scrollPos -= smallFont.getLineHeight() + 2;
		}
		if (InputKeys.wasPressed(InputKeys.KEY_CURSOR_UP)) {
			if (cursorPos > 3) {
				if (GameMain.paused)
					queueSound(5);
				cursorPos -= 2;
				cursorIndex--;
			}
		} else if (InputKeys.wasPressed(InputKeys.KEY_CURSOR_DOWN)) {
			if (GameMain.paused)
				queueSound(5);
			// The cursor stops at the last pair: in a 12-byte script cursorPos goes up to 11 and
			// cursorIndex up to 4.
			if (cursorPos < menuScripts[menuIndex].length - 2) {
				cursorPos += 2;
				cursorIndex++;
			}
		}
		// fire = select
		if (InputKeys.wasPressed(InputKeys.KEY_FIRE) || InputKeys.wasPressed(12)) {
			if (menuIndex == 8) {
				unlocked = false;
				int i = 0;
				while (i < bestScores.length)
					bestScores[i++] = 0;
				GameMain.levelIndex = 0;
				levelReached = 0;
				GameMain.loopActive = false;
				GameMain.setState(5, 5, false);
				saveGame();
			} else if (menuIndex == 10) { // level choice
				// The level is the target byte of the chosen pair.
				GameMain.levelIndex = menuScripts[menuIndex][cursorPos];
				GameMain.loopActive = false;
				GameMain.setState(5, 5, false);
			} else if (cursorPos > -1) {
				if (GameMain.paused)
					queueSound(5);
				activateMenuItem(cursorPos);
			}
		}
		// back key (only after first selection)
		if (InputKeys.wasPressed(13) && (submenuDepth > 0 || menuIndex == 8)) {
			// Back from these menus returns to menu 7 while paused, otherwise to the main menu,
			// and hides the back label again.
			switch (menuIndex) {
				case 2:
				case 3:
				case 4:
				case 8:
				case 10:
					if (GameMain.paused) {
						submenuDepth = 0;
						setMenu(7);
						return;
					}
					submenuDepth = 0;
					setMenu(0);
					break;
				default:
					break;
			}
		}
	}
}
