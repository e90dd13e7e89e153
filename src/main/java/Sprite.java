import javax.microedition.lcdui.Graphics;

/**
 * One figure or thing of the level: the player (slot 0), enemies, hostages, objectives, the exit,
 * pickups, message spots, dust and grenades. Positions are pixels at the figure's feet; speeds are
 * 8.8 fixed point.
 */
public final class Sprite {

	public static final int PLAYER = 0;
	public static final int ENEMY = 1;
	public static final int HOSTAGE = 2;
	public static final int OBJECTIVE = 3;
	public static final int EXIT = 4;
	public static final int PICKUP = 5;
	public static final int SPOT = 6;
	public static final int DUST = 10;
	public static final int GRENADE = 11;

	/** Directions 0-7 clockwise from up. */
	private static final int[] DX = { 0, 1, 1, 1, 0, -1, -1, -1 };
	private static final int[] DY = { -1, -1, 0, 1, 1, 1, 0, -1 };

	/** Frame id drawn for each type. */
	private static final int[] FRAMES = { 0, 1, 2, 3, 4, 0, 6, 0, 0, 0, 7, 8 };

	/** Pickup kinds: wood, stone, metal, gold, potion, ammo, grenades; frame and notice. */
	private static final int[] PICKUP_FRAMES = { 17, 18, 20, 22, 26, 27, 28 };
	private static final int[] PICKUP_NOTICES = { 4, 5, 6, 7, 8, 9, 10 };

	private static final int ACCEL = 64;

	/** Id of the last sprite the player touched, -1 per level. */
	public static int lastId;

	public static int aheadX;
	public static int aheadY;
	public static int fallbackX;
	public static int fallbackY;
	public static int rangeX;
	public static int rangeY;

	public final int id;
	public int type;
	public int posX;
	public int posY;
	private int fineX;
	private int fineY;
	public int speedX;
	public int speedY;
	public int targetSpeedX;
	public int targetSpeedY;
	public short health;
	public int stateFlags;
	public byte action;
	public int actionStep;
	public byte direction;
	public boolean active;
	public boolean visible;
	/** The figure's body and legs animations. */
	public Sprite stanceAnim;
	public Sprite moveAnim;
	private int anim;
	private int animStep;
	private int animTimer;
	private int timer;
	private int paramA;
	private int paramB;

	public Sprite(int id) {
		this.id = id;
	}

	public static void init() {
		lastId = -1;
	}

	/** Starts the sprite as the given type at x, y. */
	void start(int type, int x, int y, int a, int b) {
		this.type = type;
		posX = x;
		posY = y;
		fineX = x << 8;
		fineY = y << 8;
		paramA = a;
		paramB = b;
		speedX = speedY = targetSpeedX = targetSpeedY = 0;
		stateFlags = type == ENEMY ? 8 : 0;
		if (type == ENEMY)
			health = (short) a;
		direction = 4;
		timer = 0;
		setAnim((byte) 0);
		active = true;
		visible = true;
	}

	public static void setFallback(int x, int y) {
		fallbackX = x;
		fallbackY = y;
	}

	public void play(byte id) {
		anim = id;
	}

	/** Starts action n at step 0. */
	public void setAnim(byte n) {
		action = n;
		actionStep = 0;
		animStep = 0;
		animTimer = 0;
		stateFlags &= ~32;
		if (n == 9 || n == 10)
			stateFlags |= 64;
	}

	/** Target speed along the direction: straight or diagonal. */
	public void setTarget(short straight, short diagonal) {
		int v = (direction & 1) == 0 ? straight : diagonal;
		targetSpeedX = DX[direction] * v;
		targetSpeedY = DY[direction] * v;
	}

	/** A hit: takes amount health; at 0 the sprite dies. */
	public void takeHit(byte kind, byte amount, byte unused) {
		health -= amount;
		MapCamera.emitDust(posX, posY - 6);
		if (health <= 0) {
			health = 0;
			setAnim((byte) 9);
		}
	}

	public void attack(Sprite s) {
		aimAt(s.posX, s.posY);
	}

	/** Turns to face x, y. */
	public void aimAt(int x, int y) {
		int dx = x - posX;
		int dy = y - posY;
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		if (ax == 0 && ay == 0)
			return;
		if (ax > ay << 1)
			direction = (byte) (dx > 0 ? 2 : 6);
		else if (ay > ax << 1)
			direction = (byte) (dy > 0 ? 4 : 0);
		else if (dx > 0)
			direction = (byte) (dy > 0 ? 3 : 1);
		else
			direction = (byte) (dy > 0 ? 5 : 7);
	}

	/** Puts aheadX/aheadY d pixels ahead. */
	public void lookAhead(int d) {
		aheadX = posX + DX[direction] * d;
		aheadY = posY + DY[direction] * d;
	}

	/** Sets rangeX/rangeY to s's offset; true when s lies within the given number of tiles. */
	public boolean inRange(Sprite s, int tiles) {
		rangeX = s.posX - posX;
		rangeY = s.posY - posY;
		return rangeX * rangeX + rangeY * rangeY <= tiles * tiles * 64;
	}

	public boolean canReach(Sprite s) {
		return isReachable(s.posX, s.posY);
	}

	/** True when no wall stands on the straight line to x, y. */
	public boolean isReachable(int x, int y) {
		int dx = x - posX;
		int dy = y - posY;
		int n = Math.max(Math.abs(dx), Math.abs(dy)) / 4 + 1;
		for (int i = 1; i <= n; i++)
			if (MapCamera.isWall(posX + dx * i / n, posY - 4 + dy * i / n))
				return false;
		return true;
	}

	private boolean blocked(int x, int y) {
		return MapCamera.isWall(x - 3, y - 3) || MapCamera.isWall(x + 3, y - 3) || MapCamera.isWall(x - 3, y)
				|| MapCamera.isWall(x + 3, y);
	}

	/** One tick: animation, movement and the type's own rules. */
	void update() {
		animate();
		speedX += Math.max(-ACCEL, Math.min(ACCEL, targetSpeedX - speedX));
		speedY += Math.max(-ACCEL, Math.min(ACCEL, targetSpeedY - speedY));
		if (type == GRENADE || !blocked(fineX + speedX >> 8, posY))
			fineX += speedX;
		else
			speedX = 0;
		if (type == GRENADE || !blocked(fineX >> 8, fineY + speedY >> 8))
			fineY += speedY;
		else
			speedY = 0;
		posX = fineX >> 8;
		posY = fineY >> 8;
		visible = posX > MapCamera.offsetX - 16 && posX < MapCamera.offsetX + 146 && posY > MapCamera.offsetY - 8
				&& posY < MapCamera.offsetY + 120;
		timer++;
		switch (type) {
			case PLAYER:
				updatePlayer();
				break;
			case ENEMY:
				updateEnemy();
				break;
			case OBJECTIVE:
				updateObjective();
				break;
			case DUST:
				if (timer > 12)
					active = false;
				break;
			case GRENADE:
				if (timer >= 18)
					explode();
				break;
		}
	}

	private void animate() {
		if (++animTimer < 4)
			return;
		animTimer = 0;
		switch (action) {
			case 3:
			case 4:
				// 1 is a shot, 2 goes back to 1 while fire is held; 3 (release) ends at 4.
				if (actionStep == 3)
					actionStep = 4;
				else
					actionStep = animStep = animStep == 1 ? 2 : 1;
				break;
			case 6:
			case 7:
				if (animStep == 0)
					actionStep = animStep = 1;
				break;
			case 9:
			case 10:
				if (animStep < 8) {
					actionStep = ++animStep;
					if (animStep == 8)
						died();
				}
				break;
		}
	}

	private void died() {
		if (type != PLAYER) {
			active = false;
			return;
		}
		if (GameMain.countdown != 0)
			return;
		if (GameMain.lives > 0) {
			GameMain.lives--;
			GameResources.animateSlot(4, true);
			GameMain.phase = 4;
		} else
			GameMain.phase = 3;
		GameMain.countdown = 64;
	}

	private void updatePlayer() {
		// The target speed holds for one tick only.
		targetSpeedX = targetSpeedY = 0;
		if ((stateFlags & 64) != 0)
			return;
		boolean touching = false;
		Sprite[] all = MapCamera.sprites;
		for (int i = 1; i < all.length; i++) {
			Sprite s = all[i];
			if (s.active && touches(s)) {
				touching = true;
				if (s.id != lastId && s.touched())
					lastId = s.id;
			}
		}
		if (!touching)
			lastId = -1;
	}

	/** True when s stands within 8 px of this sprite on both axes. */
	private boolean touches(Sprite s) {
		return Math.abs(s.posX - posX) < 8 && Math.abs(s.posY - posY) < 8;
	}

	/** The player touches this sprite; true when it acted. */
	private boolean touched() {
		switch (type) {
			case HOSTAGE:
				active = false;
				GameMain.rescueHostage((byte) paramA);
				return true;
			case PICKUP:
				active = false;
				if (paramA == 0)
					GameMain.wood += paramB;
				else if (paramA == 1)
					GameMain.stone += paramB;
				else if (paramA == 2)
					GameMain.metal += paramB;
				else if (paramA == 3)
					GameMain.gold += paramB;
				else if (paramA == 4)
					GameMain.potion += paramB;
				else if (paramA == 5) {
					GameMain.ammo += paramB;
					GameResources.animateSlot(2, false);
				} else {
					GameMain.grenades += paramB;
					GameResources.animateSlot(1, false);
				}
				GameResources.queueSound(3);
				GameResources.showMessageAt(PICKUP_NOTICES[paramA], 98, 64, 5);
				return true;
			case SPOT:
				if (GameResources.messageText != null)
					return false;
				active = false;
				GameResources.showMessageAt(paramA, 98, 64, 5);
				return true;
			case EXIT:
				if (!isOpen() || GameMain.countdown != 0)
					return false;
				Sprite p = MapCamera.sprites[0];
				GameMain.anchorX = (short) (p.posX - 15);
				GameMain.anchorY = (short) (p.posY - 30);
				GameMain.countdown = 64;
				GameMain.phase = GameMain.levelIndex == 9 ? 6 : 0;
				return true;
		}
		return false;
	}

	private static boolean isOpen() {
		return (GameMain.flags & (GameMain.FLAG_OBJECTIVES_DONE | GameMain.FLAG_HOSTAGES_FREED))
				== (GameMain.FLAG_OBJECTIVES_DONE | GameMain.FLAG_HOSTAGES_FREED);
	}

	private void updateEnemy() {
		Sprite p = MapCamera.sprites[0];
		if ((stateFlags & 64) != 0 || (p.stateFlags & 64) != 0 || timer < paramB)
			return;
		timer = 0;
		paramB = GameResources.randomRange(30, 60);
		if (inRange(p, 6) && canReach(p)) {
			attack(p);
			GameResources.queueSound(1);
			MapCamera.emitDust(p.posX, p.posY - 6);
			GameMain.adjustHealth(-GameResources.randomRange(5, 15));
			if ((p.stateFlags & 64) == 0 && p.action < 2)
				p.setAnim((byte) 7);
		}
	}

	private void updateObjective() {
		Sprite p = MapCamera.sprites[0];
		if (!touches(p) || (p.stateFlags & 64) != 0)
			return;
		if (!GameMain.bubbleVisible) {
			GameMain.bubbleVisible = true;
			GameMain.bubbleValue = 0;
		}
		GameMain.bubbleValue += 2;
		if (GameMain.bubbleValue >= GameMain.bubbleMax) {
			GameMain.bubbleVisible = false;
			GameMain.bubbleValue = -1;
			active = false;
			GameResources.queueSound(3);
			if (--GameMain.objectivesLeft == 0)
				GameMain.flags |= GameMain.FLAG_OBJECTIVES_DONE;
		}
	}

	private void explode() {
		active = false;
		GameMain.dropX = -1;
		GameMain.dropY = -1;
		GameResources.queueSound(2);
		MapCamera.emitDust(posX, posY);
		Sprite[] all = MapCamera.sprites;
		for (int i = 0; i < all.length; i++) {
			Sprite s = all[i];
			if (s.active && (s.stateFlags & 64) == 0 && inRange(s, 3)) {
				if (i == 0)
					GameMain.adjustHealth(-40);
				else if ((s.stateFlags & 8) != 0)
					s.takeHit((byte) 11, (byte) 100, (byte) -1);
			}
		}
	}

	void paint(Graphics g) {
		if ((stateFlags & 64) != 0 && (animStep & 1) != 0)
			return;
		int frame = FRAMES[type];
		int frameNo = 0;
		int y = posY - MapCamera.offsetY;
		if (type == PLAYER) {
			// Only up, right and down have images: diagonals turn to the next straight direction.
			frameNo = (direction & 1) != 0 ? direction + 1 & 7 : direction;
			if (moveAnim.anim == 1 && (timer & 4) != 0)
				y--;
		} else if (type == PICKUP)
			frame = PICKUP_FRAMES[paramA];
		else if (type == EXIT && isOpen())
			frame = 5;
		GameResources.drawFrame(g, frame, frameNo, posX - MapCamera.offsetX, y);
	}
}
