import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level: its tile map, the sprite pool and the view. A level file is CR LF lines: the tileset
 * image, the number of map rows, the rows ('#' wall, anything else floor), then one sprite a line
 * as "type x y a b" with x and y in tiles.
 */
public final class MapCamera {

	private static final int TILE = 8;

	public static Sprite[] sprites;

	public static int offsetX;

	public static int offsetY;

	private static byte[][] map;

	private static int tileset = -1;

	/** Makes the sprite pool; slot 0 is the player. */
	public static void init() {
		sprites = new Sprite[48];
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new Sprite(i);
			sprites[i].stanceAnim = new Sprite(i);
			sprites[i].moveAnim = new Sprite(i);
		}
	}

	/** Reads level n, places its sprites, puts the HUD slots back and centres the view. */
	public static void setLevel(int n) {
		byte[] b = GameResources.readResource("level" + n + ".map");
		String[] line = new String[1];
		int pos = nextLine(b, 0, line);
		tileset = GameResources.findImage(line[0], (byte) 0);
		pos = nextLine(b, pos, line);
		map = new byte[Integer.parseInt(line[0])][];
		for (int r = 0; r < map.length; r++) {
			pos = nextLine(b, pos, line);
			map[r] = new byte[line[0].length()];
			for (int c = 0; c < map[r].length; c++)
				map[r][c] = (byte) (line[0].charAt(c) == '#' ? 1 : 0);
		}
		for (int i = 0; i < sprites.length; i++)
			sprites[i].active = false;
		while (pos < b.length) {
			pos = nextLine(b, pos, line);
			int[] v = new int[5];
			int k = 0;
			int start = 0;
			String s = line[0] + " ";
			for (int i = 0; i < s.length() && k < 5; i++)
				if (s.charAt(i) == ' ') {
					v[k++] = Integer.parseInt(s.substring(start, i));
					start = i + 1;
				}
			spawnSprite(v[0], v[1] * TILE + TILE / 2, v[2] * TILE + TILE - 1, v[3], v[4], true);
		}
		GameResources.initSlots();
		Sprite p = sprites[0];
		GameMain.anchorX = (short) (p.posX - 15);
		GameMain.anchorY = (short) (p.posY - 30);
		follow(p);
	}

	private static int nextLine(byte[] b, int pos, String[] out) {
		out[0] = GameResources.readCString(b, pos);
		return pos + out[0].length() + 2;
	}

	/** True for a wall tile or a point outside the map. */
	public static boolean isWall(int x, int y) {
		if (map == null || x < 0 || y < 0 || y / TILE >= map.length || x / TILE >= map[y / TILE].length)
			return true;
		return map[y / TILE][x / TILE] != 0;
	}

	/** Starts a free slot as the given type; the player always takes slot 0. */
	public static Sprite spawnSprite(int type, int x, int y, int a, int b, boolean placed) {
		int slot = sprites.length - 1;
		if (type == Sprite.PLAYER)
			slot = 0;
		else
			for (int i = 1; i < sprites.length; i++)
				if (!sprites[i].active) {
					slot = i;
					break;
				}
		sprites[slot].start(type, x, y, a, b);
		return sprites[slot];
	}

	public static void emitDust(int x, int y) {
		spawnSprite(Sprite.DUST, x, y, 0, 0, false);
	}

	/** Moves every active sprite one tick. */
	public static void update() {
		for (int i = 0; i < sprites.length; i++)
			if (sprites[i].active)
				sprites[i].update();
	}

	public static void follow(Sprite s) {
		centerOn(s.posX, s.posY - 8);
	}

	/** Centres the view on x, y, kept inside the map. */
	public static void centerOn(int x, int y) {
		offsetX = Math.max(0, Math.min(x - 65, map[0].length * TILE - 130));
		offsetY = Math.max(0, Math.min(y - 48, map.length * TILE - 96));
	}

	/** Draws the tiles in view, then the visible sprites, the player last. */
	public static void paint(Graphics g) {
		Image img = GameResources.images[tileset];
		for (int r = offsetY / TILE; r < map.length && r * TILE < offsetY + 96; r++)
			for (int c = offsetX / TILE; c < map[r].length && c * TILE < offsetX + 130; c++)
				g.drawRegion(img, map[r][c] * TILE, 0, TILE, TILE, 0, c * TILE - offsetX, r * TILE - offsetY,
						Graphics.TOP | Graphics.LEFT);
		for (int i = sprites.length - 1; i >= 0; i--)
			if (sprites[i].active && sprites[i].visible)
				sprites[i].paint(g);
	}

	/** A new image of the level map, at most 130 wide: walls, floor, the player and the exit. */
	public static Image snapshot() {
		int scale = Math.max(1, Math.min(4, 130 / map[0].length));
		Image img = Image.createImage(map[0].length * scale, map.length * scale);
		Graphics g = img.getGraphics();
		for (int r = 0; r < map.length; r++)
			for (int c = 0; c < map[r].length; c++) {
				g.setColor(map[r][c] != 0 ? 0xaaaaaa : 0x333333);
				g.fillRect(c * scale, r * scale, scale, scale);
			}
		for (int i = 0; i < sprites.length; i++)
			if (sprites[i].active && (i == 0 || sprites[i].type == Sprite.EXIT)) {
				g.setColor(i == 0 ? 0xffff00 : 0x00ff00);
				g.fillRect(sprites[i].posX / TILE * scale, sprites[i].posY / TILE * scale, scale, scale);
			}
		return img;
	}

	/** Ends the level: clears its sprites and releases its tileset. */
	public static void endLevel() {
		for (int i = 1; i < sprites.length; i++)
			sprites[i].active = false;
		if (tileset >= 0)
			GameResources.releaseImage(tileset);
		tileset = -1;
	}
}
