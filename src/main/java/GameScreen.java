/*
 * Runs a MIDP game canvas on its own thread. `run` repeats a timed frame that branches on
 * `screenState`: state 4 is gameplay, and the other values are the splash, menus, paged text,
 * loading, stage setup, score screens and network waits. Key callbacks only set static held and
 * latch flags, and the loop reads those flags on its next frame. All game data is in static fields
 * that every method shares: the 32 by 48 `tileMap`, the enemy, hazard and effect lists, `player`,
 * and the camera values that `updateCamera` computes before drawing. `startGame` must run first,
 * because it creates the image loader and starts the loop thread.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import app.audio.MidiPlayer;
import app.net.AchievementReporter;
import app.net.HttpWorker;
import app.net.ScoreService;
import app.storage.ImageLoader;
import app.storage.ObjectList;
import app.storage.RecordSaver;
import app.text.TextPager;

/**
 * Renders the sprite-canvas-based gameplay and handles real-time physics and
 * collision resolution.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    /**
     * Created during the splash setup in state 0. `playSound` only uses it after checking
     * `isReady`.
     */
    private static MidiPlayer soundPlayer;
    /**
     * Twenty text slots. Slot 0 is scratch space for the current message or menu line, and slots 1
     * to 17 are filled from the "/loc" resource in state 0. `drawWrappedText` reads a slot by
     * index. Slots 1 and 2 are the two texts appended after the sound item, 3 and 4 are the
     * softkey labels, 13 is the loading caption, and 16 is a footer line.
     */
    private static StringBuffer[] textBuffers = new StringBuffer[0x14];
    private static Font font;
    /**
     * Start positions of earlier pages in the paged-text screen (state 5). Slot 0 is always 0, so
     * going back from page 1 returns to the start.
     */
    private int[] pageStack;
    private int pageDepth;
    /**
     * Result of the last `drawWrappedText` call on a menu screen: -1 after the last page,
     * otherwise the character index where the next page begins.
     */
    private int nextPageStart;
    /**
     * Character index the next menu-screen draw starts from. It takes the value of `nextPageStart`
     * when fire is pressed.
     */
    private int pageStart;
    /**
     * Text slot shown by the paged-text screen. Menu item 2 sets it to 10.
     */
    private int pagedTextIndex;
    /**
     * Index of the last menu line. `buildMenu` adds five lines and leaves it at 4. State 2 draws
     * the down arrow while the selection is below this value.
     */
    private int menuItemTotal;
    private static TextPager textMenu;
    /**
     * Must be set before the name form or the exit item is used, because both paths call into it.
     */
    static Startup midlet;
    /**
     * Stays null until `run` takes the canvas buffer, so every drawing helper depends on the loop
     * thread having started.
     */
    private static Graphics graphics = null;
    /**
     * Step counter of the loading screen (state 6). The ending screen (state 10) reuses it as a
     * flag for the first key press after the last page.
     */
    private static int loadedCount = 0;
    private static int loadTotal = 0;
    private static Thread gameThread;
    /**
     * Loop condition of `run`. It is set just before the thread starts and cleared by `stopGame`.
     */
    private static boolean running = false;
    private static ImageLoader imageLoader;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Menu screens repaint only when this is set, or while their box is still animating. Gameplay
     * redraws every frame regardless.
     */
    private static boolean needsRedraw;
    /**
     * Set by `showMessage` while a dialog is open. It freezes enemy, hazard, effect and player
     * updates, but drawing continues.
     */
    static boolean paused;
    /**
     * The held flags are set by `keyPressed` and cleared by `keyReleased`. The loop polls them
     * once per frame.
     */
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
    private static boolean upHeld = false;
    private static boolean fireHeld = false;
    private static boolean downHeld = false;
    private static boolean softLeftHeld = false;
    private static boolean softRightHeld = false;
    /**
     * Set once a softkey press has been handled, so a key held over several frames acts only once.
     * Any key release clears it.
     */
    private static boolean softLeftDone = false;
    private static boolean softRightDone = false;
    /**
     * Edge latches for up and down on menu screens. A move happens only on the frame the latch
     * goes from clear to set.
     */
    private static boolean upLatch = false;
    private static boolean downLatch = false;
    private static boolean[] digitHeld = new boolean[10];
    private static boolean[] digitReleased = new boolean[10];
    /**
     * Set once fire has been acted on, and cleared only on release, so holding fire never repeats
     * an action.
     */
    private static boolean fireLatch = false;
    /**
     * Start time of the current frame. The loop subtracts it from `frameEndMillis` to decide how
     * long to sleep.
     */
    private static long frameStartMillis;
    private static long frameEndMillis;
    private static long startMillis;
    private static long fpsWindowStart;
    private static int frameCounter;
    /**
     * Screen selector for `run`. The values used are 0 splash and setup, 1 intro text with the
     * sound choice, 2 main menu, 3 stage setup, 4 gameplay, 5 paged text, 6 loading, 7 continue
     * prompt, 8 prompt after the game ends, 10 ending, 96 score table and 97 network wait.
     */
    private static byte screenState;
    /**
     * True once a stage has been set up. Menu item 0 then resumes play instead of starting a new
     * game.
     */
    private static boolean inLevel;
    static Random random;
    private static Image backgroundImage;
    private static Image titleImage;
    private static Image hudImage;
    private static int pauseTimer;
    /**
     * In gameplay it wraps from 100 back to 0, and tiles 29 to 32 animate on ticks divisible by 3.
     * The menu and network screens reuse it as their own counter.
     */
    static int animTick;
    private static boolean levelComplete;
    /**
     * Playfield of 32 columns by 48 rows, indexed `col + (row << 5)`. After `loadMap`, 255 marks
     * empty space. Values 8 or below block walls and floors, 9 and 10 are slopes, and 29 to 32 are
     * the animated targets.
     */
    public static int[] tileMap;
    /**
     * Horizontal offset into the network icon strip. It steps by 16 and wraps after 32.
     */
    private static int iconFrameX;
    private static int messageNextPage;
    private static int messagePageStart;
    private static int messageIndex;
    /**
     * True when the current message ends with '?'. Either softkey then closes it, and the gameplay
     * softkey menu shortcut is disabled.
     */
    private static boolean messageIsQuestion;
    /**
     * True when the message ended with '$'. Fire then opens the next message id instead of
     * closing.
     */
    private static boolean messageChains;
    /**
     * Eight ints. Slots 0 to 3 are the target x, y, width and height that `animateMenuBox` moves
     * toward, and slots 4 to 7 are the current box.
     */
    private static int[] menuBox;
    private static int boxVelocityX;
    private static int boxVelocityY;
    /**
     * When false, `animateMenuBox` moves the box each frame. The screens hold back text until it
     * is true.
     */
    private static boolean boxSettled;
    /**
     * Stage setup fills entries 1 to 96 with one RGB triple each, stored from index `entry * 3`.
     */
    private static int[] palette;
    private static int[] cycleBase;
    private static int[] cycleRandom;
    private static int tileColumn;
    private static int tileRow;
    /**
     * Scratch tile value shared by the tile-drawing loop and `loadMap`.
     */
    private static int tileValue;
    /**
     * Reset to 16 at stage start and counted down once per gameplay frame.
     */
    private static int blinkTimer;
    /**
     * While it is above zero, input is not copied to the player. When it reaches 1, play either
     * goes to score entry (no lives left) or re-runs stage setup.
     */
    public static int transitionTimer;
    public static PlayerState player;
    /**
     * Its pixel position and `startX` place the door frame drawn each gameplay frame, so it must
     * be set before state 4 runs.
     */
    public static Enemy exitDoor;
    /**
     * Number of tile-29 cells found at stage setup. When it is 0 or less, a type 0 object switches
     * to its open mode.
     */
    public static int remainingTargets;
    private static int[] scoreValues;
    private static String[] scoreNames;
    /**
     * Local best score. It is shown through `scoreDigits` and stored in the record store.
     */
    private static int bestScore;
    /**
     * Six decimal digits of `bestScore`, most significant first, drawn from the digit strip in
     * `hudImage`.
     */
    private static int[] scoreDigits;
    /**
     * While positive, `updateCamera` adds a random offset of 0 to 7 pixels to everything drawn.
     */
    private static int shakeTimer;
    private static int scrollTileRow;
    private static int scrollTileCol;
    /**
     * Camera position in map pixels, clamped so the view stays inside the 512 by 768 map.
     */
    private static int cameraX;
    private static int cameraY;
    private static int shakeOffset;
    /**
     * Minus the camera position within its tile (0 to -15). It shifts the tile grid so scrolling
     * moves by single pixels.
     */
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    private static int viewColumns;
    private static int viewRows;
    /**
     * Map pixel at the screen's top-left corner, including shake. Objects are drawn at their
     * position minus this value.
     */
    private static int cameraPixelX;
    private static int cameraPixelY;
    /**
     * Seventeen sprite sheets. 0 to 3 are tile sheets (0 also holds the ending picture), 4 is the
     * player, 5 the exit door, 7 the arrows, 8 hazards and trail dots, 9 player extras, 10 the
     * game-over banner, 13 the box border, 14 the dialog icons and 15 the exit animation.
     */
    private static Image[] sprites;
    static ObjectList hazards;
    private static ObjectList enemies;
    static ObjectList effects;
    /**
     * Stage 1 to 3. It picks the background color, map file, tile sheets and per-stage physics.
     */
    static int stageNumber;
    /**
     * Sub-level 0 to 7 within a stage. It selects which 16-byte slice of each map row `loadMap`
     * reads.
     */
    private static int stageIndex;
    private static boolean stageChanged;
    /**
     * Chosen on the intro screen and toggled by menu item 3. `playSound` does nothing while it is
     * false.
     */
    private static boolean soundOn = true;
    private static HttpWorker httpWorker;
    private static ScoreService scoreService;
    private static AchievementReporter achievementReporter;
    private static Image rxconImage;
    /**
     * On the score screen, true while the text box with the online prompt is shown, and false
     * while the local best score is shown.
     */
    private static boolean showingScores;
    private static HighscoreForm nameForm;
    private static String playerName;
    /**
     * One flag per stage, set on the first full clear of that stage or from server data, and
     * stored in the record store.
     */
    private static boolean[] stagesCleared = new boolean[3];
    private static StringBuffer[] titles = new StringBuffer[3];
    /**
     * -1 when no award is waiting, otherwise the index 0 to 2 of the stage just cleared for the
     * first time. Message 9 appends the matching title and then clears it.
     */
    private static int pendingAward;
    /**
     * Stage and sub-level written to the record store. A value other than stage 1, sub-level 0
     * makes menu item 0 offer the continue prompt.
     */
    private static int savedStage;
    private static int savedStageIndex;
    /**
     * Softkey codes, compared with the absolute key code so that both signs some devices report
     * will match.
     */
    private static int leftSoftKeyCode = 21;
    private static int rightSoftKeyCode = 22;

    /**
     * Initializes menu state, timers, and helper objects for the gameplay
     * canvas.
     */
    public GameScreen() {
        // Passing false keeps key events flowing to `keyPressed` and `keyReleased`, which the
        // held-flag input relies on.
        super(false);
        inLevel = false;
        screenState = 0;
        needsRedraw = true;
        startMillis = System.currentTimeMillis();
        // Seeded from the start time, so enemy timing and screen shake differ between runs.
        random = new Random(startMillis);
        // Eight slots: targets in 0 to 3 and the current bounds in 4 to 7.
        menuBox = new int[8];
        graphics = null;
        gameThread = null;
    }

    /**
     * Starts the screen loop once the MIDlet container provides dimensions.
     */
    final synchronized void startGame() {
        // Full-screen mode is switched on before the size is read, so `screenWidth` and
        // `screenHeight` cover the whole display.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        imageLoader = new ImageLoader("/pal");
        loadProgress();
        // Only the first call creates the thread. `running` is set before `start` so the loop does
        // not exit at once.
        if (gameThread == null) {
            gameThread = new Thread(this);
            running = true;
            needsRedraw = true;
            gameThread.start();
        }
    }

    /**
     * Drives the real-time gameplay loop, collision checks, and rendering.
     */
    public final void run() {
        // GameCanvas drawing goes to an off-screen buffer, which `flushGraphics` at the end of
        // each pass puts on the display.
        graphics = getGraphics();
        fpsWindowStart = System.currentTimeMillis();
        while (running) {
            frameStartMillis = System.currentTimeMillis();
            // Gameplay frame. It reads input, moves the camera, draws tiles, updates and draws
            // enemies, the player, hazards and effects, and then handles dialogs, the HUD,
            // transitions and stage completion.
            if (screenState == 4) {
                if (++animTick > 100) {
                    animTick = 0;
                }
                // During play either softkey goes to the main menu, unless a question dialog is
                // waiting for a softkey answer.
                if (!messageIsQuestion) {
                    if (softLeftHeld && !softLeftDone) {
                        openMenu();
                    }
                    if (softRightHeld && !softRightDone) {
                        openMenu();
                    }
                }
                // Input reaches the player only while no dialog and no transition is running. The
                // player's flags are cleared again at the end of physics.
                if (!paused && transitionTimer == 0) {
                    player.upHeld = upHeld;
                    player.downHeld = downHeld;
                    player.leftHeld = leftHeld;
                    player.rightHeld = rightHeld;
                    // Fire is edge-triggered: `firePressed` is set only on the first frame of a
                    // press, and `fireLatch` stays set until the key is released.
                    if (fireHeld) {
                        if (!fireLatch) {
                            player.firePressed = true;
                        }
                        fireLatch = true;
                    } else {
                        fireLatch = false;
                    }
                }
                // The camera must be computed before drawing, because the tile offsets and
                // `cameraPixelX`/`cameraPixelY` below all depend on this frame's values.
                updateCamera();
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Each stage clears the screen to its own sky color. Any other stage number leaves
                // the previous frame's pixels under the tiles.
                switch (stageNumber) {
                case 1:
                    graphics.setColor(0xa5, 0xd2, 0xff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    break;

                case 2:
                    graphics.setColor(90, 0xd7, 0xff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    break;

                case 3:
                    graphics.setColor(162, 232, 209);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    break;

                default:
                    break;
                }
                // Catches any exception thrown while tiles and objects are updated or drawn. It
                // prints the exception and skips the rest of that work for this frame, but the
                // loop keeps running.
                try {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // Rows are drawn from the bottom up. For example, with 13 view rows and
                    // `scrollOffsetY` of -5, `rowY` starts at -5 + 208 = 203, and the first row
                    // drawn lands at 187.
                    int rowY = scrollOffsetY + (viewRows << 4) + shakeOffset;
                    // `targetInView` is recomputed from scratch each frame. It is set only when an
                    // animated tile is visible on screen and no transition is running.
                    player.targetInView = false;
                    int row = viewRows;
                    while (--row >= 0) {
                        tileRow = row + scrollTileRow;
                        rowY -= 16;
                        int colX = scrollOffsetX + (viewColumns << 4) + shakeOffset;

                        int col = viewColumns;
                        while (--col >= 0) {
                            colX -= 16;
                            // Cells outside the 32 by 48 map are skipped, so the view can hang
                            // past the map edge without indexing outside `tileMap`.
                            if ((tileColumn = scrollTileCol + col) < 32 && tileRow < 48 && tileColumn >= 0
                                    && tileRow >= 0) {
                                // Values 29 to 32 cycle on every third tick: 29, 30, 31, 32, then
                                // back to 29. The new value is written back into the map, so the
                                // cell keeps its frame between frames.
                                if ((tileValue = tileMap[tileColumn + (tileRow << 5)]) > 28 && tileValue < 33
                                        && animTick % 3 == 0) {
                                    if (++tileValue > 32) {
                                        tileValue = 29;
                                    }
                                    tileMap[tileColumn + (tileRow << 5)] = tileValue;
                                    if (transitionTimer == 0) {
                                        player.targetInView = true;
                                    }
                                }

                                // Only values 1 to 32 have artwork. 255 (empty) and 0 are not
                                // drawn. Subtracting one makes tile 1 the first column of
                                // `sprites[0]`.
                                if (tileValue != 0 && tileValue < 33) {
                                    tileValue--;
                                    graphics.setClip(colX, rowY, 16, 16);
                                    // Each sheet holds 8 tiles side by side, 16 pixels apart. For
                                    // example, tile 12 becomes 11, which is sheet `sprites[1]`
                                    // drawn shifted left by 3 × 16 = 48 pixels, so that column
                                    // falls in the 16 by 16 clip.
                                    graphics.drawImage(sprites[tileValue >> 3], colX - ((tileValue & 7) << 4),
                                            rowY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }

                    }

                    if (shakeTimer > 0) {
                        shakeTimer--;
                    }
                    // The door's map position minus the camera pixel gives its screen position.
                    int doorScreenX = exitDoor.pixelX - cameraPixelX;
                    int doorScreenY = exitDoor.pixelY - cameraPixelY;
                    // The exit door is drawn as a 32 by 32 frame taken from `sprites[5]`, and
                    // `exitDoor.startX` selects the frame.
                    graphics.setClip(doorScreenX, doorScreenY, 32, 32);
                    graphics.drawImage(sprites[5], doorScreenX - exitDoor.startX, doorScreenY, Graphics.TOP | Graphics.LEFT);
                    int enemyIndex = enemies.size;
                    // The list is walked from the end so that `remove(enemyIndex)` further down
                    // never shifts an entry that is still to be visited.
                    while (--enemyIndex >= 0) {
                        Enemy enemy;
                        if ((enemy = (Enemy) enemies.get(enemyIndex)) != null) {
                            if (!paused) {
                                // Flags for the inset box (`stomp`) and the wider box (`overlap`)
                                // between the player and this object. Each type below decides
                                // which one it reacts to.
                                int stomp = 0;
                                int overlap = 0;
                                int playerY = player.y;
                                int playerX = player.x;
                                // The stomp box is inset by 4 pixels and is only tested while the
                                // player is not invulnerable. The wider overlap box below covers 0
                                // to 21 pixels. On the enemy, `startHeight` is the vertical extent.
                                if (!player.invulnerable && playerY + 18 >= enemy.pixelY && playerY + 4 <= enemy.pixelY + enemy.startHeight && playerX + 18 >= enemy.pixelX
                                        && playerX + 4 <= enemy.pixelX + enemy.width) {
                                    stomp = 1;
                                }
                                if (playerY + 21 >= enemy.pixelY && playerY <= enemy.pixelY + enemy.startHeight && playerX + 21 >= enemy.pixelX
                                        && playerX <= enemy.pixelX + enemy.width) {
                                    overlap = 1;
                                }
                                // Per-type behavior. Type 0 comes from map tile 34, types 1, 2, 6
                                // and 9 are movers that hurt on contact, 3 reacts to overlap, 4 is
                                // a pickup, 5 spawns hazards, 7 circles, 8 rises and falls, and 10
                                // is a platform the player can ride.
                                switch (enemy.type) {
                                case 0:
                                    switch (enemy.mode) {
                                    case 0:
                                        // Once every target is gone the object switches to mode 1.
                                        // It changes to the frame at offset 32, adds an effect of
                                        // kind 3 above itself and plays cue 1.
                                        if (remainingTargets <= 0) {
                                            enemy.frameX = 32;
                                            enemy.startX = 32;
                                            enemy.mode = 1;
                                            effects.add(new Effect(enemy.pixelX + 9, enemy.pixelY - 10, (byte) 3));
                                            playSound(1);
                                        }
                                        break;

                                    case 1:
                                        // In mode 1, landing inside the stomp box starts the exit
                                        // sequence. The player's frame is reset so the exit strip
                                        // begins at its first frame.
                                        if (stomp != 0 && player.landed) {
                                            player.frameX = 0;
                                            player.frameDelay = 0;
                                            player.exiting = true;
                                            playSound(3);
                                        }
                                        break;

                                    default:
                                        break;
                                    }
                                    break;

                                case 1:
                                    if (enemy.mode == 0) {
                                        // The probe is the tile just past the leading edge. For
                                        // example, with `pixelX` 100, `width` 24 and `dx` 2, it
                                        // checks column (100 + 24 + 2) >> 4 = 7. Any cell that is
                                        // not empty (255) reverses the walker.
                                        if (enemy.dx < 0) {
                                            enemy.tileX = enemy.pixelX + enemy.dx >> 4;
                                        } else {
                                            enemy.tileX = enemy.pixelX + enemy.width + enemy.dx >> 4;
                                        }
                                        enemy.tileY = enemy.pixelY + 12 >> 4;
                                        if (tileMap[enemy.tileX + (enemy.tileY << 5)] != 255) {
                                            enemy.dx = -enemy.dx;
                                        }
                                        if (enemy.waitTimer > 0) {
                                            enemy.waitTimer--;
                                        } else {
                                            // `frameY` toggles between 0 and `height`, which
                                            // selects the frame row. It flips every 7 ticks: 6
                                            // countdown ticks and then the reset.
                                            enemy.frameY = enemy.height - enemy.frameY;
                                            enemy.waitTimer = 6;
                                        }
                                        if (stomp != 0) {
                                            player.hurt();
                                        }
                                    }
                                    break;

                                case 2:
                                    if (enemy.mode == 0) {
                                        // The vertical mover probes its column at x + 12, and the
                                        // row past its top edge or its bottom edge depending on
                                        // the sign of `dy`.
                                        enemy.tileX = enemy.pixelX + 12 >> 4;
                                        if (enemy.dy > 0) {
                                            enemy.tileY = enemy.pixelY + enemy.height + enemy.dy >> 4;
                                        } else {
                                            enemy.tileY = enemy.pixelY + enemy.dy >> 4;
                                        }
                                        if (tileMap[enemy.tileX + (enemy.tileY << 5)] != 255) {
                                            enemy.dy = -enemy.dy;
                                        }
                                        if (enemy.waitTimer > 0) {
                                            enemy.waitTimer--;
                                        } else {
                                            enemy.frameY = enemy.height - enemy.frameY;
                                            enemy.waitTimer = 6;
                                        }
                                        if (stomp != 0) {
                                            player.hurt();
                                        }
                                    }
                                    break;

                                case 3:
                                    // Each 5 ticks of overlap advance `frameY` by 4. After more
                                    // than 12, which is four steps, the object is marked for
                                    // removal, its cell is cleared to empty and the player is
                                    // thrown upward.
                                    if (overlap != 0) {
                                        if (enemy.timer > 0) {
                                            enemy.timer--;
                                        } else {
                                            enemy.timer = 4;
                                            enemy.frameY += 4;
                                            if (enemy.frameY > 12) {
                                                enemy.removed = true;
                                                tileMap[enemy.tileX + (enemy.tileY << 5)] = 255;
                                                player.vy = -6;
                                            }
                                        }
                                    }
                                    break;

                                case 4:
                                    if (overlap != 0 && !paused) {
                                        enemy.removed = true;
                                    }
                                    break;

                                case 5:
                                    // The timer reloads to 64 and counts down to 0, so a new
                                    // Hazard appears 12 pixels above the object once every 65
                                    // frames.
                                    if (enemy.timer > 0) {
                                        enemy.timer--;
                                    } else {
                                        enemy.timer = 64;
                                        hazards.add(new Hazard(1, (byte) 0, enemy.pixelX, enemy.pixelY - 12, 0, -2));
                                    }
                                    break;

                                case 6:
                                    // Mode 0 bounces. `dy` grows toward 2 on every third timer
                                    // value. A ceiling hit sets `dy` to 1 and snaps the object 17
                                    // pixels below that row. A floor hit snaps it 16 pixels above
                                    // the row and sets `dy` to -4. Walls flip `dx` between 2 and
                                    // -2.
                                    if (enemy.mode == 0) {
                                        if (enemy.timer > 0) {
                                            enemy.timer--;
                                        } else {
                                            enemy.timer = 60;
                                        }
                                        if (enemy.dy < 2 && enemy.timer % 3 == 0) {
                                            enemy.dy++;
                                        }
                                        if (enemy.dy < 0) {
                                            enemy.tileX = enemy.pixelX + 12 + enemy.dx >> 4;
                                            enemy.tileY = enemy.pixelY + enemy.dy >> 4;
                                            if (tileMap[enemy.tileX + (enemy.tileY << 5)] != 255) {
                                                enemy.pixelY = (enemy.tileY << 4) + 17;
                                                enemy.dy = 1;
                                            }
                                        } else {
                                            enemy.tileX = enemy.pixelX + 12 + enemy.dx >> 4;
                                            enemy.tileY = enemy.pixelY + 24 + enemy.dy >> 4;
                                            if (tileMap[enemy.tileX + (enemy.tileY << 5)] != 255) {
                                                enemy.pixelY = (enemy.tileY << 4) - 16;
                                                enemy.dy = -4;
                                            }
                                        }
                                        if (enemy.dx < 0) {
                                            enemy.tileX = enemy.pixelX - 1 + enemy.dx >> 4;
                                            enemy.tileY = enemy.pixelY + 12 + enemy.dy >> 4;
                                            if (tileMap[enemy.tileX + (enemy.tileY << 5)] != 255) {
                                                enemy.pixelX = (enemy.tileX << 4) + 16;
                                                enemy.dx = 2;
                                            }
                                        } else {
                                            enemy.tileX = enemy.pixelX + 25 + enemy.dx >> 4;
                                            enemy.tileY = enemy.pixelY + 12 + enemy.dy >> 4;
                                            if (tileMap[enemy.tileX + (enemy.tileY << 5)] != 255) {
                                                enemy.pixelX = (enemy.tileX << 4) - 17;
                                                enemy.dx = -2;
                                            }
                                        }
                                        if (enemy.waitTimer > 0) {
                                            enemy.waitTimer--;
                                        } else {
                                            enemy.frameY = enemy.height - enemy.frameY;
                                            enemy.waitTimer = 6;
                                        }
                                        if (stomp != 0) {
                                            player.hurt();
                                        }
                                    }
                                    break;

                                case 7:
                                    // `dx` and `dy` accelerate by `direction` and `turnSpeed` up
                                    // to a speed of 4. The 8-tick timer reload then rotates the
                                    // sign pair through (+,-), (-,-), (-,+), (+,+) and back to
                                    // (+,-), which moves the object on a loop.
                                    if (enemy.turnSpeed > 0 && enemy.dy < 4) {
                                        enemy.dy += enemy.turnSpeed;
                                    } else if (enemy.turnSpeed < 0 && enemy.dy > -4) {
                                        enemy.dy += enemy.turnSpeed;
                                    }
                                    if (enemy.direction > 0 && enemy.dx < 4) {
                                        enemy.dx += enemy.direction;
                                    } else if (enemy.direction < 0 && enemy.dx > -4) {
                                        enemy.dx += enemy.direction;
                                    }
                                    if (enemy.timer > 0) {
                                        enemy.timer--;
                                    } else {
                                        enemy.timer = 8;
                                        if (enemy.turnSpeed > 0 && enemy.direction < 0) {
                                            enemy.turnSpeed = -1;
                                            enemy.direction = -1;
                                        } else if (enemy.turnSpeed < 0 && enemy.direction < 0) {
                                            enemy.direction = 1;
                                        } else if (enemy.turnSpeed < 0 && enemy.direction > 0) {
                                            enemy.turnSpeed = 1;
                                            enemy.direction = 1;
                                        } else if (enemy.turnSpeed > 0 && enemy.direction > 0) {
                                            enemy.turnSpeed = 1;
                                            enemy.direction = -1;
                                        }
                                    }
                                    if (stomp != 0) {
                                        player.hurt();
                                    }
                                    break;

                                case 8:
                                    // For two frames the timer counts down, then on the reload
                                    // frame `dy` grows toward 6. If the object has dropped below
                                    // `homeY`, it is put back at `homeY` with `dy` set to -8.
                                    if (enemy.timer > 0) {
                                        enemy.timer--;
                                        enemy.pixelY -= enemy.dy;
                                    } else {
                                        enemy.timer = 2;
                                        if (enemy.dy < 6) {
                                            enemy.dy++;
                                        }
                                        if (enemy.pixelY > enemy.homeY) {
                                            enemy.dy = -8;
                                            enemy.pixelY = enemy.homeY;
                                        }
                                    }
                                    if (stomp != 0) {
                                        player.hurt();
                                    }
                                    break;

                                case 9:
                                    switch (enemy.mode) {
                                    case 0:
                                        if (enemy.timer > 0) {
                                            enemy.timer--;
                                        } else {
                                            enemy.mode = 1;
                                            enemy.timer = 12;
                                        }
                                        break;

                                    case 1:
                                        // In mode 1, `tileY` is compared with the pixel position
                                        // as an upper limit. The object rises one pixel per frame
                                        // until it reaches that limit, waits 12 frames, and then
                                        // switches to mode 2.
                                        if (enemy.pixelY > enemy.tileY) {
                                            enemy.pixelY--;
                                        } else if (enemy.timer > 0) {
                                            enemy.timer--;
                                        } else {
                                            enemy.mode = 2;
                                        }
                                        if (stomp != 0) {
                                            player.hurt();
                                        }
                                        break;

                                    case 2:
                                        if (enemy.pixelY < enemy.homeY) {
                                            enemy.pixelY++;
                                        } else {
                                            enemy.mode = 0;
                                            // `+` binds before `<<`, so the wait is (16 + tileX %
                                            // 4) << 2. For example, `tileX` 5 gives 17 << 2 = 68
                                            // frames, which staggers neighboring objects.
                                            enemy.timer = 16 + enemy.tileX % 4 << 2;
                                        }
                                        if (stomp != 0) {
                                            player.hurt();
                                        }
                                        break;

                                    case 3:
                                        if (stomp != 0) {
                                            player.hurt();
                                        }
                                        break;

                                    default:
                                        break;
                                    }
                                    break;

                                case 10:
                                    // The platform speeds up or slows down every second frame.
                                    // `dx` swings from -4 to 4 and back, and `direction` flips at
                                    // each end.
                                    if (enemy.timer > 0) {
                                        enemy.timer--;
                                    } else {
                                        enemy.timer = 1;
                                        if (enemy.direction >= 0) {
                                            enemy.dx++;
                                            if (enemy.dx > 4) {
                                                enemy.dx = 4;
                                                enemy.direction = -1;
                                            }
                                        } else {
                                            enemy.dx--;
                                            if (enemy.dx < -4) {
                                                enemy.dx = -4;
                                                enemy.direction = 1;
                                            }
                                        }
                                    }
                                    // The player lands only while falling (`vy` >= 0) and with its
                                    // top more than 8 pixels above the platform. It is placed 16
                                    // pixels above the platform and carried by `dx`. Enemies
                                    // update before player physics, so the `onPlatform` flag set
                                    // here is seen by this frame's jump check.
                                    if (playerY + 21 >= enemy.pixelY && playerY <= enemy.pixelY + enemy.startHeight && playerX + 21 >= enemy.pixelX
                                            && playerX <= enemy.pixelX + enemy.width && player.vy >= 0
                                            && player.y < enemy.pixelY - 8) {
                                        player.y = enemy.pixelY - 16;
                                        player.x += enemy.dx;
                                        player.vy = 0;
                                        player.frameX = 0;
                                        player.landed = true;
                                        player.onPlatform = true;
                                    }
                                    break;

                                default:
                                    break;
                                }
                                // Every type's velocity is applied here, after its own rules have
                                // adjusted it.
                                enemy.pixelX += enemy.dx;
                                enemy.pixelY += enemy.dy;
                            }
                            // `removed` marks the object for removal. A type 4 pickup also stops
                            // horizontal movement and shows a message chosen by stage and stage
                            // index.
                            if (enemy.removed) {
                                if (enemy.type == 4) {
                                    player.vx = 0;
                                    player.rightHeld = false;
                                    player.leftHeld = false;
                                    // The message id depends on the stage and sub-level.
                                    // Sub-levels without an entry remove the pickup without
                                    // showing a message.
                                    switch (stageNumber) {
                                    case 1:
                                        switch (stageIndex) {
                                        case 0:
                                            showMessage(1);
                                            break;

                                        case 1:
                                            showMessage(3);
                                            break;

                                        case 4:
                                            showMessage(4);
                                            break;

                                        case 6:
                                            showMessage(5);
                                            break;

                                        default:
                                            break;
                                        }
                                        break;

                                    case 2:
                                        switch (stageIndex) {
                                        case 0:
                                            showMessage(6);
                                            break;

                                        default:
                                            break;
                                        }
                                        break;

                                    case 3:
                                        switch (stageIndex) {
                                        case 0:
                                            showMessage(7);
                                            break;

                                        default:
                                            break;
                                        }
                                        break;

                                    default:
                                        break;
                                    }
                                }
                                // The object is removed before drawing, and `continue` skips to
                                // the next, lower index.
                                enemies.remove(enemyIndex);
                                continue;
                            }
                            int enemyScreenX = enemy.pixelX - cameraPixelX;
                            int enemyScreenY;
                            // An object is drawn when it is within a 24-pixel margin of the
                            // screen, has a sprite index other than -1 and is visible. Type 10 is
                            // drawn even when off-screen, because its chain hangs from
                            // `homeX`/`homeY`.
                            if (((enemyScreenY = enemy.pixelY - cameraPixelY) >= -24 && enemyScreenY < screenHeight && enemyScreenX >= -24
                                    && enemyScreenX < screenWidth || enemy.type == 10)
                                    && enemy.spriteIndex != -1 && enemy.visible) {
                                if (enemy.type == 7) {
                                    // Two trail dots sit at one half and one quarter of the offset
                                    // from home, so they stretch back along the path to the home
                                    // point.
                                    int trailX = enemyScreenX - (enemy.pixelX - enemy.homeX >> 1);
                                    int trailY = enemyScreenY - (enemy.pixelY - enemy.homeY >> 1);
                                    graphics.setClip(trailX, trailY, 7, 8);
                                    graphics.drawImage(sprites[8], trailX - 32, trailY, Graphics.TOP | Graphics.LEFT);
                                    int trail2X = trailX - (enemy.pixelX - enemy.homeX >> 2);
                                    int trail2Y = trailY - (enemy.pixelY - enemy.homeY >> 2);
                                    graphics.setClip(trail2X, trail2Y, 7, 8);
                                    graphics.drawImage(sprites[8], trail2X - 32, trail2Y, Graphics.TOP | Graphics.LEFT);

                                    enemyScreenX = enemy.pixelX - cameraPixelX;
                                    enemyScreenY = enemy.pixelY - cameraPixelY;
                                } else if (enemy.type == 10) {
                                    // Four chain links step from 16 pixels right of the platform
                                    // back toward its home, each moved by a quarter of the offset.
                                    // The screen position is then recomputed for the platform
                                    // sprite itself.
                                    enemyScreenX += 16;
                                    int count = 4;
                                    while (--count >= 0) {
                                        enemyScreenX -= enemy.pixelX - enemy.homeX >> 2;
                                        enemyScreenY -= enemy.pixelY - enemy.homeY >> 2;
                                        graphics.setClip(enemyScreenX, enemyScreenY, 7, 8);
                                        graphics.drawImage(sprites[8], enemyScreenX - 32, enemyScreenY, Graphics.TOP | Graphics.LEFT);
                                    }

                                    enemyScreenX = enemy.pixelX - cameraPixelX;
                                    enemyScreenY = enemy.pixelY - cameraPixelY;
                                }
                                // The clip is the object's size. `frameX` and `frameY` shift the
                                // sheet so the chosen frame falls inside it.
                                graphics.setClip(enemyScreenX, enemyScreenY, enemy.width, enemy.height);
                                graphics.drawImage(sprites[enemy.spriteIndex], enemyScreenX - enemy.frameX, enemyScreenY - enemy.frameY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    // Player physics runs only when unpaused, with `deathTimer` at zero or below
                    // and not `exiting`. An exiting player is animated by the block further down
                    // instead.
                    if (!paused && player.deathTimer <= 0 && !player.exiting) {
                        // In the `ghost` state, up and down set a fixed vertical speed of -2 or +2
                        // and gravity is not applied.
                        if (player.ghost) {
                            if (player.upHeld) {
                                player.vy = -2;
                            } else if (player.downHeld) {
                                player.vy = 2;
                            } else {
                                player.vy = 0;
                            }
                        } else if (player.upHeld && player.landed) {
                            // A jump starts from the ground. Standing on a moving platform
                            // (`onPlatform`) gives a fixed speed of -8; otherwise the speed is
                            // `-jumpSpeed`.
                            if (player.onPlatform) {
                                player.vy = -8;
                            } else {
                                player.vy = -player.jumpSpeed;
                            }
                            // A jump adds a dust effect of kind 8 at the player's position.
                            effects.add(new Effect(player.x, player.y, (byte) 8));
                        }

                        if (player.leftHeld) {
                            player.sliding = false;
                            // `slopePush` (-1, 0 or 1) is set by the slope tiles below. It is
                            // added to the walking speed.
                            player.vx = -player.walkSpeed + player.slopePush;
                            player.direction = -1;
                        } else if (player.rightHeld) {
                            player.sliding = false;
                            player.vx = player.walkSpeed + player.slopePush;
                            player.direction = 1;
                        } else if (stageNumber == 2) {
                            player.sliding = true;
                            if (animTick % 4 == 0) {
                                if (player.onSlope) {
                                    if (player.vx > player.slopePush) {
                                        player.vx--;
                                    } else if (player.vx < player.slopePush) {
                                        player.vx++;
                                    }
                                } else if (player.vx > 0) {
                                    player.vx--;
                                } else if (player.vx < 0) {
                                    player.vx++;
                                } else if (player.vx == 0) {
                                    player.sliding = false;
                                }
                            }
                        } else if (player.vx > 0) {
                            player.vx--;
                        } else if (player.vx < 0) {
                            player.vx++;
                        }
                        // Vertical speed increases by one per frame until it reaches
                        // `maxFallSpeed`, which is 16 from spawn.
                        if (player.vy < player.maxFallSpeed && !player.ghost) {
                            player.vy++;
                        }
                        if (player.frameDelay > 0) {
                            player.frameDelay--;
                        } else {
                            // Every second frame, `barFrame` advances in steps of 4 through 0, 4,
                            // 8, 12. The walk frame offset `frameX` advances by 21 up to 63
                            // while the player is moving on the ground, and resets to 0 while
                            // sliding.
                            player.frameDelay = 1;
                            player.barFrame += 4;

                            if (player.barFrame > 12) {
                                player.barFrame = 0;
                            }
                            if (player.landed || player.onPlatform) {
                                if (!player.sliding) {
                                    if (player.vx != 0) {
                                        player.frameX += 21;
                                    }
                                    if (player.frameX > 63) {
                                        player.frameX = 0;
                                    }
                                } else {
                                    player.frameX = 0;
                                }
                            }
                        }
                        // The four corners of the 16 by 16 box at the next position are passed to
                        // `onTileHit`. Only the top-left call passes true.
                        player.onTileHit(player.x + player.vx >> 4, player.y + player.vy >> 4, true);
                        player.onTileHit(player.x + 16 + player.vx >> 4, player.y + player.vy >> 4, false);
                        player.onTileHit(player.x + 16 + player.vx >> 4, player.y + 16 + player.vy >> 4, false);
                        player.onTileHit(player.x + player.vx >> 4, player.y + 16 + player.vy >> 4, false);
                        // Slope checks sample 13 pixels down at the horizontal center, so the feet
                        // find a slope tile before the box fully enters it.
                        int footRow = player.y + 13 + player.vy >> 4;
                        if (player.vy >= 0 && footRow >= 0) {
                            int footCol = player.x + 8 + player.vx >> 4;
                            int footTile;
                            if ((footTile = tileMap[footCol + (footRow << 5)]) >= 9 && footTile <= 10) {
                                if (player.direction < 0) {
                                    player.frameY = 0;
                                } else {
                                    player.frameY = 21;
                                }
                                if (footTile == 9) {
                                    player.onSlope = true;
                                    player.slopePush = -1;
                                    // Tile 9 rises to the right. For example, with `footRow` 10
                                    // and a center x of 165, y = 176 - 16 - 5 - 1 = 154, and each
                                    // pixel to the right lifts the player by one.
                                    player.y = (footRow + 1 << 4) - 16 - (player.x + 8 + player.vx) % 16 - 1;
                                    player.landed = true;
                                    player.vy = 0;
                                }
                                if (footTile == 10) {
                                    player.onSlope = true;
                                    player.slopePush = 1;
                                    // Tile 10 is the mirror of tile 9: the height subtracts 16
                                    // minus the position in the tile, so the surface rises to the
                                    // left.
                                    player.y = (footRow + 1 << 4) - 16 - (16 - (player.x + 8 + player.vx) % 16)
                                            - 1;
                                    player.landed = true;
                                    player.vy = 0;
                                }
                            } else {
                                player.onSlope = false;
                                player.slopePush = 0;
                                // Off slopes, two foot points at x + 4 and x + 12 are tested in
                                // the row just below the box. The player falls only if both are
                                // above 8 (not solid).
                                int leftCol = player.x + 4 + player.vx >> 4;
                                int rightCol = player.x + 12 + player.vx >> 4;
                                int belowRow;
                                if ((belowRow = player.y + 16 + player.vy >> 4) >= 0) {
                                    if (tileMap[leftCol + (belowRow << 5)] > 8 && tileMap[rightCol + (belowRow << 5)] > 8) {
                                        player.landed = false;
                                        if (!player.onPlatform) {
                                            // Frame offset 84 is the airborne frame. It is not set
                                            // while on a moving platform, so riding keeps the walk
                                            // frames.
                                            player.frameX = 84;
                                        }
                                    } else {
                                        // Landing from the air resets the walk frame and adds a
                                        // dust effect.
                                        if (!player.landed && !player.onPlatform) {
                                            player.frameX = 0;
                                            effects.add(new Effect(player.x, player.y, (byte) 8));
                                        }

                                        player.landed = true;
                                        player.vy = 0;
                                        // Snaps the feet to the top of the solid row, so no
                                        // sinking builds up between frames.
                                        player.y = (belowRow << 4) - 16;
                                    }
                                } else {
                                    player.landed = false;
                                    if (!player.onPlatform) {
                                        player.frameX = 84;
                                    }
                                }
                            }
                        } else if (footRow >= 0) {
                            int leftCol = player.x + 4 + player.vx >> 4;
                            int rightCol = player.x + 12 + player.vx >> 4;
                            int belowRow;
                            if ((belowRow = player.y + player.vy >> 4) >= 0) {
                                if (tileMap[leftCol + (belowRow << 5)] > 8 && tileMap[rightCol + (belowRow << 5)] > 8) {
                                    player.landed = false;
                                    if (!player.onPlatform) {
                                        player.frameX = 84;
                                    }
                                } else {
                                    player.vy = 0;
                                    player.y = (belowRow << 4) + 17;
                                }
                            } else {
                                player.landed = false;
                                if (!player.onPlatform) {
                                    player.frameX = 84;
                                }
                            }
                        }
                        // Walls are probed at mid-height, one pixel beyond the box on the side the
                        // player faces. A solid cell zeroes `vx` and puts the player flush against
                        // it.
                        int headRow = player.y + 8 + player.vy >> 4;
                        if (player.direction < 0) {
                            int wallCol = player.x - 1 + player.vx >> 4;
                            player.frameY = 0;
                            if (headRow >= 0 && tileMap[wallCol + (headRow << 5)] <= 8) {
                                player.vx = 0;
                                player.x = (wallCol << 4) + 16;
                            }
                        } else if (player.direction > 0) {
                            int wallCol = player.x + 17 + player.vx >> 4;
                            player.frameY = 21;
                            if (headRow >= 0 && tileMap[wallCol + (headRow << 5)] <= 8) {
                                player.vx = 0;
                                player.x = (wallCol << 4) - 17;
                            }
                        }
                        // Velocity is applied only after every tile snap above has adjusted it.
                        player.x += player.vx;
                        player.y += player.vy;
                        // The `invulnerable` flag is derived from the timer every frame, so
                        // starting the timer is enough to grant invulnerability.
                        if (player.invulnerableTimer > 0) {
                            player.invulnerableTimer--;
                            player.invulnerable = true;
                        } else {
                            player.invulnerable = false;
                        }
                        if (player.facing > 0) {
                            player.facing--;
                        }
                        if (player.cooldownTimer > 0) {
                            player.cooldownTimer--;
                        }
                        // Inputs are cleared after use. They are copied again next frame only when
                        // no dialog or transition is blocking, so blocked frames see no input.
                        player.upHeld = false;
                        player.leftHeld = false;
                        player.rightHeld = false;
                        player.downHeld = false;
                        player.firePressed = false;
                    }
                    // In the exit sequence the frame offset advances by 20 every fourth frame.
                    // Once it passes 60 (the fourth advance), `levelComplete` ends the stage.
                    if (player.exiting) {
                        // The exit animation is drawn over the door, offset 6 right and 12 down,
                        // in 20 by 20 frames.
                        int exitX = exitDoor.pixelX - cameraPixelX + 6;
                        int exitY = exitDoor.pixelY - cameraPixelY + 12;
                        graphics.setClip(exitX, exitY, 20, 20);
                        graphics.drawImage(sprites[15], exitX - player.frameX, exitY, Graphics.TOP | Graphics.LEFT);
                        if (player.frameDelay > 0) {
                            player.frameDelay--;
                        } else {
                            player.frameDelay = 3;
                            player.frameX += 20;
                            player.invulnerable = true;
                            if (player.frameX > 60) {
                                levelComplete = true;
                            }
                        }
                    } else if (player.deathTimer == 0 && player.invulnerableTimer % 4 == 0) {
                        int playerScreenX = player.x - cameraPixelX - 3;
                        int playerScreenY = player.y - cameraPixelY - 5;
                        graphics.setClip(playerScreenX, playerScreenY, 21, 21);
                        graphics.drawImage(sprites[4], playerScreenX - player.frameX, playerScreenY - player.frameY, Graphics.TOP | Graphics.LEFT);
                        // Cleared after drawing. A type 10 platform sets it again next frame while
                        // the player stays on it.
                        player.onPlatform = false;
                        // The carried item is drawn in front of the player from `sprites[9]`. It
                        // uses a different sheet row and a 3-pixel shift when facing right.
                        if (player.hasKey) {
                            if (player.direction < 0) {
                                playerScreenY += 4;
                                graphics.setClip(playerScreenX, playerScreenY, 18, 11);
                                graphics.drawImage(sprites[9], playerScreenX, playerScreenY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                playerScreenX += 3;
                                playerScreenY += 4;
                                graphics.setClip(playerScreenX, playerScreenY, 18, 11);
                                graphics.drawImage(sprites[9], playerScreenX, playerScreenY - 11, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        // The ghost bar is drawn 8 pixels above the player and 4 pixels to the
                        // side opposite its facing. `barFrame` picks the row in the sheet.
                        if (player.ghost) {
                            int barX = player.x - cameraPixelX;
                            int barY = player.y - cameraPixelY - 8;
                            if (player.direction == 1) {
                                barX -= 4;
                            } else {
                                barX += 4;
                            }
                            graphics.setClip(barX, barY, 21, 4);
                            graphics.drawImage(sprites[9], barX - 18, barY - player.barFrame, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (blinkTimer > 0) {
                        blinkTimer--;
                    }
                    int hazardIndex = hazards.size;
                    while (--hazardIndex >= 0) {
                        Hazard hazard;
                        if ((hazard = (Hazard) hazards.get(hazardIndex)) != null) {
                            if (!paused) {
                                // A hazard is tested against the tile it is moving into. Positive
                                // `dx` or `dy` values shift the probe one tile right or down.
                                int hazardCol = hazard.x >> 4;
                                int hazardRow = hazard.y >> 4;
                                if (hazard.dx > 0) {
                                    hazardCol++;
                                }
                                if (hazard.dy > 0) {
                                    hazardRow++;
                                }
                                if (hazard.lifetime > 0) {
                                    hazard.lifetime--;
                                    // A hazard that leaves the 32 by 48 grid or runs out of
                                    // `lifetime` is flagged `done` for removal.
                                    // The list is walked backward so removal is safe.
                                    if (hazardRow <= 47 && hazardCol >= 0 && hazardCol <= 31 && hazardRow >= 0) {
                                        switch (hazard.kind) {
                                        case 0:
                                            // Kind 0 is removed with an effect of kind 6 when the
                                            // cell one row above its probe holds a value of 9 or
                                            // less. Otherwise it moves by `dy`.
                                            if (tileMap[hazardCol + (hazardRow - 1 << 5)] <= 9) {
                                                hazard.done = true;
                                                effects.add(new Effect(hazard.x, hazard.y, (byte) 6));
                                            }
                                            hazard.y += hazard.dy;
                                            break;

                                        default:
                                            break;
                                        }
                                    } else {
                                        hazard.done = true;
                                    }
                                } else {
                                    hazard.done = true;
                                }
                            }
                            // A hazard tests the player as a 24 by 24 box.
                            if (hazard.checkCollision(player.x, player.y, 24, 24, 1)) {
                                player.hurt();
                            }
                            // Every hazard is tested against every object in the enemy list, from
                            // the last entry to the first.
                            int targetIndex = enemies.size;
                            while (--targetIndex >= 0) {
                                Enemy target;
                                if ((target = (Enemy) enemies.get(targetIndex)) != null
                                        && hazard.checkCollision(target.pixelX, target.pixelY, target.width, target.height, 0)) {
                                    int hit;
                                    // Objects already knocked out (`flying`) let hazards pass
                                    // through.
                                    if (target.flying) {
                                        hit = 0;
                                    } else {
                                        switch (target.type) {
                                        case 4:
                                            hit = 1;
                                            break;

                                        default:
                                            if (target.flying) {
                                                target.removed = true;
                                                hit = 1;
                                            } else if (hazard.kind != 1) {
                                                target.health--;
                                                if (target.health < 1) {
                                                    target.flying = true;
                                                    target.mode = 1;
                                                    target.dy = -6;
                                                    target.frameX = 72;
                                                    target.startX = 72;
                                                    target.frameY = 0;
                                                    if (hazard.dx > 0) {
                                                        target.dx = 6;
                                                        hit = 1;
                                                        break;
                                                    }
                                                    target.dx = -6;
                                                }
                                                hit = 1;
                                            } else if (target.mode == 1) {
                                                if (target.type == 2) {
                                                    target.mode = 0;
                                                    target.dy = -2;
                                                    target.visible = true;
                                                } else if (target.type == 1) {
                                                    target.mode = 0;
                                                    target.dx = -2;
                                                    target.visible = true;
                                                } else if (target.type == 6) {
                                                    if (target.tileY % 2 == 0) {
                                                        target.dy = -2;
                                                    } else {
                                                        target.dy = 2;
                                                    }
                                                    if (target.tileX % 2 == 0) {
                                                        target.dx = -2;
                                                    } else {
                                                        target.dx = 2;
                                                    }
                                                    target.visible = true;
                                                }
                                                hit = 0;
                                            } else {
                                                hit = 1;
                                            }
                                            break;
                                        }
                                    }
                                    // A hit marks the hazard done, so it is removed in this same
                                    // pass.
                                    if (hit != 0) {
                                        hazard.done = true;
                                    }
                                }
                            }
                            if (hazard.done) {
                                hazards.remove(hazardIndex);
                                continue;
                            }
                            // Kind 1 hazards are never drawn. They only collide.
                            if (hazard.kind != 1) {
                                int hazardScreenX = hazard.x - cameraPixelX;
                                int hazardScreenY = hazard.y - cameraPixelY;
                                graphics.setClip(hazardScreenX, hazardScreenY, hazard.width, hazard.height);
                                graphics.drawImage(sprites[8], hazardScreenX, hazardScreenY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    int effectIndex = effects.size;
                    while (--effectIndex >= 0) {
                        Effect effect;
                        if ((effect = (Effect) effects.get(effectIndex)) != null) {
                            if (!paused) {
                                // `frameTimer` counts down to the next animation step, is reloaded
                                // from `frameDelay`, and advances `frameX` by `frameStep`. `frameX`
                                // is the x offset into the sprite sheet, so each kind ends once
                                // that offset passes its last frame.
                                effect.frameTimer--;
                                if (effect.frameTimer == 0) {
                                    effect.frameTimer = effect.frameDelay;
                                    effect.frameX += effect.frameStep;
                                    switch (effect.kind) {
                                    case 0:
                                        effect.done = true;
                                        break;

                                    case 4:
                                        if (effect.frameX > 64) {
                                            effect.done = true;
                                        }
                                        break;

                                    case 5:
                                        if (effect.frameX > 48) {
                                            effect.done = true;
                                        }
                                        break;

                                    case 6:
                                        if (effect.frameX > 80) {
                                            effect.done = true;
                                        }
                                        break;

                                    case 7:
                                        if (effect.frameX > 64) {
                                            effect.done = true;
                                        }
                                        break;

                                    case 8:
                                        if (effect.frameX > 48) {
                                            effect.done = true;
                                        }
                                        break;

                                    default:
                                        break;
                                    }
                                }
                                // Kind 0 changes its vertical speed by `accelY` each frame while
                                // that speed is above -4.
                                if (effect.kind == 0 && effect.vy > -4) {
                                    effect.vy += effect.accelY;
                                }
                                // Kind 3 accelerates downward by up to 2 per tick. When it reaches
                                // the y limit in `bounceY` it is clamped there and bounces with -2.
                                if (effect.kind == 3) {
                                    if (effect.vy < 2) {
                                        effect.vy++;
                                    }
                                    if (effect.posY > effect.bounceY) {
                                        effect.posY = effect.bounceY;
                                        effect.vy = -2;
                                    }
                                }
                                // Kind 9 follows the player 24 pixels above while `targetInView` is
                                // set, and is parked off-screen at -200 otherwise. `bounceY` builds
                                // up a bounce offset that is clamped at 0.
                                if (effect.kind == 9) {
                                    if (!player.targetInView) {
                                        effect.posX = -200;
                                        effect.posY = -200;
                                    } else {
                                        effect.posY = player.y - 24;
                                        effect.posX = player.x;
                                    }
                                    if (effect.vy < 2) {
                                        effect.vy++;
                                    }
                                    effect.bounceY += effect.vy;

                                    if (effect.bounceY > 0) {
                                        effect.bounceY = 0;
                                        effect.vy = -2;
                                    }
                                    effect.posY += effect.bounceY;
                                }
                                effect.posY += effect.vy;
                            }
                            if (effect.done) {
                                effects.remove(effectIndex);
                                continue;
                            }
                            int effectScreenX = effect.posX - cameraPixelX;
                            int effectScreenY;
                            // Effects are culled only vertically, with the same 24-pixel top
                            // margin as enemies.
                            if ((effectScreenY = effect.posY - cameraPixelY) >= -24 && effectScreenY < screenHeight) {
                                graphics.setClip(effectScreenX, effectScreenY, effect.frameWidth, effect.frameHeight);
                                graphics.drawImage(sprites[effect.spriteIndex], effectScreenX - effect.frameX, effectScreenY - effect.frameY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                } catch (Exception ex) {
                    System.out.println(ex);
                }
                // While a dialog is open, the box is animated and drawn over the paused frame, and
                // its text follows once it has settled.
                if (paused) {
                    animateMenuBox();
                    if (boxSettled) {
                        graphics.setColor(0, 0, 0);
                        // `messageNextPage` is -1 once the whole message fits. Otherwise it is
                        // the character position at which the next page continues.
                        messageNextPage = drawWrappedText(menuBox[4] + 28, menuBox[5] + 4, 0, menuBox[6] - 40,
                                menuBox[7] - 12, messagePageStart, 8);
                    }
                    // The arrow shows when another page follows. The softkey labels show only for
                    // questions.
                    drawMenuArrows(messageNextPage >= 0, messageIsQuestion);
                    if (boxSettled) {
                        if (messageIsQuestion) {
                            if (softLeftHeld && !softLeftDone) {
                                softLeftDone = true;
                                messageIsQuestion = false;
                                paused = false;
                            }
                            if (softRightHeld && !softRightDone) {
                                softRightDone = true;
                                messageIsQuestion = false;
                                paused = false;
                            }
                        } else if (fireHeld && !fireLatch) {
                            fireLatch = true;
                            if (messageNextPage >= 0) {
                                messagePageStart = messageNextPage;
                            } else if (messageChains) {
                                messageIndex++;
                                showMessage(messageIndex);
                            } else if (messageIndex == 9) {
                                showMessage(2);
                            } else {
                                paused = false;
                            }
                        }
                    }
                }

                // The HUD cuts single 8 by 10 cells from `hudImage`. The lives digit shifts the
                // sheet left by `lives * 8`; for example, 3 lives draws it at 19 - 24 = -5.
                graphics.setClip(4, 8, 14, 8);
                graphics.drawImage(hudImage, -25, -2, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(19, 8, 8, 10);
                graphics.drawImage(hudImage, 19 - (player.lives << 3), 8, Graphics.TOP | Graphics.LEFT);
                int digitX = (screenWidth >> 1) - 24;
                // Seven score digits from `player.digits`, drawn 8 pixels apart starting 24 pixels
                // left of center.
                for (int digit = 0; digit < 7; digit++) {
                    graphics.setClip(digitX, 8, 8, 10);
                    graphics.drawImage(hudImage, digitX - (player.digits[digit] << 3), 8, Graphics.TOP | Graphics.LEFT);
                    digitX += 8;
                }
                if (transitionTimer > 0) {
                    transitionTimer--;
                    if (player.lives == 0) {
                        int bannerX = (screenWidth >> 1) - 32;
                        // The game-over banner slides down as the timer runs out: y = 64 -
                        // `transitionTimer`.
                        int bannerY = 64 - transitionTimer;
                        graphics.setClip(bannerX, bannerY, 65, 11);
                        graphics.drawImage(sprites[10], bannerX, bannerY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (transitionTimer == 1) {
                        if (player.lives == 0) {
                            needsRedraw = true;
                            inLevel = false;
                            showScoreEntry();
                        } else {
                            screenState = 3;
                        }
                    }
                }
                // Completing a level advances the sub-level. After sub-level 7 it wraps to 0,
                // records a first clear of the stage and moves to the next stage. After stage 3 it
                // goes to the ending screen.
                if (levelComplete) {
                    stageIndex++;
                    screenState = 3;
                    pendingAward = -1;
                    if (stageIndex > 7) {
                        stageIndex = 0;
                        if (stageNumber == 1 && !stagesCleared[0]) {
                            stagesCleared[0] = true;
                            pendingAward = 0;
                        }
                        if (stageNumber == 2 && !stagesCleared[1]) {
                            stagesCleared[1] = true;
                            pendingAward = 1;
                        }
                        if (stageNumber == 3 && !stagesCleared[2]) {
                            stagesCleared[2] = true;
                            pendingAward = 2;
                        }
                        saveProgress();
                        if (++stageNumber > 3) {
                            player.computeScore();
                            stageNumber = 1;
                            inLevel = false;
                            screenState = 10;
                            // The ending picture reuses the stage-tile slot `sprites[0]`. A new
                            // stage loads its tiles again because `stageChanged` is set below.
                            sprites[0] = imageLoader.loadImage("/end");
                            loadedCount = 0;
                            
                            nextPageStart = 0;
                            pageStart = 0;
                            setMenuBox(4, 4, screenWidth - 8, 64, 0, false);
                        }
                        // `stageChanged` makes state 3 reload the tile sheets for the new stage
                        // number.
                        stageChanged = true;
                    }
                    // The new position is saved, so a later session's continue prompt resumes from
                    // the next level.
                    savedStageIndex = stageIndex;
                    savedStage = stageNumber;
                    needsRedraw = true;
                    saveProgress();
                }
            } else {
                switch (screenState) {
                case 0:
                    // The size is read again every splash frame in case the display changed after
                    // `startGame`.
                    screenWidth = getWidth();
                    screenHeight = getHeight();
                    graphics.setColor(0xff, 0xff, 0xff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0, 0, 0);
                    try {
                        Image logo = Image.createImage("/lg");
                        graphics.drawImage(logo, (screenWidth >> 1) - 50, (screenHeight >> 1) - 22, Graphics.TOP | Graphics.LEFT);
                    } catch (IOException ex) {
                    }

                    // The logo stays for at least two seconds. `frameEndMillis` is 0 on the first
                    // frame, so setup cannot start early.
                    if (frameEndMillis - startMillis > 2000L) {
                        loadedCount = 0;
                        loadTotal = 5;
                        player = new PlayerState();
                        sprites = new Image[17];
                        textMenu = new TextPager();
                        pageStack = new int[100];

                        pageStack[0] = 0;
                        titleImage = imageLoader.loadImage("/tit");
                        hudImage = imageLoader.loadImage("/nrs");
                        sprites[13] = imageLoader.loadImage("/brdr");
                        sprites[14] = imageLoader.loadImage("/mnu");
                        sprites[7] = imageLoader.loadImage("/fx");

                        // The score arrays get default names and values before `loadProgress`,
                        // which writes into them and fails if they do not exist yet.
                        scoreDigits = new int[6];
                        scoreNames = new String[6];
                        scoreValues = new int[6];
                        int scoreIndex = 6;
                        while (--scoreIndex >= 0) {
                            scoreNames[scoreIndex] = "Pixel";
                            scoreValues[scoreIndex] = 0;
                        }

                        loadProgress();
                        // Digits are computed only after `loadProgress` has restored `bestScore`.
                        computeScoreDigits();
                        // 1536 is 32 columns times 48 rows.
                        tileMap = new int[1536];
                        // 291 is 97 RGB triples, enough for palette entries 0 to 96.
                        palette = new int[291];
                        cycleBase = new int[16];
                        cycleRandom = new int[16];
                        // On a second pass the existing worker is restarted instead of replaced.
                        if (httpWorker == null) {
                            httpWorker = new HttpWorker();
                        } else {
                            httpWorker.startThread();
                        }
                        HttpWorker.setCharacterId(1);
                        HttpWorker.setPassword("YOUR_PASSWORD");
                        HttpWorker.setGameId(73);
                        titles[0] = new StringBuffer("Firby Adventurer");
                        titles[1] = new StringBuffer("Ice Climber");
                        titles[2] = new StringBuffer("Master Mirror Retriever");
                        if (scoreService == null) {
                            scoreService = new ScoreService(httpWorker);
                        }
                        if (achievementReporter == null) {
                            achievementReporter = new AchievementReporter(httpWorker);
                        }

                        digitHeld = new boolean[10];
                        digitReleased = new boolean[10];
                        for (int slot = 9; slot >= 0; slot--) {
                            digitHeld[slot] = false;
                            digitReleased[slot] = false;
                        }

                        soundPlayer = new MidiPlayer();
                        font = Font.getDefaultFont();

                        hazards = new ObjectList();
                        enemies = new ObjectList();
                        effects = new ObjectList();
                        // Slots 1 to 17 take records 1 to 17 of "/loc". Slot 0 is left as scratch
                        // space.
                        for (int locIndex = 1; locIndex < 18; locIndex++) {
                            textBuffers[locIndex] = new StringBuffer(readTextResource("/loc", locIndex));
                        }

                        // Places the intro text box along the bottom of the screen, 48 pixels
                        // tall.
                        setMenuBox(0, screenHeight - 64, screenWidth, 48, 0, false);
                        nextPageStart = 0;
                        pageStart = 0;
                        screenState = 1;
                    }
                    break;

                case 1: {
                    int titleX = screenWidth >> 1;
                    // Repaints while the box is still settling or when something asked for a
                    // redraw, then clears the request.
                    if (!boxSettled || needsRedraw) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        clearScreen();
                        graphics.drawImage(titleImage, titleX - 64, 0, Graphics.TOP | Graphics.LEFT);
                        animateMenuBox();
                        if (boxSettled) {
                            graphics.setColor(0, 0, 0);
                            nextPageStart = drawWrappedText(menuBox[4] + 28, menuBox[5] + 4, 0xC, menuBox[6] - 32,
                                    menuBox[7] - 12, pageStart, 8);
                        }
                        drawMenuArrows(nextPageStart >= 0, nextPageStart < 0);
                        needsRedraw = false;
                    }
                    // Fire turns the intro page only while more text remains.
                    if (fireHeld && !fireLatch && nextPageStart >= 0) {
                        fireLatch = true;
                        pageStart = nextPageStart;
                        if (pageStart >= 0) {
                            needsRedraw = true;
                        }
                    }
                    // A negative `nextPageStart` means the last page is shown. Only then do the
                    // softkeys answer, turning sound on (left) or off (right) before loading
                    // starts.
                    if (nextPageStart < 0 && softLeftHeld && !softLeftDone) {
                        softLeftDone = true;
                        soundOn = true;
                        screenState = 6;
                    }
                    if (nextPageStart < 0 && softRightHeld && !softRightDone) {
                        softRightDone = true;
                        soundOn = false;
                        screenState = 6;
                    }
                }
				break;

                case 2: {

                    graphics.setClip(0, 0, screenWidth, screenHeight);

                    // The menu is drawn only when something changed. It shows the logo, the best
                    // score, the list from `TextPager` and scroll arrows.
                    if (needsRedraw) {
                        clearScreen();
                        int panelX = (screenWidth >> 1) - 40;
                        int panelY = (screenHeight >> 1) - 64;
                        graphics.drawImage(backgroundImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);
                        int scoreX = (screenWidth >> 1) - 24;

                        for (int scoreSlot = 0; scoreSlot < 6; scoreSlot++) {
                            graphics.setClip(scoreX, 0, 8, 10);
                            graphics.drawImage(hudImage, scoreX - (scoreDigits[scoreSlot] << 3), 0, Graphics.TOP | Graphics.LEFT);
                            scoreX += 8;
                        }

                        // The list area starts two font lines above the bottom edge.
                        int listY = screenHeight - (font.getHeight() << 1);
                        graphics.setColor(0xff, 0xff, 0xff);
                        TextPager.setBounds(4, listY, screenWidth - 8, screenHeight);
                        TextPager.paint(graphics, false);

                        int arrowX = (screenWidth >> 1) - 7;
                        if (TextPager.getSelected() > 0) {
                            int arrowY = screenHeight - (font.getHeight() << 1) - 10;
                            graphics.setClip(arrowX, arrowY, 14, 8);
                            graphics.drawImage(sprites[7], arrowX - 40, arrowY, Graphics.TOP | Graphics.LEFT);
                        }
                        if (TextPager.getSelected() < menuItemTotal) {
                            int arrowY = screenHeight - font.getHeight() + 2;
                            graphics.setClip(arrowX, arrowY, 14, 8);
                            graphics.drawImage(sprites[7], arrowX - 54, arrowY, Graphics.TOP | Graphics.LEFT);
                        }

                        needsRedraw = false;
                    }

                    if (animTick > 0) {
                        animTick--;
                    } else {
                        animTick = 400;
                    }

                    // Up and down move the selection once per press, using the latches.
                    if (upHeld && !upLatch) {
                        upLatch = true;
                        TextPager.selectPrevious();
                        needsRedraw = true;
                    } else if (!upHeld) {
                        upLatch = false;
                    }
                    if (downHeld && !downLatch) {
                        downLatch = true;
                        TextPager.selectNext();
                        needsRedraw = true;
                    } else if (!downHeld) {
                        downLatch = false;
                    }
                    if (fireHeld && !fireLatch) {
                        fireLatch = true;

                        // Items: 0 starts or resumes play, 1 opens the score table, 2 opens paged
                        // text slot 10, 3 toggles sound, and 4 saves and exits.
                        switch (TextPager.getSelected()) {
                        case 0:
                            if (!inLevel) {
                                stageNumber = 1;
                                stageIndex = 0;
                                pendingAward = -1;
                                stageChanged = true;
                                player.reset();
                                screenState = 3;
                                // When saved progress exists, the continue prompt (state 7) comes
                                // first instead of going straight to stage setup.
                                if (savedStageIndex > 0 || savedStage > 1) {
                                    setMenuBox(0, screenHeight - 64, screenWidth, 48, 0, false);
                                    needsRedraw = true;
                                    pageStart = 0;
                                    screenState = 7;
                                    playSound(0);
                                }
                            } else {
                                iconFrameX = 0;
                                screenState = 4;
                            }
                            needsRedraw = true;
                            break;

                        case 1:
                            showingScores = true;
                            setMenuBox(0, screenHeight - 64, screenWidth, 48, 0, false);
                            nextPageStart = 0;
                            pageStart = 0;
                            needsRedraw = true;

                            screenState = 96;
                            break;

                        case 2:
                            nextPageStart = 0;
                            pagedTextIndex = 10;
                            pageDepth = 0;

                            setMenuBox(4, (screenHeight >> 1) - 64, screenWidth - 8, 128, 0, false);
                            screenState = 5;
                            needsRedraw = true;
                            break;

                        case 3:
                            // Turning sound off stops the current tune. The menu is rebuilt to
                            // update the sound line and the setting is saved.
                            if (!(soundOn = !soundOn)) {
                                soundPlayer.stop();
                            }
                            needsRedraw = true;
                            buildMenu();
                            saveProgress();
                            break;

                        case 4:
                            saveProgress();
                            midlet.destroyApp(true);
                            midlet.notifyDestroyed();
                            break;

                        default:
                            break;
                        }
                    }
                }
				break;

                case 3: {
                    // Old objects are cleared first, because `loadMap` adds this stage's objects
                    // to the same lists.
                    clearObjects();
                    System.gc();
                    pauseTimer = 0;
                    inLevel = true;
                    paused = false;
                    // Tile sheets are reloaded only when the stage number changed. The "/p" image
                    // is loaded but its result is not kept.
                    if (stageChanged) {
                        sprites[0] = imageLoader.loadImage("/t" + stageNumber + "1");
                        sprites[1] = imageLoader.loadImage("/t" + stageNumber + "2");

                        imageLoader.loadImage("/p" + stageNumber);
                        sprites[5] = imageLoader.loadImage("/d" + stageNumber);
                    }
                    for (int entry = 96; entry > 0; entry--) {
                        switch (stageNumber) {
                        case 1: {
                            // Stage 1 example for entry 10: blue 80, green 206, red 245. Each
                            // channel is then clamped to 0 to 255.
                            int blue = entry << 3;
                            int green = 206 + (entry >> 4);
                            int red;
                            if ((red = 255 - entry) > 255) {
                                red = 255;
                            } else if (red < 0) {
                                red = 0;
                            }
                            if (green > 255) {
                                green = 255;
                            } else if (green < 0) {
                                green = 0;
                            }
                            if (blue > 255) {
                                blue = 255;
                            } else if (blue < 0) {
                                blue = 0;
                            }
                            palette[entry * 3] = red;
                            palette[entry * 3 + 1] = green;
                            palette[entry * 3 + 2] = blue;
                            break;
                        }

                        case 2: {
                            int green = 255 - entry;
                            int red;
                            if ((red = 80 + (entry >> 2)) > 200) {
                                red = 20;
                            } else if (red < 0) {
                                red = 0;
                            }
                            if (green > 255) {
                                green = 255;
                            } else if (green < 0) {
                                green = 0;
                            }
                            palette[entry * 3] = red;
                            palette[entry * 3 + 1] = green;
                            palette[entry * 3 + 2] = 255;
                            break;
                        }

                        case 3: {
                            // Stage 3 example for entry 10: red 245 is above green 207, so blue
                            // becomes 40 + 38 = 78 and red becomes 197.
                            int blue = entry << 2;
                            int green = 206 + (entry >> 3);
                            int red;
                            if ((red = 255 - entry) > green) {
                                blue += red - green;
                                red = green - 10;
                            } else if (red < 0) {
                                red = 0;
                            }
                            if (green > 255) {
                                green = 255;
                            } else if (green < 0) {
                                green = 0;
                            }
                            if (blue > 255) {
                                blue = 255;
                            } else if (blue < 0) {
                                blue = 0;
                            }
                            palette[entry * 3] = red;
                            palette[entry * 3 + 1] = green;
                            palette[entry * 3 + 2] = blue;
                            break;
                        }

                        default:
                            break;
                        }
                    }

                    // `loadMap` uses `stageNumber` and `stageIndex`, so both must be set before
                    // this state runs.
                    loadMap();

                    scrollTileRow = 0;

                    // `scrollTileRow` serves here as a running total and is reset just below. `<<
                    // 1 >>> 1` clears the sign bit so the `%` result is never negative.
                    for (int slot = 0; slot < 16; slot++) {
                        cycleBase[slot] = scrollTileRow;
                        cycleRandom[slot] = (random.nextInt() << 1 >>> 1) % 512;
                        scrollTileRow += (random.nextInt() << 1 >>> 1) % 6 << 4;
                    }
                    screenState = 4;
                    stageChanged = false;
                    scrollTileCol = 0;
                    scrollTileRow = 0;
                    // Enough tiles to cover the screen plus one partial tile on each edge. For
                    // example, a width of 176 gives (192 >> 4) + 1 = 13 columns.
                    viewColumns = (screenWidth + 16 >> 4) + 1;
                    viewRows = (screenHeight + 16 >> 4) + 1;
                    blinkTimer = 16;
                    transitionTimer = 0;
                    remainingTargets = 0;
                    // Counts the target tiles (29) that must be cleared before a type 0 object
                    // opens.
                    int col = 32;
                    while (--col >= 0) {
                        int row = 48;
                        while (--row >= 0) {
                            if (tileMap[col + (row << 5)] == 29) {
                                remainingTargets++;
                            }
                        }
                    }
                    needsRedraw = true;
                    saveProgress();
                    updateCamera();
                    // A pending award shows message 9 first. The dialog's fire handler follows it
                    // with message 2.
                    if (pendingAward > -1) {
                        showMessage(9);
                    } else {
                        showMessage(2);
                    }
                    playSound(4);
                    levelComplete = false;
                }
				break;

                case 5:
                    // The paged-text screen redraws only on request, showing one page of slot 10
                    // and the footer from slot 16.
                    if (needsRedraw) {

                        animateMenuBox();
                        graphics.setColor(0, 0, 0);
                        nextPageStart = drawWrappedText(menuBox[4] + 28, menuBox[5] + 4, pagedTextIndex,
                                menuBox[6] - 40, menuBox[7] - 12, nextPageStart, 0);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0xff, 0xff, 0xff);
                        graphics.drawString(textBuffers[16].toString(), 0, screenHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
                        drawMenuArrows(nextPageStart >= 0, false);
                        needsRedraw = false;
                    }

                    // Up returns to the previous page start from `pageStack`, and down pushes the
                    // current continue position. There are 100 stack slots, so more than 99 pages
                    // would overflow it.
                    if (upHeld && !upLatch) {
                        upLatch = true;
                        if (pageDepth > 0) {
                            pageDepth--;
                            nextPageStart = pageStack[pageDepth];
                            needsRedraw = true;
                        }
                    } else if (!upHeld) {
                        upLatch = false;
                    }
                    if (downHeld && !downLatch) {
                        downLatch = true;
                        if (nextPageStart >= 0) {
                            pageDepth++;
                            pageStack[pageDepth] = nextPageStart;
                            needsRedraw = true;
                        }
                    } else if (!downHeld) {
                        downLatch = false;
                    }
                    // The left softkey or fire on the last page returns to the main menu.
                    if (softLeftHeld && !softLeftDone) {
                        softLeftDone = true;
                        needsRedraw = true;
                        openMenu();
                    }
                    if (fireHeld && !fireLatch) {
                        fireLatch = true;

                        if (nextPageStart >= 0) {
                            needsRedraw = true;
                        } else {
                            nextPageStart = 0;
                            openMenu();
                        }
                    }
                    break;

                case 6: {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    clearScreen();
                    int barX = (screenWidth >> 1) - 32;
                    int barY = screenHeight - 18;
                    graphics.drawImage(titleImage, (screenWidth >> 1) - 64, 0, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0xff, 0xff, 0xff);
                    drawCenteredText(textBuffers[13].toString(), -1, 100);
                    int barWidth = 0;
                    try {
                        // The bar width follows integer steps. For example, with `loadTotal` 5,
                        // step 1 gives 64 / (100 / 20) = 12, step 2 gives 32 and step 3 gives 64.
                        // At step 0 the division by zero is caught and the width stays 0.
                        barWidth = 64 / (100 / (loadedCount * 1000 / (loadTotal * 10)));
                    } catch (Exception ex) {
                    }

                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0xff, 0x80, 0);
                    graphics.fillRect(barX, barY + 1, barWidth, 3);
                    graphics.setColor(0xd7, 0x4e, 0);
                    graphics.fillRect(barX, barY + 3, barWidth, 3);
                    graphics.setColor(0, 0, 0);
                    graphics.drawRect(barX, barY, 64, 6);
                    try {
                        // One batch of images loads per frame, so the bar redraws between loads.
                        switch (loadedCount) {
                        case 0:
                            sprites[4] = imageLoader.loadImage("/player");
                            sprites[6] = imageLoader.loadImage("/a02");
                            backgroundImage = Image.createImage("/bck128.png");
                            break;

                        case 1:
                            sprites[8] = imageLoader.loadImage("/bs");
                            sprites[9] = imageLoader.loadImage("/playerb");
                            break;

                        case 2:
                            sprites[10] = imageLoader.loadImage("/wrd");
                            sprites[11] = imageLoader.loadImage("/fx2");
                            break;

                        case 3:
                            sprites[15] = imageLoader.loadImage("/playerc");
                            rxconImage = Image.createImage("/rxcon.png");
                            break;

                        case 4:
                            sprites[2] = imageLoader.loadImage("/t13");
                            sprites[3] = imageLoader.loadImage("/t14");
                            break;

                        default:
                            break;
                        }
                    } catch (IOException ex) {
                    }
                    // After the last batch the main menu opens. `fireLatch` copies the fire key,
                    // so a key still held from loading does not pick a menu item.
                    if (++loadedCount > loadTotal) {
                        pageStart = 0;
                        needsRedraw = true;
                        if (fireHeld) {
                            fireLatch = true;
                        } else {
                            fireLatch = false;
                        }
                        openMenu();
                    }
                }
				break;

                case 7:
                    if (!boxSettled || needsRedraw) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        clearScreen();
                        animateMenuBox();
                        if (boxSettled) {
                            graphics.setColor(0, 0, 0);
                            nextPageStart = drawWrappedText(menuBox[4] + 28, menuBox[5] + 2, 0xB,
                                    menuBox[6] - 32, menuBox[7] - 12, pageStart, 8);
                        }
                        drawMenuArrows(nextPageStart >= 0, nextPageStart < 0);
                    }
                    if (fireHeld && !fireLatch && nextPageStart >= 0) {
                        fireLatch = true;
                        pageStart = nextPageStart;
                        if (pageStart >= 0) {
                            needsRedraw = true;
                        }
                    }
                    // Left continues from the saved stage (stage 1 if the saved value is past 3),
                    // and right restarts from stage 1. Both go through stage setup.
                    if (nextPageStart < 0 && softLeftHeld && !softLeftDone) {
                        stageIndex = savedStageIndex;
                        if ((stageNumber = savedStage) > 3) {
                            stageNumber = 1;
                            stageIndex = 0;
                        }
                        screenState = 3;
                        softLeftDone = true;
                    }
                    if (nextPageStart < 0 && softRightHeld && !softRightDone) {
                        stageNumber = 1;
                        stageIndex = 0;
                        screenState = 3;
                        softRightDone = true;
                    }
                    break;

                case 8:
                    if (!boxSettled || needsRedraw) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        clearScreen();
                        int titleX = screenWidth >> 1;
                        graphics.drawImage(titleImage, titleX - 64, 0, Graphics.TOP | Graphics.LEFT);
                        animateMenuBox();
                        if (boxSettled) {
                            graphics.setColor(0, 0, 0);
                            nextPageStart = drawWrappedText(menuBox[4] + 28, menuBox[5] + 4, 9, menuBox[6] - 32,
                                    menuBox[7] - 12, pageStart, 8);
                        }
                        drawMenuArrows(nextPageStart >= 0, nextPageStart < 0);
                        needsRedraw = true;
                    }
                    if (fireHeld && !fireLatch && nextPageStart >= 0) {
                        fireLatch = true;
                        pageStart = nextPageStart;
                        if (pageStart >= 0) {
                            needsRedraw = true;
                        }
                    }
                    // Left opens the name form and waits in state 97. The form's OK command in
                    // `commandAction` submits the score.
                    if (nextPageStart < 0 && softLeftHeld && !softLeftDone) {
                        softLeftDone = true;
                        nameForm = new HighscoreForm(playerName);
						nameForm.setCommandListener(this);
                        midlet.display.setCurrent(nameForm);
                        pageStart = 0;
                        screenState = 97;
                        playSound(0);
                    }
                    if (nextPageStart < 0 && softRightHeld && !softRightDone) {
                        softRightDone = true;
                        openMenu();
                    }
                    break;

                case 10:
                    if (needsRedraw) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0xb, 0x54, 0x69);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        int imageX = (screenWidth >> 1) - 36;
                        int imageY = (screenHeight >> 1) - 56;
                        graphics.drawImage(sprites[0], imageX, imageY, Graphics.TOP | Graphics.LEFT);
                        // While text remains, the box shows slot 15 over the ending picture. After
                        // the last page only the picture is drawn.
                        if (nextPageStart > -1) {
                            animateMenuBox();
                            if (boxSettled) {
                                graphics.setColor(0, 0, 0);
                                nextPageStart = drawWrappedText(menuBox[4] + 28, menuBox[5] + 2, 15,
                                        menuBox[6] - 32, menuBox[7] - 12, pageStart, 8);
                                drawMenuArrows(nextPageStart >= 0, false);
                            }
                        }
                        needsRedraw = false;
                    }
                    if (fireHeld && !fireLatch) {
                        fireLatch = true;
                        pageStart = nextPageStart;
                        needsRedraw = true;
                        if (pageStart > -1) {
                            needsRedraw = true;
                        } else if (loadedCount == 0) {
                            loadedCount = 1;
                        } else {
                            needsRedraw = true;
                            showScoreEntry();
                        }
                    }
                    break;

                case 96:
                    if (!boxSettled || needsRedraw) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        clearScreen();
                        graphics.setColor(0xff, 0xff, 0xff);
                        int rowY = 24;
                        // Shows the first four scoreboard names on the left and their values
                        // right-aligned.
                        for (int row = 0; row < 4; row++) {
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.drawString(scoreNames[row], 0, rowY - 1, Graphics.TOP | Graphics.LEFT);
                            textBuffers[0] = new StringBuffer();
                            textBuffers[0].append(scoreValues[row]);
                            int valueX = screenWidth - font.stringWidth(textBuffers[0].toString());
                            graphics.drawString(textBuffers[0].toString(), valueX, rowY - 1, Graphics.TOP | Graphics.LEFT);
                            rowY += font.getHeight();
                        }

                        // In one mode the box shows slot 17 with softkeys. In the other, the local
                        // best-score digits and footer slot 16 are shown.
                        if (showingScores) {
                            animateMenuBox();
                            if (boxSettled) {
                                graphics.setColor(0, 0, 0);
                                nextPageStart = drawWrappedText(menuBox[4] + 28, menuBox[5] + 4, 17,
                                        menuBox[6] - 32, menuBox[7] - 12, pageStart, 8);
                            }
                            drawMenuArrows(nextPageStart >= 0, nextPageStart < 0);
                        } else {
                            boxSettled = true;
                            int digitX = (screenWidth >> 1) - 24;
                            int digitY = screenHeight - (font.getHeight() << 1);
                            for (int digit = 0; digit < 6; digit++) {
                                graphics.setClip(digitX, digitY, 8, 10);
                                graphics.drawImage(hudImage, digitX - (scoreDigits[digit] << 3), digitY, Graphics.TOP | Graphics.LEFT);
                                digitX += 8;
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(0xff, 0xff, 0xff);
                            graphics.drawString(textBuffers[16].toString(), 0, screenHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
                        }
                        needsRedraw = false;
                    }
                    // Fire turns the page. Past the last page it returns to the main menu.
                    if (fireHeld && !fireLatch) {
                        needsRedraw = true;
                        fireLatch = true;
                        pageStart = nextPageStart;
                        if (pageStart < 0) {
                            openMenu();
                        }
                    }
                    if (showingScores) {
                        // Left requests the online scores and waits in state 97. Right hides the
                        // text box.
                        if (nextPageStart < 0 && softLeftHeld && !softLeftDone) {
                            softLeftDone = true;
                            showingScores = false;
                            ScoreService.resetViewOffset(0);
                            ScoreService.fetchScores(0, 5);
                            needsRedraw = true;
                            iconFrameX = 0;
                            screenState = 97;
                        }
                        if (nextPageStart < 0 && softRightHeld && !softRightDone) {
                            softRightDone = true;
                            showingScores = false;
                            needsRedraw = true;
                        }
                    } else if (softLeftHeld && !softLeftDone) {
                        softLeftDone = true;
                        needsRedraw = true;
                        openMenu();
                    }
                    break;

                case 97: {
                    // An animated 16-pixel icon is shown while `HttpWorker.state` is 2, the request
                    // under way. It cycles through three frames at offsets 0, 16 and 32.
                    if (HttpWorker.state == 2) {
                        int titleX = screenWidth >> 1;
                        clearScreen();
                        graphics.drawImage(titleImage, titleX - 64, 0, Graphics.TOP | Graphics.LEFT);
                        int rxX = (screenWidth >> 1) - 8;
                        int rxY = screenHeight >> 1;
                        graphics.setClip(rxX, rxY, 16, 16);
                        graphics.drawImage(rxconImage, rxX - iconFrameX, rxY, Graphics.TOP | Graphics.LEFT);
                        if (animTick % 4 == 0) {
                            iconFrameX += 16;
                        }
                        if (iconFrameX > 32) {
                            iconFrameX = 0;
                        }
                        if (++animTick > 99) {
                            animTick -= 100;
                        }
                        graphics.setColor(0xff, 0xff, 0xff);
                        drawCenteredText("GAMES.EXAMPLE", -1, screenHeight - 56);
                    } else {
                        // Once the request has finished, `requestKind` decides the next step: 1
                        // follows a score submission, 2 is a score list, 7 is the cleared-stage
                        // list.
                        switch (HttpWorker.requestKind) {
                        case 1: {
                            HttpWorker.closeConnection();
                            textBuffers[0] = new StringBuffer();
                            // Builds the cleared-stage list from stage 3 down. For example, all
                            // stages cleared gives "3;2;1;".
                            int index = 3;
                            while (--index >= 0) {
                                if (stagesCleared[index]) {
                                    textBuffers[0].append(index + 1);
                                    textBuffers[0].append(";");
                                }
                            }
                            AchievementReporter.report(playerName, textBuffers[0].toString());
                            screenState = 97;
                        }
						break;

                        case 2:
                            if (HttpWorker.resultCode == 0) {
                                try {
                                    // Copies the top four entries, upper-cased and cut to 6
                                    // characters. If parsing fails, the slots already copied stay
                                    // as they are.
                                    for (int scoreSlot = 0; scoreSlot < 4; scoreSlot++) {
                                        scoreValues[scoreSlot] = Integer.parseInt(ScoreService.getScoreAt(scoreSlot));
                                        scoreNames[scoreSlot] = ScoreService.getNameAt(scoreSlot).toUpperCase();
                                        if (scoreNames[scoreSlot].length() > 6) {
                                            scoreNames[scoreSlot] = scoreNames[scoreSlot].substring(0, 6);
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            }
                            saveProgress();
                            needsRedraw = true;
                            screenState = 96;
                            HttpWorker.closeConnection();
                            HttpWorker.stopRunning();
                            break;

                        case 7:
                            if (HttpWorker.resultCode == 0) {
                                // Each ';'-terminated number sets that stage's flag, and the
                                // message is trimmed past the ';' before the next search. For
                                // example, "1;3;" sets flags 0 and 2.
                                for (int indexOf = HttpWorker.message.indexOf(';'); indexOf >= 0; indexOf = (HttpWorker.message = HttpWorker.message.substring(indexOf + 1)).indexOf(';')) {
                                    stagesCleared[Integer.parseInt(HttpWorker.message.substring(0, indexOf)) - 1] = true;
                                }
                            }
                            saveProgress();
                            needsRedraw = true;
                            openMenu();
                            HttpWorker.closeConnection();
                            HttpWorker.stopRunning();
							break;
                        default:
                            break;
                        }
                    }
                }
				break;

                default:
                    break;
                }
            }
            // Shows the finished frame and then paces the loop. A frame that took 10 ms sleeps 36
            // ms. A frame of 44 ms or more sleeps only 2 ms.
            flushGraphics();
            if ((frameEndMillis = System.currentTimeMillis()) - fpsWindowStart > 1000L) {
                fpsWindowStart = System.currentTimeMillis();
                frameCounter = 0;
            } else {
                frameCounter++;
            }
            int sleepMillis;
            if (frameEndMillis - frameStartMillis < 44L) {
                sleepMillis = 46 - (int) (frameEndMillis - frameStartMillis);
            } else {
                sleepMillis = 2;
            }
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Clears in-game collections and stops the render loop.
     */
    public static void stopGame() {
        // Clears the object lists and ends the loop after the current frame.
        clearObjects();
        System.gc();
        running = false;
    }

    /**
     * Handles in-game keyboard input for movement, menus, pause actions, and
     * fire behavior.
     */
    protected final void keyPressed(int keyCode) {
        // On phones without softkey events '*' and '#' act as the left and right softkeys.
        if (leftSoftKeyCode != 0 && (Math.abs(keyCode) == leftSoftKeyCode || keyCode == KEY_STAR)) {
            softLeftHeld = true;
        }

        if (rightSoftKeyCode != 0 && (Math.abs(keyCode) == rightSoftKeyCode || keyCode == KEY_POUND)) {
            softRightHeld = true;
        }

        // Keypad mapping: 2, 4, 6 and 8 are directions, 1, 3, 7 and 9 set two directions for
        // diagonals, 5 is fire, and every digit also sets its `digitHeld` slot.
        if (keyCode == KEY_NUM0) {
            digitHeld[0] = true;
        }
        if (keyCode == KEY_NUM1) {
            leftHeld = true;
            upHeld = true;
            digitHeld[1] = true;
        }
        if (keyCode == KEY_NUM2) {
            upHeld = true;
            digitHeld[2] = true;
        }
        if (keyCode == KEY_NUM3) {
            rightHeld = true;
            upHeld = true;
            digitHeld[3] = true;
        }
        if (keyCode == KEY_NUM4) {
            leftHeld = true;
            digitHeld[4] = true;
        }
        if (keyCode == KEY_NUM5) {
            fireHeld = true;
            digitHeld[5] = true;
        }
        if (keyCode == KEY_NUM6) {
            rightHeld = true;
            digitHeld[6] = true;
        }
        if (keyCode == KEY_NUM7) {
            leftHeld = true;
            downHeld = true;
            digitHeld[7] = true;
        }
        if (keyCode == KEY_NUM8) {
            downHeld = true;
            digitHeld[8] = true;
        }
        if (keyCode == KEY_NUM9) {
            rightHeld = true;
            downHeld = true;
            digitHeld[9] = true;
        }
        // `getGameAction` is called as well, so devices whose arrow or select keys are not number
        // keys still move the player.
        switch (getGameAction(keyCode)) {
        case UP:
            upHeld = true;
            return;

        case LEFT:
            leftHeld = true;
            return;

        case RIGHT:
            rightHeld = true;
            return;

        case DOWN:
            downHeld = true;
            return;

        case FIRE:
            fireHeld = true;
            break;

        default:
            break;
        }
    }

    /**
     * Routes menu activation and clears held directional and action inputs on
     * release.
     */
    protected final void keyReleased(int keyCode) {
        // Releasing '*' during play opens the menu. Any key release clears both softkey flags and
        // their done markers.
        if (keyCode == KEY_STAR && screenState == 4) {
            openMenu();
        }
        softLeftHeld = false;
        softLeftDone = false;
        softRightHeld = false;
        softRightDone = false;
        if (keyCode == KEY_NUM0) {
            digitHeld[0] = false;
            digitReleased[0] = false;
        }
        if (keyCode == KEY_NUM1) {
            leftHeld = false;
            upHeld = false;
            digitReleased[1] = false;
            digitHeld[1] = false;
        }
        if (keyCode == KEY_NUM2) {
            upHeld = false;
            digitReleased[2] = false;
            digitHeld[2] = false;
        }
        if (keyCode == KEY_NUM3) {
            rightHeld = false;
            upHeld = false;
            digitReleased[3] = false;
            digitHeld[3] = false;
        }
        if (keyCode == KEY_NUM4) {
            leftHeld = false;
            digitReleased[4] = false;
            digitHeld[4] = false;
        }
        // Releasing fire also clears `fireLatch`, so the next press counts as new.
        if (keyCode == KEY_NUM5) {
            fireHeld = false;
            fireLatch = false;
            digitReleased[5] = false;
            digitHeld[5] = false;
        }
        if (keyCode == KEY_NUM6) {
            rightHeld = false;
            digitReleased[6] = false;
            digitHeld[6] = false;
        }
        if (keyCode == KEY_NUM7) {
            leftHeld = false;
            downHeld = false;
            digitReleased[7] = false;
            digitHeld[7] = false;
        }
        if (keyCode == KEY_NUM8) {
            downHeld = false;
            digitReleased[8] = false;
            digitHeld[8] = false;
        }
        if (keyCode == KEY_NUM9) {
            rightHeld = false;
            downHeld = false;
            digitReleased[9] = false;
            digitHeld[9] = false;
        }
        switch (getGameAction(keyCode)) {
        case UP:
            upHeld = false;
            return;

        case LEFT:
            leftHeld = false;
            return;

        case RIGHT:
            rightHeld = false;
            return;

        case DOWN:
            downHeld = false;
            return;

        case FIRE:
            fireHeld = false;
            fireLatch = false;
            break;

        default:
            break;
        }
    }

    protected final void hideNotify() {
    }

    protected final void showNotify() {
    }

    /**
     * Forces a redraw and, during gameplay, opens the menu.
     */
    public final void pauseGame() {
        needsRedraw = true;
        // Only gameplay switches to the menu. If fire is held, the latch is set so the held key
        // does not select an item.
        if (screenState == 4) {
            openMenu();
            if (fireHeld) {
                fireLatch = true;
            }
        }
    }

    /**
     * Clears the effect, hazard and enemy lists.
     */
    private static void clearObjects() {
        // Empties the three object lists shared by the gameplay loop.
        effects.clear();
        hazards.clear();
        enemies.clear();
        System.gc();
    }

    /**
     * Draws a single-line string centered on the canvas dimensions currently in
     * use.
     */
    private static void drawCenteredText(String text, int unused, int y) {
        // Centers horizontally on the current screen width. The second argument is not read.
        int stringWidth = font.stringWidth(text);
        int textX = (screenWidth >> 1) - (stringWidth >> 1);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawString(text, textX, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Restores local progress, local-best score, and the most recent entered
     * player name from RMS, or writes defaults when nothing is stored yet.
     */
    private static void loadProgress() {
        // Record layout, in order: stage, sub-level, best score, player name, three cleared flags
        // (stage 3 first), then four name and score pairs (slot 3 first). `saveProgress` writes
        // the same order, so both must change together.
        RecordSaver saver = new RecordSaver("Firby2");
        try {
            if (saver.load()) {
                savedStage = saver.input.readInt();
                savedStageIndex = saver.input.readInt();
                bestScore = saver.input.readInt();
                playerName = saver.input.readUTF();
                int index = 3;
                while (--index >= 0) {
                    stagesCleared[index] = saver.input.readBoolean();
                }
                int slot = 4;
                while (--slot >= 0) {
                    scoreNames[slot] = saver.input.readUTF();
                    scoreValues[slot] = saver.input.readInt();
                }
            } else {
                savedStage = 1;
                savedStageIndex = 0;
                bestScore = 0;
                saver.output.writeInt(savedStage);
                saver.output.writeInt(savedStageIndex);
                saver.output.writeInt(bestScore);
                playerName = "";
                saver.output.writeUTF(playerName);
                int index = 3;
                while (--index >= 0) {
                    stagesCleared[index] = false;
                    saver.output.writeBoolean(false);
                }
                int slot = 4;
                while (--slot >= 0) {
                    saver.output.writeUTF(scoreNames[slot]);
                    saver.output.writeInt(scoreValues[slot]);
                }
                saver.save();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Persists progress, local-best score, achievements, and local scoreboard
     * values to RMS.
     */
    private static void saveProgress() {
        // Rewrites the whole record in the order `loadProgress` reads it. Errors are ignored.
        RecordSaver saver = new RecordSaver("Firby2");
        try {
            saver.output.writeInt(savedStage);
            saver.output.writeInt(savedStageIndex);
            saver.output.writeInt(bestScore);
            saver.output.writeUTF(playerName);
            int index = 3;
            while (--index >= 0) {
                saver.output.writeBoolean(stagesCleared[index]);
            }
            int slot = 4;
            while (--slot >= 0) {
                saver.output.writeUTF(scoreNames[slot]);
                saver.output.writeInt(scoreValues[slot]);
            }
            saver.save();
        } catch (Exception ex) {
        }
    }

    /**
     * Splits the best score into the digit array shown on the menu screens.
     */
    private static void computeScoreDigits() {
        // Fills six digits, most significant first. For example, 4071 gives 0, 0, 4, 0, 7, 1.
        // Scores of 1,000,000 or more lose their upper digits.
        int score = bestScore;
        int index = 5;
        while (--index >= 0) {
            scoreDigits[index] = 0;
        }

        scoreDigits[5] = score % 10;
        int rest1;
        if ((rest1 = score / 10) != 0) {
            scoreDigits[4] = rest1 % 10;
        }
        int rest2;
        if ((rest2 = rest1 / 10) != 0) {
            scoreDigits[3] = rest2 % 10;
        }
        int rest3;
        if ((rest3 = rest2 / 10) != 0) {
            scoreDigits[2] = rest3 % 10;
        }
        int rest4;
        if ((rest4 = rest3 / 10) != 0) {
            scoreDigits[1] = rest4 % 10;
        }
        int rest5;
        if ((rest5 = rest4 / 10) != 0) {
            scoreDigits[0] = rest5 % 10;
        }
    }

    /**
     * Switches to the main menu screen and rebuilds its items.
     */
    private void openMenu() {
        // Switches to the main menu, with `animTick` at 300 for the menu's countdown, and rebuilds
        // the item list.
        System.gc();
        animTick = 300;
        pauseTimer = 0;
        screenState = 2;
        System.gc();

        buildMenu();
        needsRedraw = true;
    }

    /**
     * Rebuilds the main menu items, including the current sound setting.
     */
    private void buildMenu() {
        // Reads five menu lines from "/mnu_uk" records 1 to 5. The fourth is followed by ": " and
        // then text slot 1 or 2 depending on `soundOn`.
        TextPager.reset();
        TextPager.addLine(new StringBuffer(readTextResource("/mnu_uk", 1)), 0);
        TextPager.addLine(new StringBuffer(readTextResource("/mnu_uk", 2)), 0);
        TextPager.addLine(new StringBuffer(readTextResource("/mnu_uk", 3)), 0);
        menuItemTotal = 2;

        textBuffers[0] = new StringBuffer(readTextResource("/mnu_uk", 4));
        textBuffers[0].append(": ");
        if (soundOn) {
            textBuffers[0].append(textBuffers[1].toString());
        } else {
            textBuffers[0].append(textBuffers[2].toString());
        }
        TextPager.addLine(textBuffers[0], 0);
        menuItemTotal++;
        TextPager.addLine(new StringBuffer(readTextResource("/mnu_uk", 5)), 0);
        menuItemTotal++;
    }

    /**
     * Starts the requested MIDI sound cue when audio is enabled and the player
     * is ready.
     */
    public static final void playSound(int soundId) {
        // Loads the chosen cue only when sound is on and the player is idle. It then spins until
        // the player reports ready and starts playback. An unknown id still calls `play`.
        if (soundOn && soundPlayer.isReady()) {
            switch (soundId) {
            case 0:
                soundPlayer.load("/wizard", (byte) 0);
                break;

            case 1:
                soundPlayer.load("/allkeys", (byte) 0);
                break;

            case 2:
                soundPlayer.load("/potion", (byte) 0);
                break;

            case 3:
                soundPlayer.load("/level_exit", (byte) 0);
                break;

            case 4:
                soundPlayer.load("/level_start", (byte) 0);
                break;

            case 5:
                soundPlayer.load("/bonus", (byte) 0);
                break;

            case 6:
                soundPlayer.load("/gameover", (byte) 0);
                break;

            case 7:
                soundPlayer.load("/loselife", (byte) 0);
                break;

            default:
                break;
            }
            while (!soundPlayer.isReady()) {
            }
            soundPlayer.play(1);
        }
    }

    /**
     * Confirms the highscore entry form and submits the current score through
     * the score service.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Only the form's OK command is handled. It returns to this canvas, keeps the typed name,
        // attaches the sound setting and screen size as extra data, submits the score and waits in
        // state 97.
        if (command == HighscoreForm.okCommand) {
            midlet.display.setCurrent(this);
            playerName = HighscoreForm.nameField.getString();
            nameForm = null;
            if (soundOn) {
                HttpWorker.setDumpData(new StringBuffer().append("A:1|W:").append(screenWidth).append("|H:")
                        .append(screenHeight).toString());
            } else {
                HttpWorker.setDumpData(new StringBuffer().append("A:0|W:").append(screenWidth).append("|H:")
                        .append(screenHeight).toString());
            }
            ScoreService.submitScore(playerName, player.score, player.scoreText);
            needsRedraw = true;
            iconFrameX = 0;
            screenState = 97;
        }
    }

    /**
     * Records a new best score if it was beaten, then opens the score
     * submission prompt.
     */
    private void showScoreEntry() {
        inLevel = false;
        // The best score changes only when the new score is higher and positive. The digits and
        // the record are updated together.
        if (player.score > bestScore && player.score > 0) {
			bestScore = player.score;
            computeScoreDigits();
            saveProgress();
        }
        needsRedraw = true;
        setMenuBox(0, (screenHeight >> 1) - 32, screenWidth, 80, 0, false);
        pageStart = 0;
        playSound(0);
        screenState = 8;
    }

    /**
     * Draws a text block word-by-word within the supplied rectangle,
     * optionally showing an icon sprite before the block. Returns -1 when the
     * whole text fit, otherwise the position to continue from.
     */
    private static int drawWrappedText(int left, int top, int textIndex, int width, int height, int startChar,
            int iconIndex) {
        // Draws word by word. ' ' separates words, ';' forces a new line and '%' ends the page. A
        // word starting with '#' and a digit draws a 24 by 24 icon instead of text. When the next
        // line would not fit, the index of the first unshown word is returned.
        graphics.setClip(0, 0, screenWidth, screenHeight);
		int textTop = top + 4;
        int penX = left;
        int lastChar = textBuffers[textIndex].length() - 1;
        char[] chars = new char[32];
		int scanEnd = startChar;
        int segStart = startChar;
        boolean finished = false;
		// An `iconIndex` of 0 means no icon. Otherwise the icon is cell (`iconIndex` & 3,
		// `iconIndex` >> 2) of `sprites[14]`; for example, 8 picks column 0, row 2.
		if (iconIndex != 0) {
            graphics.setClip(penX - 26, top + 4, 24, 24);
            graphics.drawImage(sprites[14], penX - 26 - (iconIndex & 3) * 24, top + 4 - (iconIndex >> 2) * 24, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        while (!finished) {
			// Advances to the next separator, stopping at the last character.
			for (; scanEnd < lastChar && textBuffers[textIndex].charAt(scanEnd) != ' '
					&& textBuffers[textIndex].charAt(scanEnd) != ';' && textBuffers[textIndex].charAt(scanEnd) != '%'; scanEnd++) {
				;
            }
			// A space is included in the word so the spacing is kept. ';' and '%' are left for the
			// checks below.
			if (textBuffers[textIndex].charAt(scanEnd) != ';' && textBuffers[textIndex].charAt(scanEnd) != '%' && scanEnd <= lastChar) {
                scanEnd++;
            }

            textBuffers[textIndex].getChars(segStart, scanEnd, chars, 0);
            if (chars[0] == '#') {
                // For example, "#5" draws cell column 1, row 1 of the icon sheet, just left of the
                // current pen position.
                int frame = chars[1] - '0';
                graphics.setClip(penX - 24, top, 24, 24);
                graphics.drawImage(sprites[14], penX - 24 - (frame & 3) * 24, top - (frame >> 2) * 24, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            } else {
				// A word that would pass the right edge moves to the next line first.
				if (penX + font.charsWidth(chars, 0, scanEnd - segStart) > left + width) {
                    top += font.getHeight();
                    penX = left;
                }
                if (top + font.getHeight() <= textTop + height) {
					graphics.drawChars(chars, 0, scanEnd - segStart, penX, top, Graphics.TOP | Graphics.LEFT);
					penX += font.charsWidth(chars, 0, scanEnd - segStart);
                } else {
					// When a line overflows the height, the scan position is moved back to just
					// before this word, so the returned position repeats it on the next page.
					scanEnd = segStart - 1;
					finished = true;
                }
            }
			if (scanEnd < lastChar && textBuffers[textIndex].charAt(scanEnd) == ';') {
                penX = left;
				top += font.getHeight();
				if (scanEnd < lastChar) {
					scanEnd++;
                }
            }
			if (scanEnd < lastChar && textBuffers[textIndex].charAt(scanEnd) == '%') {
				if (scanEnd < lastChar) {
					scanEnd++;
                }
                finished = true;
            }
			// Stops when the box is full or the text has been used up.
			if (top + font.getHeight() > textTop + height || scanEnd >= lastChar) {
                finished = true;
            }
			segStart = scanEnd;
        }
		// Returns -1 once the scan has reached the last character, otherwise the index where the
		// next page starts.
		if (scanEnd >= lastChar) {
            return -1;
        }
		return scanEnd;
    }

    /**
     * Fills the entire canvas with the standard menu background color.
     */
    private static void clearScreen() {
        // Fills the whole canvas with the menu background color, after resetting the clip left by
        // earlier sprite draws.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(76, 54, 67);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Loads the 16-column slice of the current stage map and converts it into
     * runtime tile data for the playfield.
     */
    private static void loadMap() {
		// The map file holds rows of 128 bytes. Each row's 16 bytes starting at `stageIndex * 16`
		// go into columns 8 to 23, and reading stops after 48 rows. For example, `stageIndex` 2
		// reads bytes 32 to 47 of every row.
		int byteInRow = 0;
		int rowIndex = 0;
        int rowsRead = 0;
		// Columns 0 to 7 and 24 to 31 are not written by the read loop, so they keep their
		// previous values, which the pass below turns from 0 into 255.
		int firstByte = stageIndex << 4;
		int destCol = 8;
		try {
            // Loaded through this class: a JVM class such as String finds no resource of the MIDlet.
            InputStream resourceAsStream = GameScreen.class.getResourceAsStream("/m" + stageNumber + ".map");

            int read;
            while ((read = resourceAsStream.read()) >= 0) {
				if (byteInRow >= firstByte && byteInRow < firstByte + 16) {
					tileMap[destCol + (rowIndex << 5)] = read;
					if (tileMap[destCol + (rowIndex << 5)] == 0) {
                        tileMap[destCol + (rowIndex << 5)] = 255;
                    }
					if (++destCol == 24) {
						destCol = 8;
                    }
                }
				if (++byteInRow == 128) {
					byteInRow = 0;
					rowIndex++;
                    rowsRead++;
                }
                if (rowsRead >= 48) {
                    break;
                }
            }
            resourceAsStream.close();
        } catch (IOException ex) {
            System.out.println("mapload(): " + ex);
        }
		// Second pass over the whole map. It turns 0 into empty, sets the player start at tile 33,
		// turns tile 24 into a target, and creates objects for their codes. Any value above 32 is
		// then cleared to empty.
		int tileY = 48;
        while (--tileY >= 0) {
			int tileX = 32;
            while (--tileX >= 0) {
                if (tileMap[tileX + (tileY << 5)] == 0) {
                    tileMap[tileX + (tileY << 5)] = 255;
                }
                if ((tileValue = tileMap[tileX + (tileY << 5)]) == 33) {
                    // The spawn tile fully resets the player's motion, animation and status, with
                    // 20 frames of invulnerability and a fall cap of 16.
                    player.x = tileX << 4;
					player.y = tileY << 4;
					player.vy = 0;
                    player.vx = 0;
                    player.exiting = false;
                    player.onSlope = false;
                    player.onPlatform = false;
                    player.landed = false;
                    player.spawnCounter = 0;
                    player.deathTimer = 0;
                    player.frameX = 0;
                    player.frameY = 0;
                    player.direction = -1;
                    player.sliding = false;
                    player.cooldownTimer = 0;
                    player.maxFallSpeed = 16;
                    player.invulnerable = true;
                    player.invulnerableTimer = 20;
                    player.hasKey = false;
                    player.ghost = false;
                    player.targetInView = false;
                    // Adds the marker effect (kind 9), parked off-screen until a target comes into
                    // view.
                    effects.add(new Effect(-200, -200, (byte) 9));
					tileMap[tileX + (tileY << 5)] = 255;
                }
                if (tileValue == 24) {
					tileMap[tileX + (tileY << 5)] = 29;
                }
                if (tileValue == 34) {
                    enemies.add(new Enemy(tileX, tileY, 0, 0, 0, (byte) 0, 5));
					tileMap[tileX + (tileY << 5)] = 255;
                }
                // Tile 7 creates a hazard spawner (type 5) but stays in the map, so the cell stays
                // solid.
                if (tileValue == 7) {
                    enemies.add(new Enemy(tileX, tileY, 0, 0, 0, (byte) 5, -1));
                }
                if (tileValue == 41) {
                    enemies.add(new Enemy(tileX, tileY, 0, 0, 0, (byte) 1, 6));
                }
                if (tileValue == 42) {
                    enemies.add(new Enemy(tileX, tileY, 0, 0, 0, (byte) 2, 6));
                }
                if (tileValue == 43) {
                    enemies.add(new Enemy(tileX, tileY, 0, 0, 0, (byte) 3, 8));
                }
                if (tileValue == 44) {
                    enemies.add(new Enemy(tileX, tileY, 0, 0, 0, (byte) 6, 6));
                }
                if (tileValue == 45) {
                    enemies.add(new Enemy(tileX, tileY, 0, 0, 0, (byte) 7, 11));
                }
                if (tileValue == 46) {
                    enemies.add(new Enemy(tileX, tileY, 0, 0, 0, (byte) 1, 6));
                }
                if (tileValue == 47) {
                    enemies.add(new Enemy(tileX, tileY, 0, 0, 0, (byte) 2, 6));
                }
                if (tileValue == 48) {
                    enemies.add(new Enemy(tileX, tileY, 0, 0, 0, (byte) 8, 1));
                }
                if (tileValue == 49) {
                    enemies.add(new Enemy(tileX, tileY, 1, 0, 0, (byte) 1, 6));
                }
                if (tileValue == 50) {
                    enemies.add(new Enemy(tileX, tileY, 1, 0, 0, (byte) 2, 6));
                }
                if (tileValue == 51) {
                    enemies.add(new Enemy(tileX, tileY, 1, 0, 0, (byte) 6, 6));
                }
                if (tileValue == 52) {
                    enemies.add(new Enemy(tileX, tileY, 0, 0, 0, (byte) 9, 6));
                }
                if (tileValue == 53) {
                    enemies.add(new Enemy(tileX, tileY, 0, 0, 0, (byte) 10, 0));
                }
                if (tileValue == 54) {
                    enemies.add(new Enemy(tileX, tileY, 1, 0, 0, (byte) 9, 6));
                }
                // Tiles 65 to 68 become type 4 pickups, with the last constructor argument set to
                // 1 to 4.
                if (tileValue > 64 && tileValue < 69) {
                    enemies.add(new Enemy(tileX, tileY, 0, 0, 0, (byte) 4, tileValue - 64));
                }
                if (tileMap[tileX + (tileY << 5)] > 32) {
					tileMap[tileX + (tileY << 5)] = 255;
                }
            }
        }
        animTick = 0;
    }

    /**
     * Loads and formats the requested message, updates the prompt state, and
     * opens the dialog box.
     */
    private void showMessage(int messageId) {
        messageIndex = messageId;
        textBuffers[0] = null;
        // Loads record `messageId` of "/rpg" into slot 0, replacing any message still shown.
        textBuffers[0] = new StringBuffer(readTextResource("/rpg", messageId));
        if (messageIndex == 9) {
            if (pendingAward == 0) {
                textBuffers[0].append("Firby Adventurer");
            } else if (pendingAward == 1) {
                textBuffers[0].append("Ice Climber");
            } else if (pendingAward == 2) {
                textBuffers[0].append("Master Mirror Retriever");
            }
            pendingAward = -1;
        }
		int pos = 0;
        // "%1" becomes the sub-level plus one and "%2" becomes the stage number. Any other code is
        // removed. For example, "Level %1" with `stageIndex` 2 becomes "Level 3".
        while (pos < textBuffers[0].length()) {
			if (textBuffers[0].charAt(pos) == '%') {
				textBuffers[0].deleteCharAt(pos);
                int code = textBuffers[0].charAt(pos) - '0';
				textBuffers[0].deleteCharAt(pos);
                switch (code) {
                case 1: {
					textBuffers[0].insert(pos, stageIndex + 1);
                }
				break;

                case 2: {
					textBuffers[0].insert(pos, stageNumber);
                }
				break;

                default:
                    break;
                }
            }
            pos++;
        }
		int alignMode;
        // A leading "&n" selects the box placement. 0 centers it, and any other digit places it
        // near the player and moves the camera to the player. Without the prefix, placement 1 is
        // used.
        if (textBuffers[0].charAt(0) == '&') {
			textBuffers[0].deleteCharAt(0);
			alignMode = textBuffers[0].charAt(0) - '0';
			textBuffers[0].deleteCharAt(0);
			if (alignMode > 0) {
                cameraX = player.x;
				cameraY = player.y;
            }
        } else {
			alignMode = 1;
        }

		int mode = alignMode;
        messagePageStart = 0;
        messageNextPage = 0;
        int boxWidth = screenWidth - 8;
        // The box is three text lines tall plus 8 pixels of border.
        int boxHeight = font.getHeight() * 3 + 8;
		int boxX;
        int boxY;
        switch (mode) {
        case 0:
			boxX = (screenWidth >> 1) - (boxWidth >> 1);
			boxY = (screenHeight >> 1) - 32;
            break;

        default:
			// A non-zero mode puts the box at the player's screen x, clamped so the whole box fits
			// on screen. Because the width is `screenWidth - 8`, x ends up between 0 and 8.
			boxX = player.x - cameraPixelX;
			if ((boxY = (screenHeight >> 1) - 32) < 0) {
				boxY = 0;
			} else if (boxY + boxHeight > screenHeight) {
				boxY = screenHeight - boxHeight;
            }
            if (boxX < 0) {
                boxX = 0;
            } else if (boxX + boxWidth > screenWidth) {
                boxX = screenWidth - boxWidth;
            }
            break;
        }
        setMenuBox(boxX, boxY, boxWidth, boxHeight, mode, false);
        paused = true;
        messageChains = false;
        // The last character decides the type. '?' asks for a softkey answer. '$' chains to the
        // next message and is removed, so it is never drawn.
        if (textBuffers[0].charAt(textBuffers[0].length() - 1) == '?') {
            messageIsQuestion = true;
        } else {
            messageIsQuestion = false;
        }
        if (textBuffers[0].charAt(textBuffers[0].length() - 1) == '$') {
            messageChains = true;
            textBuffers[0].deleteCharAt(textBuffers[0].length() - 1);
        }
        playSound(0);
    }

    /**
     * Stores the on-screen bounds for a menu box and marks it as settled.
     */
    private static void setMenuBox(int boxX, int boxY, int boxWidth, int boxHeight, int mode, boolean animate) {
		// Only the current bounds are written, and the box is marked settled, so `animateMenuBox`
		// draws it without sliding. `mode` and `animate` are not read.
		menuBox[4] = boxX;
		menuBox[5] = boxY;
		menuBox[6] = boxWidth;
		menuBox[7] = boxHeight;
		boxSettled = true;
    }

    /**
     * Animates the current menu box slide-in/out and draws the filled panel
     * plus outline.
     */
    private static void animateMenuBox() {
        // While not settled, the box moves toward the targets in slots 0 and 1, widening or
        // shrinking by twice the step so it stays centered. The velocity reverses and halves at
        // each overshoot.
        if (!boxSettled) {
			menuBox[4] += boxVelocityX;
			menuBox[6] -= boxVelocityX << 1;
			if (menuBox[4] > menuBox[0] && boxVelocityX > 0) {
				if ((boxVelocityX = -boxVelocityX) < -1) {
					boxVelocityX >>= 1;
                }
			} else if (menuBox[4] < menuBox[0] && boxVelocityX < 0) {
				if ((boxVelocityX = -(boxVelocityX - 2)) > 1) {
					boxVelocityX >>= 1;
                }
			} else if (menuBox[4] == menuBox[0] && boxVelocityX < 2 && boxVelocityX > -2) {
				boxVelocityX = 0;
            }
			menuBox[5] += boxVelocityY;
			menuBox[7] -= boxVelocityY << 1;
			if (menuBox[5] > menuBox[1] && boxVelocityY > 0) {
				if ((boxVelocityY = -(boxVelocityY >> 1)) < -1) {
					boxVelocityY >>= 1;
                }
			} else if (menuBox[5] < menuBox[1] && boxVelocityY < 0) {
				if ((boxVelocityY = -(boxVelocityY >> 1)) > 1) {
					boxVelocityY >>= 1;
                }
			} else if (menuBox[5] == menuBox[1] && boxVelocityY < 2 && boxVelocityY > -2) {
				boxVelocityY = 0;
            }
            if (boxVelocityX == 0 && boxVelocityY == 0) {
                boxSettled = true;
            }
        }
        // The white panel is filled 8 pixels inside the edges, and the 8-pixel border tiles come
        // from `sprites[13]` at sheet offsets picked by shifting the image.
        graphics.setColor(0xff, 0xff, 0xff);
		graphics.setClip(menuBox[4] + 8, menuBox[5] + 8, menuBox[6] - 16, menuBox[7] - 16);
		graphics.fillRect(menuBox[4] + 8, menuBox[5] + 8, menuBox[6] - 16, menuBox[7] - 16);
		int bottomY = menuBox[5] + menuBox[7] - 8;
		int tileX = menuBox[4] + 8;
		int spare = 0;

		// For example, a width of 120 gives 14 top and bottom tiles from x + 8. The last one is
		// clipped to zero width, and the corner drawn later covers that spot.
		int columnCount = (menuBox[6] >> 3) - 1;
        while (--columnCount >= 0) {
            int tileWidth = 8;
			if (tileX + 8 > menuBox[4] + menuBox[6] - 8) {
				tileWidth = menuBox[4] + menuBox[6] - (tileX + 8);
            }
			graphics.setClip(tileX, menuBox[5], tileWidth, 8);
			graphics.drawImage(sprites[13], tileX, menuBox[5], Graphics.TOP | Graphics.LEFT);
			graphics.setClip(tileX, bottomY, tileWidth, 8);
			graphics.drawImage(sprites[13], tileX - 48, bottomY, Graphics.TOP | Graphics.LEFT);
			tileX += 8;
        }
		int rightX = menuBox[4] + menuBox[6] - 8;
		int rowY = menuBox[5] + 8;
		int rowCount = (menuBox[7] >> 3) - 1;

        while (--rowCount >= 0) {
            int tileHeight = 8;
			if (rowY + 8 > menuBox[5] + menuBox[7] - 6) {
				tileHeight = menuBox[5] + menuBox[7] - (rowY + 6);
            }
			graphics.setClip(menuBox[4], rowY, 8, tileHeight);
			graphics.drawImage(sprites[13], menuBox[4] - 8, rowY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(rightX, rowY, 8, tileHeight);
			graphics.drawImage(sprites[13], rightX - 56, rowY, Graphics.TOP | Graphics.LEFT);
			rowY += 8;
        }
		graphics.setClip(menuBox[4], menuBox[5], 8, 8);
		graphics.drawImage(sprites[13], menuBox[4] - 16, menuBox[5], Graphics.TOP | Graphics.LEFT);
		graphics.setClip(menuBox[4] + menuBox[6] - 8, menuBox[5], 8, 8);
		graphics.drawImage(sprites[13], menuBox[4] + menuBox[6] - 32, menuBox[5], Graphics.TOP | Graphics.LEFT);
		graphics.setClip(menuBox[4], menuBox[5] + menuBox[7] - 8, 8, 8);
		graphics.drawImage(sprites[13], menuBox[4] - 32, menuBox[5] + menuBox[7] - 8, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(menuBox[4] + menuBox[6] - 8, menuBox[5] + menuBox[7] - 8, 8, 8);
		graphics.drawImage(sprites[13], menuBox[4] + menuBox[6] - 48, menuBox[5] + menuBox[7] - 8, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the menu continue/scroll arrows and optional softkey labels.
     */
    private static void drawMenuArrows(boolean showArrow, boolean showLabels) {

        // The arrow sits 14 pixels inside the box's bottom-right corner. The labels from slots 3
        // and 4 go in the bottom screen corners.
        if (showArrow) {
			int arrowX = menuBox[4] + menuBox[6] - 14;
			int arrowY = menuBox[5] + menuBox[7] - 14;
			graphics.setClip(arrowX, arrowY, 14, 8);
			graphics.drawImage(sprites[7], arrowX - 54, arrowY, Graphics.TOP | Graphics.LEFT);
        }
        if (showLabels) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xff, 0xff, 0xff);
			graphics.drawString(textBuffers[3].toString(), 0, screenHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
			graphics.drawString(textBuffers[4].toString(), screenWidth - font.stringWidth(textBuffers[4].toString()), screenHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Recalculates camera, scrolling offsets, and stage-shake offsets for the
     * current frame.
     */
    private static void updateCamera() {
		// Centers on the player and clamps to the 512 by 768 pixel map. For example, with
		// `player.x` 300 and a width of 176, `cameraX` is 212, giving column 13, `scrollOffsetX`
		// -4 and `cameraPixelX` 212.
		cameraX = player.x - (screenWidth >> 1);
		cameraY = player.y - (screenHeight >> 1);
		if (cameraX > 512 - screenWidth) {
			cameraX = 512 - screenWidth;
        }
		if (cameraY > 768 - screenHeight) {
			cameraY = 768 - screenHeight;
        }
		if (cameraX < 0) {
			cameraX = 0;
        }
		if (cameraY < 0) {
			cameraY = 0;
        }
		scrollTileCol = cameraX >> 4;
		scrollTileRow = cameraY >> 4;
		scrollOffsetX = -(cameraX & 0xf);
		scrollOffsetY = -(cameraY & 0xf);
		shakeOffset = 0;

		if (shakeTimer > 0) {
			// The shake is a random 0 to 7. Tiles are shifted by it and it is subtracted from the
			// camera pixels, so objects move by the same amount.
			shakeOffset = (random.nextInt() << 1 >>> 1) % 8;
        }
		cameraPixelX = (scrollTileCol << 4) - scrollOffsetX - shakeOffset;
		cameraPixelY = (scrollTileRow << 4) - scrollOffsetY - shakeOffset;
    }

    /**
     * Reads one delimited text record from a text resource file.
     * '|' and newline characters end the current record.
     */
    private String readTextResource(String path, int index) {
        // Returns record `index` (counting from 1) of a text resource. Records end at '|' or '\n',
        // and '\r' and NUL are dropped. The charset names are tried in turn, and the platform
        // default is used if every name throws.
        StringBuffer buffer = null;
		char ch;
		int collecting = 0;
		boolean finished = false;
		int sectionNumber = 1;
		int read;
        try {
            InputStream resourceAsStream;
            if ((resourceAsStream = getClass().getResourceAsStream(path)) == null) {
                throw new Exception("File Does Not Exist");
            }
			InputStreamReader reader;
			try {
				reader = new InputStreamReader(resourceAsStream, "UTF8");
			} catch (Exception e) {
				try {
					reader = new InputStreamReader(resourceAsStream, "UTF-8");
				} catch (Exception ee) {
					try {
						reader = new InputStreamReader(resourceAsStream, "utf-8");
					} catch (Exception eee) {
						try {
							reader = new InputStreamReader(resourceAsStream, "utf8");
						} catch (Exception eeee) {
							reader = new InputStreamReader(resourceAsStream);
						}
					}
				}
            }
			buffer = new StringBuffer();
			// For example, with index 3: after the decrement the target is 2. The first separator
			// moves `sectionNumber` to 2, the second matches and starts collecting, and the third
			// ends the record.
			if (--index == 0) {
				collecting = 1;
            }
			while ((read = reader.read()) > -1 && !finished) {
				if ((ch = (char) read) != '\n' && read != '|') {
					if (collecting != 0) {
						if (ch != '\n' && read != '|' && read != '\n' && read != '\r' && read != 0) {
							buffer.append(ch);
						}
                    }
					continue;
                }
				if (collecting != 0) {
					finished = true;
				} else if (sectionNumber == index) {
					collecting = 1;
                }
				sectionNumber++;
            }
            reader.close();
        } catch (Exception ex) {
            System.out.println(ex);
        }
        return buffer.toString();
    }
}
