/*
 * Runs a fixed-screen J2ME game as a state machine: runGame loops on state through startup
 * loading, timed splash screens, the title menu, level play and an end screen. paint draws
 * whichever layout screen selects and only draws when needsRedraw or frozen is set. Every field is
 * static and shared, and setState is the single place that changes state and screen together.
 * During a level, each unpaused frame runs tick for input and player actions, updateHint for timed
 * hints and MapCamera.update. After the level loop, phase decides what comes next. Scores come
 * from per-level goals loaded by loadGoals and checked by isGoalMet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all game state below is one global copy that every method here reads
 * and writes directly.
 */
public final class GameMain {
    /**
     * Set by updateCheat once all of cheatCode has been entered. tick counts starHeldTicks only
     * while it is set.
     */
    public static boolean secretUnlocked = false;
    /**
     * The canvas from DieHard, used as the Runnable for the loader thread. runGame also calls its
     * step and render and reads its now and loading fields.
     */
    private static InputKeys gameLoop = null;
    /**
     * Vertical offset into overlayImage. pause resets it to 0, and the level loop keeps it between
     * 0 and the image height minus 66.
     */
    public static short scrollY;
    /**
     * The sprite that the flashing text is drawn above while flashTimer is positive. flashSprite
     * points it at player.
     */
    public static Sprite focusSprite;
    public static Sprite playerSprite;
    /**
     * On screen 0, paint raises fadeStep by one per paint until it equals fadeTarget. fadeStep
     * sets the height of the logo reveal strip.
     */
    private static int fadeStep = 0;
    public static int fadeTarget;
    /**
     * Keeps runGame's outer loop going. Only state 7 clears it, and that ends the game.
     */
    public static boolean running;
    /**
     * While this is set and the message is not timed, tick routes up, down and keys 12 and 13 to
     * the message box, and the level loop stops updating the world.
     */
    static boolean messageOpen;
    /**
     * state selects the branch in runGame and screen selects the layout in paint. setState sets
     * both, and -1 leaves either one unchanged.
     */
    public static int state;
    public static int screen;
    /**
     * Time at which pause or the inventory opened. It is used to push deadline forward by the time
     * spent there.
     */
    public static long lastTickTime;
    /**
     * Scratch value shared by paint, drawVignette and findTarget. It holds nothing meaningful
     * between calls.
     */
    public static int tempValue;
    /**
     * Drives both the title menu loop and the level loop. resetLevel sets it, and a level ends
     * when countdown reaches 0 or an event clears it.
     */
    public static boolean loopActive;
    /**
     * While set, the level loop sends input to the menu instead of tick, and the world does not
     * update.
     */
    public static boolean paused;
    public static boolean needsRedraw;
    /**
     * Cleared by setState. The first screen 5 paint after that only blacks the screen and sets
     * this, and later paints draw the game.
     */
    public static boolean paintedFrame;
    public static boolean flashing;
    /**
     * Bit set built from the FLAG_ masks. resetPlayer zeroes it, and each level start clears only
     * the 128 and 256 bits, so the other bits carry over between levels.
     */
    public static short flags;
    /**
     * Each mask below is a distinct power of two. They are declared non-final but are used only as
     * constants here.
     */
    public static short FLAG_OBJECTIVES_DONE = 1;
    public static short FLAG_HOSTAGES_FREED = 2;
    public static short FLAG_FOUR = 4;
    public static short FLAG_SIXTEEN = 16;
    public static short FLAG_THIRTYTWO = 32;
    /**
     * Makes the out-of-ammo message 41 appear once. Only resetPlayer clears this bit again.
     */
    public static short FLAG_AMMO_NOTICE = 64;
    public static short FLAG_ONEHUNDREDTWENTYEIGHT = 128;
    public static short FLAG_TWOHUNDREDFIFTYSIX = 256;
    /**
     * Indexes levelStats, hintTable, goals and bestScores, which cover 0 to 9. The value 127 runs
     * the level loop without loading a map, and paint's HUD steps skip it.
     */
    public static byte levelIndex;
    /**
     * Outcome of the current level, read after the level loop. 0 saves the score and advances, 1
     * and 4 retry, 2 and 3 go to the end screen, 5 returns to the title, 6 saves the score and
     * shows the end screen, and 7 resumes from levelReached. resetLevel sets it to 0.
     */
    public static int phase;
    /**
     * Damage that fireShot passes to takeHit per shot. resetPlayer sets it to 25.
     */
    public static byte shotDamage;
    public static byte savedStone;
    /**
     * fileCount and keyCount are loaded per level from levelStats. The AtStart copies below and
     * savedStoneCarry snapshot the values at level start so a failed level can restore them.
     */
    public static byte fileCount;
    public static byte fileCountAtStart;
    public static byte keyCount;
    public static byte keyCountAtStart;
    public static byte shotDamageAtStart;
    public static byte savedStoneCarry;
    /**
     * Four bytes per level, in the order hostagesLeft, objectivesLeft, fileCount, keyCount. See
     * resetLevel.
     */
    private static final byte[] levelStats = new byte[]{
        2, 0, 0, 0, 0, 1, 1, 1,
        2, 2, 2, 1, 3, 1, 2, 2,
        2, 4, 3, 2, 10, 0, 3, 2,
        1, 1, 3, 2, 2, 1, 3, 3,
        0, 10, 5, 5, 1, 0, 5, 5};
    /**
     * On level 0, tick counts it down from 50 and flashes text 28 when it reaches -1. On other
     * levels, paint counts it up from 0 to 80 while drawing the opening vignette, and tick does
     * nothing else until it is -1 again.
     */
    public static short hintTimer;
    /**
     * Wall-clock end time in milliseconds, or -1 for no time limit. Events 13 and 15 start it, and
     * resuming or closing the inventory moves it forward by the time spent paused.
     */
    public static long deadline;
    /**
     * -1 means idle. On level 5, an expired deadline sets it to 50. paint then counts it down and
     * opens message 35 when it reaches 0.
     */
    public static int bonusTimer;
    /**
     * flashTimer counts the paints left for the text flashIndex drawn above focusSprite, and paint
     * decrements it.
     */
    public static short flashTimer;
    public static short flashIndex;
    /**
     * Always MapCamera.sprites[0] while a level runs. It is set to null when a normal level ends.
     */
    public static Sprite player = null;
    /**
     * Opened by key 13 in tick. While open, the world, hints and the timer on screen are held and
     * the pause panel is drawn.
     */
    static boolean inventoryOpen;
    private static int starHeldTicks;
    static boolean showGoals;
    /**
     * Position the player is aiming at, from findTarget or moved by hand in action 5, in world
     * coordinates.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Drawn aim cursor, which drawAim eases toward targetX/targetY.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * Landing point of the last grenade throw, or -1 for none. While it is set, the camera centres
     * between the player and this point. Only resetLevel sets it back to -1.
     */
    public static int dropX;
    public static int dropY;
    /**
     * Set when findTarget found no sprite and its look-ahead point is unreachable, and cleared
     * when a sprite is found. Otherwise it keeps its old value.
     */
    public static boolean targetUnreachable;
    public static Sprite targetSprite;
    /**
     * Per-level pickup counts compared by isGoalMet and shown by describeGoal. resetLevel zeroes
     * each one.
     */
    public static byte wood;
    public static byte stone;
    public static byte metal;
    public static byte potion;
    public static byte hasKey;
    public static byte gold;
    public static byte hasMap;
    /**
     * Counts down by one per tick until it reaches 0. resetLevel zeroes it.
     */
    public static short graceTimer;
    /**
     * Lets paint draw overlayImage. The key 12 pause sets it only when mapFound is set, and resume
     * clears it.
     */
    public static boolean hasOverlay;
    public static boolean exitRequested;
    /**
     * Ticks left before the level loop ends. While it is nonzero, tick runs no player actions. At
     * 1, paint blanks the view, and in phase 0 the vignette closes as it falls.
     */
    public static short countdown;
    /**
     * World point that the vignette opening is placed around. The clear box is 30 wide and 43 tall
     * before widening.
     */
    public static short anchorX;
    public static short anchorY;
    /**
     * subState steps updateHint through its stages, and subTimer counts ticks within a stage.
     */
    private static byte subState;
    private static short subTimer;
    /**
     * While set, paint shows a blinking hint badge, and key 13 opens message hintIndex instead of
     * the inventory.
     */
    public static boolean hintShown;
    public static short hintIndex;
    /**
     * Two entries per level: the first hint, then the hint shown after FLAG_OBJECTIVES_DONE and
     * FLAG_HOSTAGES_FREED are both set. -1 means no hint.
     */
    private static final byte[] hintTable = new byte[]{
        -1, 17, 22, 23, 27, 28, 40, 37, 39, 28,
        -1, 19, 40, 37, 39, 28, -1, 28, -1, -1};
    /**
     * delayedMessage is the message tick opens once messageDelay runs out.
     */
    public static byte messageDelay;
    public static byte delayedMessage;
    /**
     * While set, tick ignores player input and only follows the player, and paint draws black bars
     * over the top 8 rows and from row 88 down.
     */
    public static boolean showingMessage;
    public static short shotsFired;
    /**
     * Set by showCursor. paint then draws the aim cursor on every frame until resetLevel clears
     * it.
     */
    public static boolean cursorShown;
    /**
     * While set, paint draws only the text 137 banner. runGame sets it around a single render
     * before leaving the title or level 0.
     */
    public static boolean frozen;
    /**
     * Ten columns created by drawWaves on first use, with heights in 8.8 fixed point. The end
     * screen sets both arrays to null so the next drawWaves starts again from the top.
     */
    public static int[] wavePhase;
    public static short[] waveSpeed;
    /**
     * Goal ids for the current level, or -1 for an empty slot, as set by loadGoals.
     */
    public static byte goal1;
    public static byte goal2;
    public static byte goal3;
    public static byte goalCount;
    /**
     * One row per levelIndex, giving ids passed to isGoalMet. loadGoals uses at most the first
     * three.
     */
    public static final byte[][] goals = new byte[][]{
        new byte[]{7},
        new byte[]{8, 9, 7},
        new byte[]{11},
        new byte[]{4, 10, 12},
        new byte[]{10, 13},
        new byte[]{9, 16},
        new byte[]{5, 18, 4},
        new byte[]{9, 17, 19},
        new byte[]{17, 15},
        new byte[]{19}};
    // Key sequence that unlocks the secret mode
    public static final byte[] cheatCode = new byte[]{3, 9, 6, 2, 6, 4, 8, 3};
    /**
     * How many keys of cheatCode have been matched in a row so far.
     */
    private static byte cheatIndex = 0;
    public static boolean ammoLow;
    public static boolean mapFound;
    /**
     * Each image is loaded by the state that shows it and set to null afterwards so System.gc can
     * reclaim it.
     */
    public static Image logoImage;
    public static Image titleTextImage;
    public static Image mosImage;
    public static Image dmImage;
    public static Image foxImage;
    public static Image titleImage;
    public static Image overlayImage;
    public static final byte[] optionLabels = new byte[]{
        57, 58, 59, 60, 62, 58, 57, 58,
        58, 57, 57, 57, 57, 57, 58, 57};
    public static byte[][] messageTable;
    public static byte medals;
    /**
     * Health as shown on the bar. adjustHealth(0) moves it toward player.health over several
     * calls.
     */
    public static short displayedHealth;
    public static short cooldown;
    public static short ammo;
    public static byte lives;
    public static byte healthBarImage;
    /**
     * Offset of the width byte inside frameData for the health bar frame. adjustHealth overwrites
     * that byte to resize the bar.
     */
    public static byte healthBarWidthAt;
    public static byte healthBarWidth;
    public static byte grenades;
    /**
     * Ticks the grenade key has been held from idle. 0 means no charge is in progress.
     */
    public static byte chargeTicks;
    public static boolean fadeOut;
    /**
     * objectivesLeft and hostagesLeft are loaded from levelStats. FLAG_OBJECTIVES_DONE and
     * FLAG_HOSTAGES_FREED track when each one is zero.
     */
    public static byte objectivesLeft;
    public static byte hostagesLeft;
    /**
     * Progress bar drawn below the player while visible. updatePlayerState ignores direction keys
     * during that time.
     */
    public static boolean bubbleVisible;
    public static int bubbleValue;
    public static int bubbleMax;

    /**
     * Blocks until running is cleared. Each case runs its own inner loop and leaves by calling
     * setState, after which the outer switch picks up the new state. Resources are unloaded only
     * on exit.
     */
    public static final void runGame() {
        frozen = false;
        gameLoop = DieHard.canvas;
        running = true;
        setState(0, 0, false);
        while (running) {
            switch (state) {
                case 0: {
                    try {
                        // If either image fails to load, the exception is dropped and the field
                        // stays null. Screen 0 paint tests titleTextImage for null before drawing
                        // it.
                        logoImage = Image.createImage("/logo.png");
                        titleTextImage = Image.createImage("/titlede.png");
                    } catch (Exception e) {
                    }
                    needsRedraw = true;
                    fadeTarget = 0;
                    fadeStep = 0;
                    // The canvas runs on its own thread at priority 10, the highest Java allows,
                    // while this thread loads every resource.
                    Thread t;
                    (t = new Thread(gameLoop)).setPriority(10);
                    t.start();
                    GameResources.loadAll();
                    Sprite.init();
                    // The health bar frame record begins at frameIndex[19] * 6, and byte 2 of that
                    // record is treated as its width. A record number of 3, for example, gives
                    // offset 20.
                    healthBarImage = GameResources.frameIndex[18];
                    healthBarWidthAt = (byte) (GameResources.frameIndex[19] * 6 + 2);
                    healthBarWidth = GameResources.frameData[healthBarImage][healthBarWidthAt];
                    // The next state is chosen before loading is cleared, so it is already set
                    // when the loader thread sees the flag.
                    setState(1, 1, false);
                    gameLoop.loading = false;
                    // Spins until the thread started above has finished. Clearing loading just
                    // before is the only signal given to it here.
                    while (t.isAlive()) {
                    }
                    break;
                }
                // States 1 and 7 both show the fox screen. State 1 holds it for 3 seconds and
                // moves on to state 2. State 7 holds it for 5 seconds and then stops both loops,
                // which ends the game.
                case 1:
                case 7: {
                    byte[] readFox;
                    foxImage = Image.createImage(readFox = GameResources.readResource("fox.png"), 0, readFox.length);
                    long end = state == 7 ? System.currentTimeMillis() + 5000L : System.currentTimeMillis() + 3000L;
                    // Each pass steps and renders the canvas. The screen stays up until the canvas
                    // clock now passes end.
                    for (needsRedraw = true; gameLoop.now < end; gameLoop.render()) {
                        gameLoop.step();
                    }
                    foxImage = null;
                    if (state == 7) {
                        loopActive = false;
                        running = false;
                    } else {
                        setState(2, 2, false);
                    }
                    System.gc();
                    break;
                }
                case 2: {
                    byte[] readMos;
                    mosImage = Image.createImage(readMos = GameResources.readResource("mos.png"), 0, readMos.length);
                    long end = System.currentTimeMillis() + 2000L;
                    // Passing -1 keeps state 2 but switches the screen and sets needsRedraw.
                    for (setState(-1, 2, true); gameLoop.now < end; gameLoop.render()) {
                        gameLoop.step();
                    }
                    setState(3, 3, false);
                    mosImage = null;
                    System.gc();
                    break;
                }
                case 3: {
                    byte[] readDm;
                    dmImage = Image.createImage(readDm = GameResources.readResource("dm.png"), 0, readDm.length);
                    long end = System.currentTimeMillis() + 2000L;
                    for (setState(-1, 3, true); gameLoop.now < end; gameLoop.render()) {
                        gameLoop.step();
                    }
                    setState(4, 4, false);
                    dmImage = null;
                    System.gc();
                    break;
                }
                case 4: {
                    byte[] readTitle;
                    titleImage = Image.createImage(readTitle = GameResources.readResource("title.png"), 0, readTitle.length);
                    loopActive = true;
                    needsRedraw = true;
                    GameResources.initMenu();
                    GameResources.setMenu(0);
                    GameResources.stopSounds();
                    GameResources.queueSound(0);
                    // There is no sleep here while input is not ready, unlike the level loop. The
                    // loop simply retries.
                    while (loopActive) {
                        if (!InputKeys.ready) {
                            continue;
                        }
                        // The cheat sequence is checked only on the title menu.
                        updateCheat();
                        gameLoop.step();
                        InputKeys.poll();
                        GameResources.updateMenu();
                        GameResources.playQueuedSound();
                        gameLoop.render();
                    }
                    frozen = true;
                    gameLoop.render();
                    frozen = false;
                    GameResources.stopSounds();
                    titleImage = null;
                    break;
                }
                case 5: {
                    // levelIndex 127 skips map loading and resetLevel, and only sets the loop
                    // flags.
                    if (levelIndex == 127) {
                        exitRequested = true;
                        loopActive = true;
                    } else {
                        MapCamera.setLevel(levelIndex);
                        // Level 0 begins a new game through resetPlayer, which resets flags,
                        // lives, ammo and damage.
                        if (levelIndex == 0) {
                            resetPlayer();
                        } else if (levelIndex == 1) {
                            keyCount = 1;
                        }
                        flashTimer = 0;
                        flashIndex = 0;
                        focusSprite = null;
                        playerSprite = null;
                        // The 128 and 256 flag bits last for one level only.
                        flags &= ~(FLAG_ONEHUNDREDTWENTYEIGHT | FLAG_TWOHUNDREDFIFTYSIX);
                        resetLevel();
                        if (levelIndex == 0) {
                            // Set after resetLevel so that level 0 flashes text 28 about 50 ticks
                            // in.
                            hintTimer = 50;
                        }
                    }
                    setState(5, 5, false);
                    // The time limit and the level 5 bonus are off at every level start until an
                    // event sets them.
                    for (deadline = -1L, bonusTimer = -1; loopActive; ) {
                        try {
                            // If input is not ready, the loop sleeps 100 ms, then tries again.
                            if (!InputKeys.ready) {
                                try {
                                    Thread.sleep(100L);
                                } catch (Exception e) {
                                }
                            } else {
                                gameLoop.step();
                                InputKeys.poll();
                                if (!paused) {
                                    // The frame on which countdown reaches 0 breaks out at once,
                                    // so tick, the world update and rendering are skipped for that
                                    // frame.
                                    if (countdown > 0) {
                                        if (--countdown == 0) {
                                            loopActive = false;
                                            break;
                                        }
                                        if ((phase == 3 || phase == 4)
                                                && (countdown & 31) == 0) {
                                            MapCamera.emitDust(player.posX + GameResources.randomRange(-32, 32), player.posY + GameResources.randomRange(0, 32));
                                        }
                                    }
                                    if (countdown == 0) {
                                        // Expiry has different effects per level. Level 5 starts
                                        // the bonus once, and level 8 kills the player unless
                                        // stateFlags bit 64 is set. On other levels nothing
                                        // happens.
                                        if (deadline != -1L && deadline < System.currentTimeMillis()) {
                                            if (levelIndex == 5) {
                                                if (bonusTimer == -1) {
                                                    bonusTimer = 50;
                                                }
                                            } else if (levelIndex == 8 && (player.stateFlags & 64) == 0) {
                                                player.setAnim((byte) 10);
                                                player.health = 0;
                                            }
                                        }
                                    }
                                    if (exitRequested) {
                                        exitRequested = false;
                                    }
                                    // Hint timers do not advance while the inventory is open.
                                    if (!inventoryOpen) {
                                        updateHint();
                                    }
                                    tick();
                                    // The world is not updated while the inventory is open, or
                                    // while a message box that is not timed is open.
                                    if ((!messageOpen || GameResources.timedMessage) && !inventoryOpen) {
                                        MapCamera.update();
                                    }
                                } else {
                                    // While paused, only the menu runs, and the up and down keys
                                    // scroll the map overlay.
                                    GameResources.updateMenu();
                                    if (hasOverlay && overlayImage != null) {
                                        if (InputKeys.held(InputKeys.upKeys) && scrollY > 0) {
                                            --scrollY;
                                        }
                                        // Scrolling is limited so the 66-pixel window paint draws
                                        // stays inside the overlay image.
                                        if (InputKeys.held(InputKeys.downKeys) && scrollY + 66 < overlayImage.getHeight()) {
                                            ++scrollY;
                                        }
                                    }
                                }
                                GameResources.playQueuedSound();
                                needsRedraw = true;
                                gameLoop.render();
                            }
                        } catch (Exception pe) {
                            System.out.println(pe);
                        }
                    }
                    // On leaving level 0, the text 137 banner is rendered once.
                    if (levelIndex == 0) {
                        frozen = true;
                        gameLoop.render();
                        frozen = false;
                    }
                    // A normal level releases its map, message and sprite references here, before
                    // the outcome is handled.
                    if (levelIndex < 127) {
                        focusSprite = null;
                        playerSprite = null;
                        GameResources.closeMessage();
                        MapCamera.endLevel();
                        targetSprite = null;
                        player = null;
                    }
                    // phase 0 counts as success. The score is compared with this level's best
                    // before levelIndex is advanced.
                    if (phase == 0) {
                        GameResources.unlocked = true;
                        byte score;
                        if ((score = computeScore()) > GameResources.bestScores[levelIndex]) {
                            GameResources.bestScores[levelIndex] = score;
                        }
                        // levelIndex now points at the next level. Reaching
                        // GameResources.levelReached raises it and starts the next level at once.
                        // Replaying an earlier level returns to the title menu.
                        System.out.println(++levelIndex + " " + GameResources.levelReached);
                        if (levelIndex >= GameResources.levelReached) {
                            GameResources.levelReached = levelIndex;
                            setState(5, 5, false);
                        } else {
                            paused = false;
                            setState(4, 4, true);
                        }
                        // Saving happens after the level counters and next state are set, so it
                        // records the advanced levelIndex.
                        GameResources.saveGame();
                    } else if (phase == 1 || phase == 4) {
                        // A retry starts with ammo at least 25.
                        if (ammo < 25) {
                            ammo = 25;
                        }
                        setState(5, 5, false);
                    } else if (phase == 2 || phase == 3) {
                        // Phases 2 and 3 show the end screen, and state 6 then returns to the
                        // title.
                        setState(6, 6, false);
                    } else if (phase == 5) {
                        paused = false;
                        setState(4, 4, true);
                    } else if (phase == 6) {
                        byte score;
                        if ((score = computeScore()) > GameResources.bestScores[levelIndex]) {
                            GameResources.bestScores[levelIndex] = score;
                        }
                        GameResources.saveGame();
                        setState(6, 6, false);
                    }
                    // Every outcome except 0 and 7 restores the values snapshotted at level start,
                    // so items gained in a failed attempt are lost.
                    if (phase != 0 && phase != 7) {
                        shotDamage = shotDamageAtStart;
                        savedStone = savedStoneCarry;
                        keyCount = keyCountAtStart;
                        fileCount = fileCountAtStart;
                    }
                    // Phase 7 resumes from GameResources.levelReached and returns to the title menu
                    // after saving.
                    if (phase == 7) {
                        levelIndex = GameResources.levelReached;
                        GameResources.saveGame();
                        GameResources.setMenu(0);
                        setState(4, 4, true);
                    }
                    break;
                }
                case 6: {
                    // The end screen lasts 6 seconds. Each fire press removes 3 seconds, so two
                    // presses end it.
                    long start = System.currentTimeMillis() + 6000L;
                    for (needsRedraw = true; gameLoop.now < start; ) {
                        gameLoop.step();
                        InputKeys.poll();
                        gameLoop.render();
                        if (InputKeys.wasPressed(InputKeys.fireKeys)) {
                            start -= 3000L;
                        }
                    }
                    paused = false;
                    wavePhase = null;
                    waveSpeed = null;
                    setState(4, 4, false);
                    break;
                }
            }
        }
        needsRedraw = false;
        GameResources.unloadAll();
    }

    /**
     * Draws nothing unless frozen or needsRedraw is set. frozen draws only the banner and takes
     * priority over screen.
     */
    public static final void paint(Graphics g) {
        if (frozen) {
            drawBanner(g, 48);
        } else if (needsRedraw) {
            switch (screen) {
                // The window runs from row cy to cy + imgHalf. The logo is first drawn with its
                // lower half filling that window. Its upper half is then drawn over a strip of
                // clipH rows that grows upward from the window's bottom edge.
                case 0: {
                    g.setColor(0);
                    g.setClip(0, 0, 130, 130);
                    g.fillRect(0, 0, 132, 132);
                    if (fadeStep < fadeTarget) {
                        ++fadeStep;
                    }
                    int imgHalf = logoImage.getHeight() >> 1;
                    int cy = 130 - imgHalf >> 1;
                    g.setClip(0, cy, 130, imgHalf);
                    g.drawImage(logoImage, 65, cy - imgHalf, 17);
                    InputKeys.resetClip(g);
                    g.setColor(0);
                    g.fillRect(0, cy + imgHalf, 130, 16);
                    g.fillRect(0, cy - imgHalf, 130, imgHalf);
                    int clipH;
                    // clipH is imgHalf * fadeStep / 35 in 8.8 fixed point. With imgHalf 35, (35 <<
                    // 8) / 35 = 256, so clipH equals fadeStep and the strip is full after 35
                    // steps. Fewer than 2 rows are not drawn.
                    if ((clipH = (imgHalf << 8) / 35 * fadeStep >> 8) >= 2) {
                        g.setClip(0, cy + (imgHalf - clipH), 130, clipH);
                        g.drawImage(logoImage, 65, cy, 17);
                    }
                    InputKeys.resetClip(g);
                    g.setColor(0);
                    g.fillRect(0, cy + imgHalf, 130, 16);
                    g.fillRect(0, cy - imgHalf, 130, imgHalf);
                    InputKeys.resetClip(g);
                    g.setColor(0);
                    g.fillRect(0, cy + imgHalf, 130, 16);
                    g.fillRect(0, cy - imgHalf, 130, imgHalf);
                    InputKeys.resetClip(g);
                    if (titleTextImage != null) {
                        // Anchor 17 is TOP | HCENTER, so x 65 centres the image on the 130-pixel
                        // screen.
                        g.drawImage(titleTextImage, 65, cy + imgHalf + 8, 17);
                    }
                    if (GameResources.smallFont != null) {
                        InputKeys.resetClip(g);
                        GameResources.smallFont.drawString(g, GameResources.texts[103], 130 - GameResources.smallFont.stringWidth(GameResources.texts[103]) >> 1, 130 - (GameResources.smallFont.lineHeight() << 2), 0);
                        GameResources.smallFont.drawString(g, GameResources.texts[104], 130 - GameResources.smallFont.stringWidth(GameResources.texts[104]) >> 1, 130 - GameResources.smallFont.lineHeight() * 3, 0);
                    }
                    break;
                }
                case 1: {
                    g.setColor(0);
                    g.fillRect(0, 0, 130, 130);
                    g.drawImage(foxImage, 0, 0, 20);
                    InputKeys.resetClip(g);
                    GameResources.smallFont.drawString(g, GameResources.texts[103], 130 - GameResources.smallFont.stringWidth(GameResources.texts[103]) >> 1, 130 - GameResources.smallFont.lineHeight() * 3 - 3, 0);
                    GameResources.smallFont.drawString(g, GameResources.texts[104], 130 - GameResources.smallFont.stringWidth(GameResources.texts[104]) >> 1, 130 - (GameResources.smallFont.lineHeight() + GameResources.smallFont.lineHeight()) - 3, 0);
                    break;
                }
                case 2: {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 130, 130);
                    // Anchor 3 is HCENTER | VCENTER, which centres the splash image at 65, 65.
                    g.drawImage(mosImage, 65, 65, 3);
                    break;
                }
                case 3: {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 130, 130);
                    g.drawImage(dmImage, 65, 65, 3);
                    break;
                }
                case 4: {
                    g.setColor(0);
                    g.setClip(0, 0, 130, 130);
                    g.fillRect(0, 0, 132, 132);
                    InputKeys.resetClip(g);
                    // Anchor 24 is TOP | RIGHT, so the title picture is aligned to the right edge.
                    // The bottom 30 rows are then blacked out for the menu.
                    g.drawImage(titleImage, 130, 0, 24);
                    InputKeys.resetClip(g);
                    g.setColor(0);
                    g.fillRect(0, 100, 130, 30);
                    GameResources.drawMenu(g);
                    // The logo is hidden while menu type 51 is showing. Otherwise the top half of
                    // the logo is placed higher when the title text image is also shown.
                    if (GameResources.menuType != 51) {
                        if (titleTextImage == null) {
                            g.setClip(0, 72, 130, logoImage.getHeight() >> 1);
                            g.drawImage(logoImage, 65, 72, 17);
                        } else {
                            g.setClip(0, 64, 130, logoImage.getHeight() >> 1);
                            g.drawImage(logoImage, 65, 64, 17);
                            InputKeys.resetClip(g);
                            g.drawImage(titleTextImage, 65, 72 + (logoImage.getHeight() >> 1) - 2, 17);
                        }
                    }
                    break;
                }
                case 5: {
                    // While playing, the screen is cleared on every paint. While paused, the last
                    // game frame is left behind the menu.
                    if (!paused) {
                        InputKeys.resetClip(g);
                        g.setColor(0);
                        g.fillRect(0, 0, 130, 130);
                    }
                    if (!paintedFrame) {
                        g.setColor(0);
                        g.setClip(0, 0, 130, 130);
                        g.fillRect(0, 0, 132, 132);
                        paintedFrame = true;
                        break;
                    }
                    // The play view starts 17 rows down and is 96 rows tall. The matching
                    // translate back comes after the catch, so it runs even if drawing throws.
                    g.translate(0, 17);
                    try {
                        InputKeys.prepare(g);
                        if (!paused) {
                            // On the last countdown tick, the view is blanked before the map is
                            // painted.
                            if (countdown == 1) {
                                g.setColor(0);
                                g.fillRect(0, 0, 130, 96);
                            }
                            InputKeys.prepare(g);
                            MapCamera.paint(g);
                            InputKeys.prepare(g);
                            if (levelIndex < 127) {
                                if (bubbleVisible) {
                                    // The bar is 50 pixels wide, centred on the player and 8
                                    // pixels below the player position.
                                    drawProgressBar(g, player.posX - MapCamera.offsetX - 25, player.posY - MapCamera.offsetY + 8, 50, 7, bubbleValue, bubbleMax);
                                }
                                InputKeys.prepare(g);
                                if (messageOpen) {
                                    GameResources.drawMessageBox(g, 8, 32, (byte) 0);
                                }
                                if (inventoryOpen && !messageOpen) {
                                    GameResources.drawPausePanel(g);
                                }
                                GameResources.drawSlots(g);
                                if (hintShown && !messageOpen) {
                                    // Drawing the hint badge also clears
                                    // GameResources.timedMessage. Frame 16 blinks, shown for 4
                                    // frames and hidden for 4, following frameCount bit 2.
                                    GameResources.timedMessage = false;
                                    GameResources.drawRightLabel(g, 61);
                                    if ((InputKeys.frameCount & 4) == 0) {
                                        GameResources.drawFrame(g, 16, 0, 130 - (GameResources.frameWidth(16) + 8), 8);
                                    }
                                }
                                if (cursorShown) {
                                    drawAim(g);
                                }
                                if (deadline != -1L && !inventoryOpen) {
                                    // The cast applies to the millisecond difference, and the
                                    // division then gives whole seconds left. A deadline already
                                    // past shows 0:00.
                                    tempValue = (int) (deadline - System.currentTimeMillis()) / 1000;
                                    if (tempValue < 0) {
                                        tempValue = 0;
                                    }
                                    drawTimer(g, tempValue, 57, 0);
                                }
                            }
                        } else {
                            GameResources.drawMenu(g);
                        }
                        if (levelIndex < 127) {
                            if (flashTimer > 0 && !inventoryOpen) {
                                InputKeys.prepare(g);
                                --flashTimer;
                                // Each paint uses up one unit of flashTimer, so the text stays up
                                // for that many paints, whatever the tick rate.
                                GameResources.smallFont.drawWrapped(g, GameResources.texts[flashIndex], focusSprite.posX - MapCamera.offsetX, focusSprite.posY - MapCamera.offsetY - 24, 0, 0,
                                        96);
                            }
                            if (bonusTimer > 0) {
                                // The text 1 banner shows while more than 10 paints are left. The
                                // final 10 paints are blank, and then message 35 opens.
                                if (bonusTimer > 10) {
                                    InputKeys.prepare(g);
                                    GameResources.smallFont.drawString(g, GameResources.texts[1], 8, 8, 0);
                                }
                                if (--bonusTimer == 0) {
                                    GameResources.showMessageAt(35, 98, 64, 5);
                                }
                            }
                            if (hasOverlay && overlayImage != null) {
                                // The map overlay is shown through a 66-row window at row 4, with
                                // the image shifted up by scrollY.
                                g.setClip(0, 4, 130, 66);
                                g.drawImage(overlayImage, 65, 4 - scrollY, 17);
                                // The arrows are drawn on 3 of every 4 frames. The up arrow
                                // appears when the map can scroll up, and the down arrow when more
                                // of the image lies below the window.
                                if ((InputKeys.frameCount & 3) != 0) {
                                    g.setColor(0xffff0000);
                                    // Scroll arrows
                                    if (scrollY > 0) {
                                        tempValue = 65;
                                        g.drawLine(tempValue, 4, tempValue, 4);
                                        g.drawLine(tempValue - 1, 5, tempValue + 1, 5);
                                        g.drawLine(tempValue - 2, 6, tempValue + 2, 6);
                                        g.drawLine(tempValue - 3, 7, tempValue + 3, 7);
                                    }
                                    if (scrollY < overlayImage.getHeight() - 66) {
                                        tempValue = 65;
                                        g.drawLine(tempValue, 70, tempValue, 70);
                                        g.drawLine(tempValue - 1, 69, tempValue + 1, 69);
                                        g.drawLine(tempValue - 2, 68, tempValue + 2, 68);
                                        g.drawLine(tempValue - 3, 67, tempValue + 3, 67);
                                    }
                                }
                            }
                            // The opening vignette on levels after 0 uses hintTimer - 16 as
                            // progress. It stays closed for the first 16 paints, then widens 2
                            // pixels per side per paint. At hintTimer 20, progress is 4 and the
                            // margin is 8.
                            if (hintTimer > -1 && hintTimer < 80 && levelIndex != 0) {
                                drawVignette(g, hintTimer - 16);
                                if (++hintTimer == 80) {
                                    hintTimer = -1;
                                }
                            } else if (countdown != 0 && phase == 0) {
                                drawVignette(g, countdown - 32);
                            }
                            if (showingMessage) {
                                InputKeys.prepare(g);
                                g.setColor(0);
                                g.fillRect(0, 0, 130, 8);
                                g.fillRect(0, 88, 130, 96);
                            }
                            if (flashing) {
                                drawWaves(g);
                            }
                        }
                    } catch (Exception e) {
                    }
                    g.translate(0, -17);
                    break;
                }
                case 6: {
                    g.translate(0, 17);
                    InputKeys.prepare(g);
                    if (flashing) {
                        drawWaves(g);
                    }
                    // tempValue picks text 133 for phase 6 and text 112 otherwise. Text 112 is
                    // raised by two line heights above row 48.
                    GameResources.smallFont.drawString(g, GameResources.texts[tempValue = phase == 6 ? 133 : 112], 130 - GameResources.smallFont.stringWidth(GameResources.texts[tempValue]) >> 1, tempValue == 112 ? 48 - (GameResources.smallFont.lineHeight() << 1) : 48, 0);
                    g.translate(0, -17);
                    break;
                }
                case 7: {
                    g.setColor(0);
                    g.fillRect(0, 0, 130, 130);
                    g.drawImage(foxImage, 0, 0, 20);
                    InputKeys.resetClip(g);
                    // Screen 7 shows three centred lines, texts 105 to 107, above the bottom edge,
                    // one line height apart.
                    GameResources.smallFont.drawString(g, GameResources.texts[105], 130 - GameResources.smallFont.stringWidth(GameResources.texts[105]) >> 1, 130 - GameResources.smallFont.lineHeight() * 3 - 3, 0);
                    GameResources.smallFont.drawString(g, GameResources.texts[106], 130 - GameResources.smallFont.stringWidth(GameResources.texts[106]) >> 1, 130 - (GameResources.smallFont.lineHeight() + GameResources.smallFont.lineHeight()) - 3, 0);
                    GameResources.smallFont.drawString(g, GameResources.texts[107], 130 - GameResources.smallFont.stringWidth(GameResources.texts[107]) >> 1, 130 - GameResources.smallFont.lineHeight() - 3, 0);
                }
            }
        }
    }

    // Horizontal banner with red borders showing text 137
    private static void drawBanner(Graphics g, int startY) {
        // Fills a black strip one line tall plus 2 pixels, with red lines on both edges, and
        // centres text 137 inside it.
        InputKeys.resetClip(g);
        g.setColor(0);
        g.fillRect(0, startY + 1, 130, GameResources.smallFont.lineHeight() + 2);
        g.setColor(0xffff0000);
        g.drawLine(0, startY, 130, startY);
        g.drawLine(0, startY + GameResources.smallFont.lineHeight() + 3, 130, startY + GameResources.smallFont.lineHeight() + 3);
        GameResources.smallFont.drawString(g, GameResources.texts[137], 130 - GameResources.smallFont.stringWidth(GameResources.texts[137]) >> 1, startY + 1, 0);
    }

    /**
     * Blacks out four rectangles around a 30 by 43 box at the anchor's view position, leaving a
     * clear opening. progress below 0 counts as 0. Each unit widens every side by 2 pixels, so
     * progress 5 clears from px - 10 to px + 40.
     */
    private static void drawVignette(Graphics g, int progress) {
        int px = anchorX - MapCamera.offsetX;
        int py = anchorY - MapCamera.offsetY;
        InputKeys.prepare(g);
        g.setColor(0);
        tempValue = progress;
        if (tempValue < 0) {
            tempValue = 0;
        }
        tempValue <<= 1;
        g.fillRect(0, 0, 130, anchorY - MapCamera.offsetY - tempValue);
        g.fillRect(0, py + 43 + tempValue, 130, 96 - (py + 43) - tempValue);
        g.fillRect(0, 0, px - tempValue, 96);
        g.fillRect(px + 30 + tempValue, 0, 130 - (px + 30) - tempValue, 96);
    }

    private static void drawAim(Graphics g) {
        // While aiming a grenade by hand, the cursor jumps straight to the target, and frame 25 is
        // drawn.
        if (player.action == 5) {
            cursorX = targetX;
            cursorY = targetY;
            GameResources.drawFrame(g, 25, 0, cursorX - MapCamera.offsetX, cursorY - MapCamera.offsetY);
        } else {
            // Frame 25 is drawn when a sprite is locked and frame 24 when aiming at open ground.
            GameResources.drawFrame(g, targetSprite == null ? 24 : 25, 0, cursorX - MapCamera.offsetX, cursorY - MapCamera.offsetY);
            if ((InputKeys.frameCount & 3) == 0) {
                // The cursor moves half the remaining distance per paint. From 0 toward 20 it goes
                // to 10, then 15, then 17. When frameCount bits 0 and 1 are both clear, a random
                // offset is added to the target first.
                cursorX += targetX + GameResources.randomRange(-1, 4) - cursorX >> 1;
                cursorY += targetY + GameResources.randomRange(-1, 4) - cursorY >> 1;
            } else {
                cursorX += targetX - cursorX >> 1;
                cursorY += targetY - cursorY >> 1;
            }
        }
    }

    /**
     * Repeated calls do nothing while already paused, so lastTickTime keeps the first pause time
     * and the menu is set only once.
     */
    public static final void pause() {
        if (!paused) {
            scrollY = 0;
            lastTickTime = System.currentTimeMillis();
            paused = true;
            GameResources.setMenu(7);
        }
    }

    /**
     * Moves deadline forward by the time spent paused. For example, 4000 ms paused adds 4000 ms,
     * so the time limit does not run during the pause.
     */
    public static final void resume() {
        hasOverlay = false;
        paused = false;
        if (deadline != -1L) {
            deadline += System.currentTimeMillis() - lastTickTime;
        }
    }

    /**
     * intro decides whether the new screen is drawn right away. Every call resets paintedFrame, so
     * the next screen 5 paint starts by clearing.
     */
    public static final void setState(int state, int screen, boolean intro) {
        if (screen != -1) {
            GameMain.screen = screen;
        }
        if (state != -1) {
            GameMain.state = state;
        }
        needsRedraw = intro;
        paintedFrame = false;
    }

    /**
     * Returns one of 8 directions clockwise from 0 for up: 1 up-right, 2 right, 3 down-right, 4
     * down, 5 down-left, 6 left, 7 up-left. Returns -1 when no arrow is held. Up is checked before
     * down and left before right.
     */
    private static byte readDirection() {
        if (InputKeys.held(InputKeys.upKeys)) {
            if (InputKeys.held(InputKeys.leftKeys)) {
                return 7;
            }
            if (InputKeys.held(InputKeys.rightKeys)) {
                return 1;
            }
            return 0;
        }
        if (InputKeys.held(InputKeys.downKeys)) {
            if (InputKeys.held(InputKeys.leftKeys)) {
                return 5;
            }
            if (InputKeys.held(InputKeys.rightKeys)) {
                return 3;
            }
            return 4;
        }
        if (InputKeys.held(InputKeys.leftKeys)) {
            return 6;
        }
        if (InputKeys.held(InputKeys.rightKeys)) {
            return 2;
        }
        return -1;
    }

    /**
     * An amount of 0 only animates the bar. Any other amount changes player.health, unless
     * stateFlags bit 64 is set.
     */
    public static final void adjustHealth(int amount) {
        if (amount == 0) {
            if (displayedHealth > player.health) {
                // Each call closes one eighth of the gap plus 1. From 200 toward 120, the gap of
                // 80 gives 80 >> 3 = 10, plus 1, so 189.
                displayedHealth = (short) (displayedHealth - ((displayedHealth - player.health >> 3) + 1));
            } else if (displayedHealth < player.health) {
                displayedHealth = (short) (displayedHealth + ((player.health - displayedHealth >> 3) + 1));
            }
            // Scales 0..200 health onto healthBarWidth. healthBarWidth was read from this same
            // entry at startup, before any write here, so it stays the full-scale reference. At
            // health 100 the entry holds healthBarWidth / 2.
            GameResources.frameData[healthBarImage][healthBarWidthAt] =
                    (byte) (displayedHealth * healthBarWidth / 200);
        } else if ((player.stateFlags & 64) == 0) {
            // Health is kept between 0 and 200. Animation 9 is set only when the sum goes below 0.
            // Landing exactly on 0 leaves the animation unchanged.
            player.health += amount;
            if (player.health < 0) {
                player.health = 0;
                player.setAnim((byte) 9);
            } else if (player.health > 200) {
                player.health = 200;
            }
            GameResources.animateSlot(0, true);
        }
    }

    /**
     * Called at the start of every loaded level. It clears per-level counters, binds player to
     * sprite 0 and loads this level's counts and goals.
     */
    private static void resetLevel() {
        InputKeys.frameCount = 0;
        graceTimer = 0;
        shotsFired = 0;
        wood = 0;
        stone = 0;
        metal = 0;
        potion = 0;
        gold = 0;
        hasKey = 0;
        hasMap = 0;
        subState = 0;
        subTimer = 0;
        cooldown = 0;
        Sprite.lastId = -1;
        exitRequested = false;
        paused = false;
        flashing = false;
        loopActive = true;
        hasOverlay = false;
        showingMessage = false;
        countdown = 0;
        player = MapCamera.sprites[0];
        // displayedHealth takes the old health before it is set to 200, so the bar fills up from
        // the previous value.
        displayedHealth = player.health;
        playerSprite = player;
        player.health = 200;
        medals = 0;
        mapFound = false;
        starHeldTicks = 0;
        phase = 0;
        dropX = -1;
        dropY = -1;
        // levelStats holds 4 bytes per level: hostagesLeft, objectivesLeft, fileCount, keyCount.
        // Its 40 bytes cover levelIndex 0 to 9. Level 2, for example, reads indices 8 to 11.
        objectivesLeft = levelStats[(levelIndex << 2) + 1];
        hostagesLeft = levelStats[levelIndex << 2];
        fileCount = levelStats[(levelIndex << 2) + 2];
        keyCount = levelStats[(levelIndex << 2) + 3];
        // These carries snapshot the values at level start. Any outcome other than phases 0 and 7
        // copies them back after the level loop.
        shotDamageAtStart = shotDamage;
        savedStoneCarry = savedStone;
        keyCountAtStart = keyCount;
        fileCountAtStart = fileCount;
        // FLAG_OBJECTIVES_DONE mirrors objectivesLeft == 0 and FLAG_HOSTAGES_FREED mirrors
        // hostagesLeft == 0. updateHint waits for both before its second hint.
        if (objectivesLeft == 0) {
            flags |= FLAG_OBJECTIVES_DONE;
        } else {
            flags &= ~FLAG_OBJECTIVES_DONE;
        }
        if (hostagesLeft == 0) {
            flags |= FLAG_HOSTAGES_FREED;
        } else {
            flags &= ~FLAG_HOSTAGES_FREED;
        }
        bubbleVisible = false;
        cursorShown = false;
        bubbleMax = 100;
        bubbleValue = -1;
        hintShown = false;
        chargeTicks = 0;
        messageDelay = -1;
        delayedMessage = 0;
        loadGoals();
        fadeOut = false;
        // A level always starts with at least 25 ammo.
        if (ammo < 25) {
            ammo = 25;
        }
    }

    /**
     * Starting values for a new game. It is called only when level 0 begins.
     */
    public static final void resetPlayer() {
        flags = 0;
        shotDamage = 25;
        savedStone = 18;
        ammo = 15;
        lives = 3;
        medals = 0;
        grenades = 0;
        fadeOut = false;
        fileCount = 0;
        keyCount = 0;
        ammoLow = false;
    }

    /**
     * Does nothing while the progress bar shows or while aiming (action 5). Actions 0 and 3 are
     * the standing forms of 1 and 4. Releasing the arrows moves 1 to 0 and 4 to 3. Pressing the
     * facing direction moves them back.
     */
    public static final void updatePlayerState() {
        if (!bubbleVisible && player.action != 5) {
            byte dir;
            if ((dir = readDirection()) == -1) {
                if (player.action == 1) {
                    player.stanceAnim.play((byte) 7);
                    player.moveAnim.play((byte) 0);
                    player.action = 0;
                } else if (player.action == 4) {
                    player.stanceAnim.play((byte) 7);
                    player.action = 3;
                }
            } else if (dir == player.direction) {
                if (player.action == 0) {
                    player.stanceAnim.play((byte) 8);
                    player.moveAnim.play((byte) 1);
                    player.action = 1;
                    player.setTarget((short) 320, (short) 240);
                } else if (player.action == 3) {
                    player.stanceAnim.play((byte) 8);
                    player.action = 4;
                    player.setTarget((short) 320, (short) 240);
                } else if (player.action != 2 && player.action != 7) {
                    player.setTarget((short) 320, (short) 240);
                }
            } else {
                // A different direction turns the player without changing the action, except in
                // action 2, where the facing is kept.
                if (player.action != 2) {
                    player.direction = dir;
                }
                if (player.action != 1 && player.action != 2) {
                    player.setTarget((short) 320, (short) 240);
                }
            }
        }
    }

    /**
     * Refreshes the target on every call, even on frames that do not fire, so the aim follows the
     * player.
     */
    private static void fireShot() {
        findTarget(40);
        // A shot is fired only on the frame actionStep is 1, and that step is then reset to 0.
        // Each shot costs 1 ammo.
        if (player.actionStep == 1) {
            ++shotsFired;
            GameResources.queueSound(1);
            player.actionStep = 0;
            ammo--;
            GameResources.animateSlot(2, false);
            // The fallback point is set to the player position before the hit is applied.
            Sprite.setFallback(player.posX, player.posY);
            if (targetSprite != null) {
                targetSprite.takeHit((byte) 14, shotDamage, (byte) -1);
            }
        }
    }

    /**
     * One player-input tick per unpaused frame. It handles timers, the cheat hold, then at most
     * one of inventory, message, hint, menu or play input, in that order.
     */
    public static final void tick() {
        if (graceTimer > 0) {
            --graceTimer;
        }
        if (levelIndex == 0) {
            if (hintTimer >= 0) {
                hintTimer--;
                if (hintTimer == -1) {
                    flashSprite((byte) 28);
                }
            }
        } else if (hintTimer != -1) {
            return;
        }
        // With stateFlags bit 64 set on the player, no input is read and the camera is not moved
        // here.
        if ((player.stateFlags & 64) == 0) {
            if (!showingMessage) {
                if (InputKeys.wasPressed(10)) {
                    starHeldTicks = 0;
                }
                // Holding key 10 long enough in secret mode grants full stock
                if (InputKeys.held(10)) {
                    if (secretUnlocked) {
                        ++starHeldTicks;
                    }
                } else {
                    // The grant happens on release, not while held. starHeldTicks only counts while
                    // secretUnlocked, so the grant needs more than 150 held ticks in secret mode.
                    // A fresh press restarts the count.
                    if (starHeldTicks > 150) {
                        flags |= FLAG_OBJECTIVES_DONE;
                        flags |= FLAG_HOSTAGES_FREED;
                        mapFound = true;
                        medals = 5;
                        fileCount = 5;
                        keyCount = 5;
                        ammo = 100;
                        grenades = 15;
                    }
                    starHeldTicks = 0;
                }
                // Key 10 is also seen by the hold counter above in the same tick.
                if (inventoryOpen) {
                    if (InputKeys.wasPressed(10)) {
                        showGoals = !showGoals;
                    }
                    if (InputKeys.wasPressed(13)) {
                        // Closing the inventory moves the deadline forward by the time it was
                        // open, as resume does.
                        if (deadline != -1L) {
                            deadline += System.currentTimeMillis() - lastTickTime;
                        }
                        showGoals = false;
                        inventoryOpen = false;
                    }
                } else if (messageOpen && !GameResources.timedMessage) {
                    if (InputKeys.held(InputKeys.upKeys)) {
                        GameResources.scrollMessage((byte) 0);
                    } else if (InputKeys.held(InputKeys.downKeys)) {
                        GameResources.scrollMessage((byte) 1);
                    }
                    if (InputKeys.wasPressed(12)) {
                        GameResources.chooseMessageOption((byte) 0);
                    }
                    if (InputKeys.wasPressed(13)) {
                        GameResources.chooseMessageOption((byte) 1);
                    }
                } else if (hintShown && InputKeys.wasPressed(13)) {
                    hintShown = false;
                    GameResources.showMessageAt(hintIndex, 98, 64, 5);
                } else if (InputKeys.wasPressed(13)) {
                    lastTickTime = System.currentTimeMillis();
                    inventoryOpen = true;
                    GameResources.animateSlot(3, false);
                    GameResources.animateSlot(4, false);
                    GameResources.animateSlot(2, false);
                    GameResources.animateSlot(1, false);
                    GameResources.animateSlot(0, false);
                } else if (InputKeys.wasPressed(12)) {
                    pause();
                    overlayImage = null;
                    // The snapshot is always taken, but it is shown only when mapFound is
                    // set.
                    overlayImage = MapCamera.snapshot();
                    if (mapFound) {
                        hasOverlay = true;
                    }
                } else {
                    // messageDelay is a tick delay. Message delayedMessage opens when it steps
                    // from 0 to -1, so a value of n waits n + 1 ticks, and -1 means nothing is
                    // pending.
                    if (messageDelay >= 0) {
                        --messageDelay;
                        if (messageDelay == -1) {
                            GameResources.showMessageAt(delayedMessage, 98, 64, 5);
                        }
                    }
                    if (cooldown > 0) {
                        --cooldown;
                    }
                    // Player actions are skipped while a level-end countdown is running.
                    if (countdown == 0) {
                        updatePlayerState();
                        switch (player.action) {
                            case 0: {
                                // Fire from standing either starts shooting or, with no ammo,
                                // shows message 41 once.
                                if (InputKeys.held(InputKeys.fireKeys)) {
                                    if (ammo > 0) {
                                        player.setAnim((byte) 3);
                                        showCursor();
                                    } else if ((flags & FLAG_AMMO_NOTICE) == 0) {
                                        flags |= FLAG_AMMO_NOTICE;
                                        GameResources.showMessageAt(41, 98, 64, 5);
                                    }
                                } else if (chargeTicks != 0) {
                                    if (InputKeys.held(0)) {
                                        ++chargeTicks;
                                        if (chargeTicks > 16) {
                                            player.setAnim((byte) 5);
                                            chargeTicks = 0;
                                        }
                                    } else {
                                        player.setAnim((byte) 6);
                                        findTarget(40);
                                        dropX = targetX;
                                        dropY = targetY;
                                        chargeTicks = 0;
                                    }
                                } else if (InputKeys.wasPressed(0) && grenades > 0) {
                                    ++chargeTicks;
                                }
                                break;
                            }
                            case 1: {
                                // Moving while holding fire switches to animation 4 and locks a
                                // target. It shows the cursor only if it is not already shown.
                                if (InputKeys.held(InputKeys.fireKeys)) {
                                    if (ammo > 0) {
                                        player.setAnim((byte) 4);
                                        if (!cursorShown) {
                                            showCursor();
                                        }
                                        findTarget(40);
                                    } else if ((flags & FLAG_AMMO_NOTICE) == 0) {
                                        flags |= FLAG_AMMO_NOTICE;
                                        GameResources.showMessageAt(41, 98, 64, 5);
                                    }
                                }
                                break;
                            }
                            case 3: {
                                // Step 4 ends the firing sequence and returns to standing.
                                if (player.actionStep == 4) {
                                    player.setAnim((byte) 0);
                                    break;
                                }
                                // Releasing fire, or running out of ammo, moves step 2 to step 3
                                // and sets stateFlags bit 32. At step 3 no further shots are
                                // fired.
                                if (player.actionStep == 2
                                        && (!InputKeys.held(InputKeys.fireKeys) || ammo == 0)) {
                                    player.actionStep = 3;
                                    player.stateFlags |= 32;
                                }
                                if (player.actionStep != 3) {
                                    fireShot();
                                    if (targetSprite != null) {
                                        player.attack(targetSprite);
                                    }
                                }
                                break;
                            }
                            case 4: {
                                // Step 4 ends moving fire and returns to moving.
                                if (player.actionStep == 4) {
                                    player.setAnim((byte) 1);
                                    break;
                                }
                                if (player.actionStep == 2
                                        && (!InputKeys.held(InputKeys.fireKeys) || ammo == 0)) {
                                    player.actionStep = 3;
                                    player.stateFlags |= 32;
                                }
                                if (player.actionStep != 3) {
                                    fireShot();
                                }
                                break;
                            }
                            case 5: {
                                // In hand aiming, fire throws, key 0 cancels, and the arrows move
                                // the target 2 pixels per tick.
                                player.aimAt(targetX, targetY);
                                if (InputKeys.wasPressed(InputKeys.fireKeys)) {
                                    player.setAnim((byte) 6);
                                    dropX = targetX;
                                    dropY = targetY;
                                } else if (InputKeys.wasPressed(0)) {
                                    chargeTicks = 0;
                                    player.setAnim((byte) 0);
                                } else {
                                    if (InputKeys.held(InputKeys.leftKeys)) {
                                        targetX -= 2;
                                        // The target stays within 64 pixels of the player on each
                                        // axis. With posX 100, targetX stays between 36 and 164.
                                        if (targetX < player.posX - 64) {
                                            targetX = player.posX - 64;
                                        }
                                    }
                                    if (InputKeys.held(InputKeys.rightKeys)) {
                                        targetX += 2;
                                        if (targetX > player.posX + 64) {
                                            targetX = player.posX + 64;
                                        }
                                    }
                                    if (InputKeys.held(InputKeys.upKeys)) {
                                        targetY -= 2;
                                        if (targetY < player.posY - 64) {
                                            targetY = player.posY - 64;
                                        }
                                    }
                                    if (InputKeys.held(InputKeys.downKeys)) {
                                        targetY += 2;
                                        if (targetY > player.posY + 64) {
                                            targetY = player.posY + 64;
                                        }
                                    }
                                }
                                break;
                            }
                            case 6: {
                                // A grenade is spent only on the frame the throw reaches step 1.
                                if (player.actionStep == 1) {
                                    --grenades;
                                    GameResources.animateSlot(1, true);
                                    Sprite shot = MapCamera.spawnSprite(11, player.posX, player.posY, -1, -1, false);
                                    // Speed is the distance divided by 18, turned into 8.8 fixed
                                    // point. A 90-pixel gap gives 5 << 8 = 1280. Integer division
                                    // drops the remainder first, so a 100-pixel gap also gives 5.
                                    shot.speedX = shot.targetSpeedX = (dropX - player.posX) / 18 << 8;
                                    shot.speedY = shot.targetSpeedY = (dropY - player.posY) / 18 << 8;
                                    player.setAnim((byte) 0);
                                }
                                break;
                            }
                            case 7: {
                                // On step 1, the player returns to standing if it has no target
                                // speed, and to moving otherwise.
                                if (player.actionStep != 1) {
                                    break;
                                }
                                if (player.targetSpeedX == 0 && player.targetSpeedY == 0) {
                                    player.setAnim((byte) 0);
                                    break;
                                }
                                player.setAnim((byte) 1);
                                break;
                            }
                        }
                        // The camera centres midway between the player and the aim point while
                        // aiming, and midway between the player and the drop point while dropX is
                        // set. Otherwise it follows the player.
                        if (player.action == 5) {
                            MapCamera.centerOn(player.posX + targetX >> 1, player.posY + targetY >> 1);
                        } else if (dropX == -1) {
                            MapCamera.follow(playerSprite);
                        } else {
                            MapCamera.centerOn(player.posX + dropX >> 1, player.posY + dropY >> 1);
                        }
                    }
                }
            } else {
                MapCamera.follow(playerSprite);
            }
        }
    }

    /**
     * Snaps the drawn cursor onto the new target so it does not ease in from an old position.
     */
    public static final void showCursor() {
        findTarget(40);
        cursorX = targetX;
        cursorY = targetY;
        cursorShown = true;
    }

    /**
     * Picks the nearest sprite that is active, has stateFlags bit 8, is visible, lacks bit 64, is
     * in range 7 and can be reached. Distance is the square of Sprite.rangeX and rangeY as the
     * range checks left them. Equal distances keep the earlier sprite, because the test is
     * strictly greater.
     */
    public static final void findTarget(int distance) {
        int bestDist = 10000000;
        targetSprite = null;
        player.lookAhead(distance);
        targetX = Sprite.aheadX;
        targetY = Sprite.aheadY;
        for (int j = 0; j < MapCamera.sprites.length; ++j) {
            if (MapCamera.sprites[j].active && (MapCamera.sprites[j].stateFlags & 8) != 0
                    && MapCamera.sprites[j].visible
                    && (MapCamera.sprites[j].stateFlags & 64) == 0
                    && player.inRange(MapCamera.sprites[j], 7)
                    && player.canReach(MapCamera.sprites[j])
                    && bestDist > (tempValue = Sprite.rangeX * Sprite.rangeX + Sprite.rangeY * Sprite.rangeY)) {
                targetSprite = MapCamera.sprites[j];
                bestDist = tempValue;
            }
        }
        // With no sprite, the look-ahead point is kept if reachable. Otherwise the aim falls back
        // to Sprite's fallback point.
        if (targetSprite == null) {
            if (!player.isReachable(targetX, targetY)) {
                targetUnreachable = true;
                targetX = Sprite.fallbackX;
                targetY = Sprite.fallbackY;
            }
        } else {
            targetUnreachable = false;
            targetX = targetSprite.posX;
            targetY = targetSprite.posY;
        }
    }

    public static final void rescueHostage(byte messageId) {
        // FLAG_HOSTAGES_FREED is set only when hostagesLeft steps exactly onto 0.
        --hostagesLeft;
        GameResources.showMessageAt(messageId, 98, 64, 5);
        if (hostagesLeft == 0) {
            flags |= FLAG_HOSTAGES_FREED;
        }
    }

    /**
     * The number is drawn 8 pixels right of the icon. A negative value shows only the icon.
     */
    public static final void drawItemSlot(Graphics g, int x, int y, int value, int frame) {
        InputKeys.prepare(g);
        GameResources.drawFrame(g, frame, 0, x, y);
        x += 8;
        if (value >= 0) {
            GameResources.drawNumber(g, x, y, value);
        }
    }

    public static final void drawProgressBar(Graphics g, int x, int y, int width, int height,
            int value, int max) {
        // fill is value / max scaled to 0..256 in 8.8 fixed point. With max 100 and value 50,
        // 65536 / 100 = 655, times 50 = 32750, shifted right 8 gives 127. The bar is then 127 * 50
        // >> 8 = 24 pixels of a 50-pixel width.
        int fill = 65536 / max * value >> 8;
        InputKeys.prepare(g);
        g.setColor(0);
        g.drawRect(x - 1, y - 1, width, height + 1);
        // Red falls and green rises as fill grows, with blue fixed at 0x20. At fill 127, red is
        // 129 and green is 127.
        g.setColor(0xff000020 | 256 - fill << 16 & 0xff0000 | fill << 8 & 0xff00);
        g.fillRect(x, y, fill * width >> 8, height);
    }

    private static void drawTimer(Graphics g, int seconds, int x, int y) {
        InputKeys.prepare(g);
        // Formats seconds as minutes:seconds with two-digit seconds. 125 gives 2:05.
        String timer = seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
        GameResources.smallFont.drawString(g, timer, x, y, 0);
    }

    /**
     * Applies the effect of an event id. Most cases close the current message. Ids 2 to 4 and any
     * unknown id do nothing.
     */
    public static final void handleEvent(int eventId) {
        switch (eventId) {
            case 0: {
                InputKeys.holdFlags = 1717986918;
                GameResources.closeMessage();
                break;
            }
            case 1: {
                GameResources.closeMessage();
                break;
            }
            case 2:
            case 3:
            case 4: {
                break;
            }
            case 5:
            case 10: {
                ++medals;
                GameResources.animateSlot(3, false);
                GameResources.closeMessage();
                break;
            }
            // Events 7 and 14 end the level with phase 1, which restores the start values and
            // retries the level.
            case 7:
            case 14: {
                GameResources.closeMessage();
                loopActive = false;
                phase = 1;
                break;
            }
            case 8: {
                ++keyCount;
                GameResources.closeMessage();
                break;
            }
            case 9: {
                GameResources.closeMessage();
                mapFound = true;
                break;
            }
            case 11: {
                GameResources.closeMessage();
                ++fileCount;
                break;
            }
            case 12: {
                GameResources.closeMessage();
                ++keyCount;
                break;
            }
            case 13: {
                InputKeys.holdFlags = 1717986918;
                GameResources.closeMessage();
                // Starts an 8-minute time limit (480000 ms). Event 15 below starts a 10-minute
                // one.
                deadline = System.currentTimeMillis() + 480000L;
                break;
            }
            case 15: {
                InputKeys.holdFlags = 1717986918;
                GameResources.closeMessage();
                deadline = System.currentTimeMillis() + 600000L;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Called once per unpaused tick while the inventory is closed. The first hint is shown 256
     * ticks after level start. The second is shown 160 ticks after both goal flags are set. A -1
     * in hintTable skips that hint.
     */
    private static void updateHint() {
        switch (subState) {
            case 0: {
                ++subState;
                subTimer = 256;
                break;
            }
            case 1: {
                if (--subTimer == 0) {
                    ++subState;
                    if (hintTable[levelIndex << 1] != -1) {
                        hintShown = true;
                        hintIndex = hintTable[levelIndex << 1];
                    }
                }
                break;
            }
            case 2: {
                if ((flags & (FLAG_OBJECTIVES_DONE | FLAG_HOSTAGES_FREED))
                        == (FLAG_OBJECTIVES_DONE | FLAG_HOSTAGES_FREED)) {
                    ++subState;
                    subTimer = 160;
                    break;
                }
            }
            case 3: {
                if (--subTimer == 0) {
                    ++subState;
                    if (hintTable[1 + (levelIndex << 1)] != -1) {
                        hintShown = true;
                        hintIndex = hintTable[1 + (levelIndex << 1)];
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * Draws 10 columns, each 12 pixels wide, from row -12. Each column starts at height -24576 >>
     * 8 = -96 and grows by waveSpeed / 256 per paint, which is 0.75 to 3 pixels.
     */
    public static final void drawWaves(Graphics g) {
        InputKeys.prepare(g);
        if (wavePhase == null) {
            wavePhase = new int[10];
            waveSpeed = new short[10];
            for (int i = 0; i < 10; ++i) {
                wavePhase[i] = -24576;
                waveSpeed[i] = (short) GameResources.randomRange(192, 768);
            }
        }
        g.setColor(1607401472);
        for (int i = 0; i < 10; ++i) {
            wavePhase[i] += waveSpeed[i];
            g.fillRoundRect(i * 12, -12, 12, wavePhase[i] >> 8, 6, 6);
        }
    }

    /**
     * Shows text index above the player for 64 paints.
     */
    public static final void flashSprite(byte index) {
        flashTimer = 64;
        flashIndex = index;
        focusSprite = player;
    }

    public static final void loadGoals() {
        // Slots with no goal stay -1, and isGoalMet(-1) falls to its default branch and counts
        // as met. So a one-goal level scores 100 when its goal is met and 90 when it is not.
        goalCount = (byte) goals[levelIndex].length;
        goal3 = -1;
        goal2 = -1;
        goal1 = -1;
        if (goalCount != 0) {
            // Entries beyond the third are ignored. Any slot with no goal stays -1.
            if (goalCount >= 1) {
                goal1 = goals[levelIndex][0];
            }
            if (goalCount >= 2) {
                goal2 = goals[levelIndex][1];
            }
            if (goalCount == 3) {
                goal3 = goals[levelIndex][2];
            }
        }
    }

    public static final byte computeScore() {
        // Score range is 70 to 100. Meeting goal1 sets the score to 80 rather than adding to it,
        // and goal2 and goal3 add 10 each. With all three met: 80 + 10 + 10 = 100, which fits in a
        // byte.
        byte score = 70;
        if (isGoalMet(goal1)) {
            score = 80;
        }
        if (isGoalMet(goal2)) {
            score += 10;
        }
        if (isGoalMet(goal3)) {
            score += 10;
        }
        return score;
    }

    /**
     * Ids 0 and 1 count as met when hasKey or hasMap is zero. The other ids compare one counter
     * with a threshold. For level 1, goals 8, 9 and 7 need 3 wood, 2 stone and 2 gold.
     */
    public static final boolean isGoalMet(byte goalId) {
        switch (goalId) {
            case 0:
                if (hasKey == 0) {
                    return true;
                }
                return false;
            case 1:
                if (hasMap == 0) {
                    return true;
                }
                return false;
            case 2:
                if (wood >= 5) {
                    return true;
                }
                return false;
            case 3:
                if (metal >= 5) {
                    return true;
                }
                return false;
            case 4:
                if (potion != 0) {
                    return true;
                }
                return false;
            case 5:
                if (gold >= 10) {
                    return true;
                }
                return false;
            case 6:
                if (stone >= 5) {
                    return true;
                }
                return false;
            case 7:
                if (gold >= 2) {
                    return true;
                }
                return false;
            case 8:
                if (wood >= 3) {
                    return true;
                }
                return false;
            case 9:
                if (stone >= 2) {
                    return true;
                }
                return false;
            case 10:
                if (stone >= 3) {
                    return true;
                }
                return false;
            case 11:
                if (gold >= 7) {
                    return true;
                }
                return false;
            case 12:
                if (metal >= 3) {
                    return true;
                }
                return false;
            case 13:
                if (gold >= 5) {
                    return true;
                }
                return false;
            case 14:
                if (gold >= 6) {
                    return true;
                }
                return false;
            case 15:
                if (stone >= 1) {
                    return true;
                }
                return false;
            case 16:
                if (wood >= 1) {
                    return true;
                }
                return false;
            case 17:
                if (wood >= 2) {
                    return true;
                }
                return false;
            case 18:
                if (wood >= 4) {
                    return true;
                }
                return false;
            case 19:
                if (metal >= 1) {
                    return true;
                }
                return false;
            case 20:
                if (metal >= 4) {
                    return true;
                }
                return false;
            case 21:
                if (gold >= 12) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Builds the goal line as the item text, a '|', the met mark and, for counted goals, a capped
     * count such as 3/5. Ids 0, 1 and 4 have no count. Unknown ids give an empty string.
     */
    public static final String describeGoal(byte goalId) {
        switch (goalId) {
            case 0:
                // '{' is shown when the entry is met and '}' when it is not. The thresholds below
                // must match isGoalMet.
                return GameResources.texts[124] + "|" + (isGoalMet(goalId) ? "{" : "}");
            case 1:
                return GameResources.texts[130] + "|" + (isGoalMet(goalId) ? "{" : "}");
            case 2:
                return GameResources.texts[125] + "|" + (isGoalMet(goalId) ? "{" : "}") + " "
                        + formatRatio(wood, 5);
            case 3:
                return GameResources.texts[126] + "|" + (isGoalMet(goalId) ? "{" : "}") + " "
                        + formatRatio(metal, 5);
            case 4:
                return GameResources.texts[129] + "|" + (isGoalMet(goalId) ? "{" : "}");
            case 5:
                return GameResources.texts[131] + "|" + (isGoalMet(goalId) ? "{" : "}") + " "
                        + formatRatio(gold, 10);
            case 6:
                return GameResources.texts[127] + "|" + (isGoalMet(goalId) ? "{" : "}") + " "
                        + formatRatio(stone, 5);
            case 7:
                return GameResources.texts[131] + "|" + (isGoalMet(goalId) ? "{" : "}") + " "
                        + formatRatio(gold, 2);
            case 8:
                return GameResources.texts[125] + "|" + (isGoalMet(goalId) ? "{" : "}") + " "
                        + formatRatio(wood, 3);
            case 9:
                return GameResources.texts[127] + "|" + (isGoalMet(goalId) ? "{" : "}") + " "
                        + formatRatio(stone, 2);
            case 10:
                return GameResources.texts[127] + "|" + (isGoalMet(goalId) ? "{" : "}") + " "
                        + formatRatio(stone, 3);
            case 11:
                return GameResources.texts[131] + "|" + (isGoalMet(goalId) ? "{" : "}") + " "
                        + formatRatio(gold, 7);
            case 12:
                return GameResources.texts[126] + "|" + (isGoalMet(goalId) ? "{" : "}") + " "
                        + formatRatio(metal, 3);
            case 13:
                return GameResources.texts[131] + "|" + (isGoalMet(goalId) ? "{" : "}") + " "
                        + formatRatio(gold, 5);
            case 14:
                return GameResources.texts[131] + "|" + (isGoalMet(goalId) ? "{" : "}") + " "
                        + formatRatio(gold, 6);
            case 15:
                return GameResources.texts[127] + "|" + (isGoalMet(goalId) ? "{" : "}") + " "
                        + formatRatio(stone, 1);
            case 16:
                return GameResources.texts[125] + "|" + (isGoalMet(goalId) ? "{" : "}") + " "
                        + formatRatio(wood, 1);
            case 17:
                return GameResources.texts[125] + "|" + (isGoalMet(goalId) ? "{" : "}") + " "
                        + formatRatio(wood, 2);
            case 18:
                return GameResources.texts[125] + "|" + (isGoalMet(goalId) ? "{" : "}") + " "
                        + formatRatio(wood, 4);
            case 19:
                return GameResources.texts[126] + "|" + (isGoalMet(goalId) ? "{" : "}") + " "
                        + formatRatio(metal, 1);
            case 20:
                return GameResources.texts[126] + "|" + (isGoalMet(goalId) ? "{" : "}") + " "
                        + formatRatio(metal, 4);
            case 21:
                return GameResources.texts[131] + "|" + (isGoalMet(goalId) ? "{" : "}") + " "
                        + formatRatio(gold, 12);
        }
        return "";
    }

    /**
     * Caps the shown count at max, so 7 of 5 is shown as 5/5.
     */
    public static final String formatRatio(int value, int max) {
        if (value > max) {
            return Integer.toString(max) + "/" + Integer.toString(max);
        }
        return Integer.toString(value) + "/" + Integer.toString(max);
    }

    /**
     * Acts only when at least one key state has bit 2 set. The expected key advances the match.
     * Any other key starts over without counting the key just pressed. The eighth match sets
     * secretUnlocked and rewinds the index.
     */
    public static final void updateCheat() {
        int heldCount = 0;
        for (int k = 0; k < InputKeys.keyStates.length; ++k) {
            if ((InputKeys.keyStates[k] & 2) != 0) {
                ++heldCount;
            }
        }
        if (heldCount != 0) {
            if (InputKeys.wasPressed(cheatCode[cheatIndex])) {
                ++cheatIndex;
                if (cheatIndex == cheatCode.length) {
                    secretUnlocked = true;
                    cheatIndex = 0;
                }
            } else {
                cheatIndex = 0;
            }
        }
    }

    static {
        messageOpen = false;
        inventoryOpen = false;
        showGoals = false;
        messageTable = new byte[][]{
            {-1, 67, -1, 1, 0},
            {1, 68, -1, 5, 0},
            {0, 69, -1, 0, 0},
            {1, 71, -1, 8, 0},
            {-1, 39, -1, 0, 48},
            {-1, 40, -1, 0, 48},
            {-1, 41, -1, 0, 48},
            {-1, 42, -1, 0, 48},
            {-1, 43, -1, 0, 48},
            {-1, 44, -1, 0, 48},
            {-1, 123, -1, 0, 48},
            {-1, 45, -1, 0, 48},
            {-1, 72, -1, 0, 0},
            {-1, 73, -1, 0, 0},
            {-1, 74, -1, 6, 0},
            {-1, -1, -1, -1, 0},
            {-1, -118, -1, -1, 0},
            {0, 75, -1, 0, 0},
            {0, 76, -1, 0, 0},
            {0, 108, -1, 0, 0},
            {-1, 77, -1, 1, 0},
            {-1, 78, -1, 1, 0},
            {0, 79, -1, 0, 0},
            {0, 80, -1, 0, 0},
            {-1, 46, -1, 0, 48},
            {1, 81, -1, 0, 0},
            {1, 82, -1, 9, 0},
            {0, 86, -1, 0, 0},
            {0, 87, -1, 0, 0},
            {1, 83, -1, 10, 0},
            {1, 84, -1, 11, 0},
            {1, 85, -1, 12, 0},
            {-1, 88, -1, 0, 0},
            {2, 81, -1, 0, 0},
            {0, 70, -1, 13, 0},
            {-1, 109, -1, 14, 0},
            {0, 113, -1, 15, 0},
            {0, 114, -1, 0, 0},
            {0, 115, -1, 0, 0},
            {0, 116, -1, 0, 0},
            {0, 117, -1, 0, 0},
            {-1, 118, -1, 0, 0}};
    }
}
