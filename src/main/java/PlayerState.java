/**
 * Holds the player's position, input flags, lives, key and score, and changes them as the player
 * touches map cells or is hit. reset sets the new-game values and creates the digit array, so it
 * must run before any scoring or computeScore. onTileHit reads and rewrites GameScreen.tileMap at
 * the touched cell, adds score by decimal place, spawns Effects and Hazards, and calls hurt on a
 * harmful tile. hurt takes the key or a life and uses GameScreen.transitionTimer to lock out
 * further hits, and on the last life it calls computeScore to build the numeric and text score.
 */
public final class PlayerState {

    public int walkSpeed;
    public int jumpSpeed;
    public boolean onSlope;
    public int maxFallSpeed;
    public int barFrame;
    public int facing;
    public boolean sliding;
    public int cooldownTimer;
    public int spawnCounter;
    public int direction;

    public boolean hasKey;
    public boolean ghost;
    public boolean exiting;
    public boolean targetInView;
    public int hurtTimer;
    public int frameX;
    public int frameY;
    public int frameDelay;
    public boolean invulnerable;
    public int     invulnerableTimer;
    public int deathTimer;
    public boolean landed;
    public boolean onPlatform;
    public int slopePush;
    public boolean wantsBomb;
    public boolean upHeld;
    public boolean downHeld;
    public int x;
    public int y;

    public int vx;
    public int vy;

    public boolean leftHeld;
    public boolean rightHeld;
    public boolean firePressed;
    public int[] digits;
    public int   score;
    public String scoreText;
    public int    lives;

    /**
     * Score digits, lives and flags go back to a new-game state; hasKey, ghost and position are
     * left as they were.
     */
    public final void reset() {
        deathTimer   = 0;
        walkSpeed    = 4;
        jumpSpeed    = 10;
        maxFallSpeed = 8;
        direction    = 1;
        frameY = 0;
        upHeld      = false;
        downHeld    = false;
        leftHeld    = false;
        rightHeld   = false;
        firePressed = false;
        lives = 3;
        digits = new int[7];
        for (int j = digits.length; --j >= 0;) {
            digits[j] = 0;
        }
    }

    /**
     * With the key held the hit only removes the key and sets invulnerableTimer to 14; otherwise a
     * life is lost and transitionTimer is set to 64, which blocks another call until it runs out.
     */
    public final void hurt() {
        // Both the invulnerable flag and a running transitionTimer block the hit entirely,
        // including the effect below.
        if (!invulnerable && GameScreen.transitionTimer <= 0) {
            targetInView = false;
            if (hasKey) {
                hasKey = false;
                invulnerableTimer = 14;
            } else {
                onPlatform = false;
                invulnerable = true;
                deathTimer = 64;
                GameScreen.transitionTimer = 64;
                vy = -6;
                frameX = 0;
                //Retire une vie au joueur
                lives--;
                // Reaching zero lives fixes the final score before sound 6 plays; any other loss
                // plays sound 7.
                if (lives == 0) {
                    computeScore();
                    GameScreen.playSound(6);
                } else {
                    GameScreen.playSound(7);
                }
            }

            // The kind-4 effect appears at the player's position for every accepted hit, whether
            // it cost the key or a life.
            GameScreen.effects.add(new Effect(x, y, (byte) 4));
        }
    }

    //Calcule le score
    public final void computeScore() {
        // digits[0] is the most significant place; for example {0,0,0,1,2,5,0} gives 1250, and the
        // largest value, 9999999, fits in an int.
        score = digits[6] + digits[5] * 10 + digits[4] * 100 + digits[3] * 1000 + digits[2] *  10000 + digits[1] * 100000 + digits[0] * 1000000;
        scoreText = "";
        // With each digit kept between 0 and 9 the text is always seven characters with leading
        // zeros, such as "0001250".
        scoreText = scoreText + Integer.toString(digits[0]) + Integer.toString(digits[1]) + Integer.toString(digits[2]) + Integer.toString(digits[3]) + Integer.toString(digits[4]) + Integer.toString(digits[5]) + Integer.toString(digits[6]);
    }

    //---------------------------------------------
    //Incremente la valeur du score du joueur
    private void addToScore(int millions, int hundredThousands, int tenThousands, int thousands, int hundreds, int tens, int units) {
        // Each place is added separately, then carries run from units upward, so a carry made at a
        // lower place is settled before the next place is checked; units 8 plus 5 gives 13,
        // leaving 3 and adding 1 to the tens.
        digits[6] += units;
        digits[5] += tens;
        digits[4] += hundreds;
        digits[3] += thousands;
        digits[2] += tenThousands;
        digits[1] += hundredThousands;
        digits[0] += millions;

        for (int j = 7; --j >= 0;) {
            while (digits[j] > 9) {
                digits[j] -= 10;
                digits[j - 1]++;
            }
        }
    }

    //---------------------------------------------
    public final void onTileHit(int x1, int y1, boolean canHurt) {
        int tile;
        // Tile index is x + y*32, so rows are 32 tiles wide; tile 13 only hurts when canHurt is
        // true.
        if ((tile = GameScreen.tileMap[x1 + (y1 << 5)]) == 13 && canHurt) {
            hurt();
        }
        // Tiles 17 to 19 give 10 points; 20 to 22 give 25.
        if (tile > 16 && tile < 20) {
            // Collected cells become 255, but the later tests still use the local tile, so more
            // than one branch can apply to a single tile.
            GameScreen.tileMap[x1 + (y1 << 5)] = 255;
            addToScore(0, 0, 0, 0, 0, 1, 0);
            GameScreen.effects.add(new Effect(x1 << 4, y1 << 4, (byte) 5));
            GameScreen.effects.add(new Effect(x, y, (byte) 0));
        }
        if (tile > 19 && tile < 24) {
            GameScreen.tileMap[x1 + (y1 << 5)] = 255;
            addToScore(0, 0, 0, 0, 0, 2, 5);
            GameScreen.effects.add(new Effect(x1 << 4, y1 << 4, (byte) 5));
            GameScreen.effects.add(new Effect(x, y, (byte) 1));
        }
        // Tile 23 also matches the 20 to 23 range above, so it scores 25 plus 50, 75 in all, and
        // spawns effects of kinds 5, 1 and 2.
        if (tile == 23) {
            GameScreen.tileMap[x1 + (y1 << 5)] = 255;
            addToScore(0, 0, 0, 0, 0, 5, 0);
            GameScreen.effects.add(new Effect(x, y, (byte) 2));
        }
        if (tile == 25) {
            GameScreen.tileMap[x1 + (y1 << 5)] = 255;
            GameScreen.effects.add(new Effect(x1 << 4, y - 16, (byte) 7));
            if (!hasKey) {
                hasKey = true;
            }
        }
        if (tile == 26) {
            GameScreen.tileMap[x1 + (y1 << 5)] = 255;
            GameScreen.effects.add(new Effect(x1 << 4, y - 16, (byte) 7));
            //Une vie de plus, 9 au maximum
            lives++;
            if (lives > 9) {
                lives = 9;
            }
        }
        if (tile == 27) {
            GameScreen.tileMap[x1 + (y1 << 5)] = 255;
            GameScreen.effects.add(new Effect(x1 << 4, y - 16, (byte) 7));
            GameScreen.playSound(2);
        }
        if (tile == 28) {
            GameScreen.tileMap[x1 + (y1 << 5)] = 255;
            GameScreen.effects.add(new Effect(x1 << 4, y - 16, (byte) 7));
            // Picking up tile 28 sets ghost and restarts hurtTimer at zero.
            ghost     = true;
            hurtTimer = 0;
            GameScreen.playSound(2);
        }
        // Tiles 29 to 32 lower GameScreen.remainingTargets and add a kind-1 Hazard with owner 0,
        // which spans 96 by 96 pixels starting 32 pixels above and to the left of the cell's
        // corner; the two effects appear at the player's position, not at the cell.
        if (tile > 28 && tile < 33) {
            GameScreen.tileMap[x1 + (y1 << 5)] = 255;
            GameScreen.effects.add(new Effect(x, y, (byte) 5));
            GameScreen.effects.add(new Effect(x, y, (byte) 7));
            GameScreen.remainingTargets--;
            GameScreen.hazards.add(new Hazard(0, (byte) 1, x1, y1, 0, 0));
        }
    }
}
