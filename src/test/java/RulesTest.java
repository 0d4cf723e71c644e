/*
 * Tests tile pickups, scoring, hurting and platform collisions directly on PlayerState and Hazard.
 * setUp replaces GameScreen's static map, lists and counters before each test, so the tests do not
 * depend on their order or on a running phone.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import app.storage.ObjectList;

/** The rules the stage jobs rest on, run on the game's own classes without the phone. */
public class RulesTest {
    /**
     * A fresh player for each test, also installed as GameScreen.player.
     */
    private PlayerState player;

    @Before
    public void setUp() throws Exception {
        // Sound is switched off through reflection before any tile is touched.
        Field soundOn = GameScreen.class.getDeclaredField("soundOn");
        soundOn.setAccessible(true);
        soundOn.set(null, Boolean.FALSE);
        // 1536 cells make 48 rows of 32 columns, indexed as column + (row << 5).
        GameScreen.tileMap = new int[1536];
        GameScreen.effects = new ObjectList();
        GameScreen.hazards = new ObjectList();
        GameScreen.transitionTimer = 0;
        // One target left, so a single target tile brings the count to zero.
        GameScreen.remainingTargets = 1;
        player = new PlayerState();
        player.reset();
        GameScreen.player = player;
    }

    /**
     * Puts the tile at column 3, row 4 and reports a hit there, passing first on as onTileHit's
     * corner flag.
     */
    private void touch(int tile, boolean first) {
        GameScreen.tileMap[3 + (4 << 5)] = tile;
        player.onTileHit(3, 4, first);
    }

    @Test
    public void gemsAddTheirValueAndCarryThroughTheDigits() {
        // Tile 17 is taken, and its cell is cleared to 255.
        touch(17, false);
        assertEquals(255, GameScreen.tileMap[3 + (4 << 5)]);
        touch(20, false);
        touch(23, false);
        player.computeScore();
        // Tiles 17, 20 and 23 add 10, 25 and 75.
        assertEquals("10 + 25 + 75", 110, player.score);
        // Seven digits, most significant first, read 0099995; adding 25 must carry through four
        // nines to 0100020.
        player.digits = new int[] {0, 0, 9, 9, 9, 9, 5};
        touch(21, false);
        player.computeScore();
        assertEquals("99995 + 25", 100020, player.score);
        assertEquals("0100020", player.scoreText);
    }

    @Test
    public void pickupsGiveKeyLivesUpToNineAndTheGhost() {
        touch(25, false);
        assertTrue(player.hasKey);
        // Lives start at 3, so eight more tile-26 hits would make 11; nine shows the cap.
        for (int i = 0; i < 8; i++) {
            touch(26, false);
        }
        assertEquals(9, player.lives);
        // Tile 27 does not give the ghost; tile 28 does.
        touch(27, false);
        assertFalse(player.ghost);
        touch(28, false);
        assertTrue(player.ghost);
        assertEquals(255, GameScreen.tileMap[3 + (4 << 5)]);
    }

    @Test
    public void aTargetCountsDownAndLeavesABlastOnItsTile() {
        // The blast starts 32 pixels left of the tile's x: 3 << 4 = 48, so x is 16, and it is 96
        // wide.
        touch(30, false);
        assertEquals(0, GameScreen.remainingTargets);
        Hazard blast = (Hazard) GameScreen.hazards.get(0);
        assertEquals(1, blast.kind);
        assertEquals((3 << 4) - 32, blast.x);
        assertEquals(96, blast.width);
        assertFalse("a blast never hurts the player", blast.checkCollision(blast.x + 40, blast.y + 40, 24, 24, 1));
    }

    @Test
    public void hurtingTileTakesALifeOnlyThroughTheFirstCornerAndTheKeyShields() {
        touch(13, false);
        assertEquals(3, player.lives);
        player.hasKey = true;
        touch(13, true);
        assertEquals("the key takes the hit", 3, player.lives);
        assertFalse(player.hasKey);
        // invulnerable is cleared by hand so that only the key and lives decide whether this hit
        // counts.
        player.invulnerable = false;
        touch(13, true);
        assertEquals(2, player.lives);
        // A lost life sets the restart timer to 64, and while it runs hurt takes no further life.
        assertEquals(64, GameScreen.transitionTimer);
        player.invulnerable = false;
        player.hurt();
        assertEquals("no second hit while the restart runs", 2, player.lives);
    }

    @Test
    public void theLastLifeFixesTheScore() {
        // One life left with digit 5 at 4, that is 0000040: hurt drops lives to 0 and fixes score
        // 40 and its text.
        player.lives = 1;
        player.digits[5] = 4;
        player.hurt();
        assertEquals(0, player.lives);
        assertEquals(40, player.score);
        assertEquals("0000040", player.scoreText);
    }

    @Test
    public void aRisingPlatformCarriesAFallingPlayerButNotARisingOne() {
        Hazard platform = new Hazard(1, (byte) 0, 100, 200, 0, -2);
        player.x = 100;
        player.y = 180;
        // Moving up (vy -3), the player passes the platform unchanged.
        player.vy = -3;
        assertFalse(platform.checkCollision(player.x, player.y, 24, 24, 1));
        assertEquals(180, player.y);
        // Falling (vy 2), the player is set one pixel higher at 179, vy becomes 0 and landed is
        // set.
        player.vy = 2;
        assertFalse("a platform never hurts", platform.checkCollision(player.x, player.y, 24, 24, 1));
        assertEquals(179, player.y);
        assertEquals(0, player.vy);
        assertTrue(player.landed);
    }
}
