//Effets graphiques FX
public final class Effect {

    public int frameHeight;
    public int posX;
    public int posY;
    public int frameStep;
    public int frameX;
    public int frameY;
    public int frameTimer;
    public int frameDelay;
    public boolean done;
    public int bounceY;
    public int kind;
    public int vy;
    public int frameWidth;
    public int accelY;
    public int spriteIndex = 7;
    private int phase;

    /**
     * Any number from 10 to 127 or below 0 matches no case, so the effect keeps zero size and
     * frame offsets along with the shared defaults.
     */
    public Effect(int psx, int psy, byte number) {
        posX  = psx;
        posY  = psy;
        kind  = number;
        vy = 0;
        phase = 0;
        // Defaults that cases may override: frame timer and delay 3, frameStep 16.
        frameDelay = frameTimer = 3;
        frameStep = 16;
        switch (kind) {
            
            case 0:
                this.frameY = 0;
                // frameX is set twice in a row; the second write changes nothing.
                frameX = frameStep = 0;
                frameX = 0;
                frameTimer = 20;
                // Only kinds 0 to 2 set accelY to -1; every other kind leaves it at 0.
                vy = 2;
                accelY = -1;
                phase = 0;
                frameHeight = frameWidth = 8;
                break;
            //-----------------------------------------
            case 1:
                frameStep = frameX = 0;
                frameY = 0;
                frameHeight = 9;
                frameWidth = 8;
                frameStep = 0;
                frameX = 21;
                frameTimer = 20;
                vy = 2;
                accelY = -1;
                phase = 0;
                // Kinds 1 and 2 differ from kind 0 only in frameX and frameHeight, then are
                // stored as kind 0.
                kind = 0;
                break;
            //-----------------------------------------
            case 2:
                frameStep = frameX = 0;
                frameY = 0;
                frameHeight = 10;
                frameWidth = 8;
                frameStep = 0;
                frameX = 30;
                frameTimer = 20;
                vy = 2;
                accelY = -1;
                phase = 0;
                kind = 0;
                break;
            //-----------------------------------------
            case 3:
                // Kind 3 uses a 12 by 13 frame and keeps the default frameTimer and frameDelay of
                // 3.
                this.frameY = 0;
                frameStep = frameX = 0;
                frameX = 8;
                vy = 2;
                phase = 0;
                frameHeight = 13;
                frameWidth = 12;
                // bounceY keeps the starting posY for kind 3.
                bounceY = posY;
                break;
            //-----------------------------------------
            case 4:
                // A vy of -1 is used by kinds 4, 5 and 7; the others start at 0 or 2.
                vy = -1;
                frameY = 12;
                // frameStep 23 is one more than the 22-pixel frameWidth; PlayerState.hurt creates
                // this kind at the player's position.
                frameStep = 23;
                frameX = 0;
                frameHeight = 23;
                frameWidth = 22;
                break;
            //-----------------------------------------
            case 5:
                // spriteIndex is 7 unless a case sets 11; kinds 0 to 4 keep 7.
                this.spriteIndex = 11;
                vy = -1;
                frameY = 0;
                // PlayerState.onTileHit creates kind 5 at a cell's pixel corner or at the player's
                // position, with a 16 by 16 frame stepped by 16.
                frameStep = 16;
                frameX = 0;
                frameHeight = frameWidth = 16;
                break;
            //-----------------------------------------
            case 6:
                this.spriteIndex = 11;
                vy = 0;
                frameY = 0;
                frameStep = 16;
                // Kind 6 starts at the same frame row as kind 5 but 64 pixels to the right, and
                // does not move vertically.
                frameX = 64;
                frameHeight = frameWidth = 16;
                break;
            //-----------------------------------------
            case 7:
                this.spriteIndex = 11;
                frameHeight = frameWidth = 16;
                vy = -1;
                frameY = 16;
                frameStep = 16;
                frameX = 0;
                // Kind 7 waits 16 on its frameTimer instead of 3; onTileHit places it 16 pixels
                // above the player for pickups.
                frameTimer = 16;
                break;
            //-----------------------------------------
            case 8: 
                this.spriteIndex = 11;
                frameHeight = 24;
                frameWidth = 16;
                frameY = 32;
                // Kind 8 is taller than wide, 16 by 24, and steps by its height.
                frameStep = 24;
                frameX = 0;
                frameTimer = 3;
                break;
            //-----------------------------------------
            case 9:
                this.spriteIndex = 11;
                vy = 2;
                frameY = 32;
                frameStep = 0;
                frameX = 72;
                frameHeight = 9;
                frameWidth = 16;
                phase = 0;
                // Unlike kind 3, which keeps its starting posY, kind 9 starts bounceY at 0.
                bounceY = 0;
                break;
            //-----------------------------------------
        }
        // Every kind, matched or not, starts with done cleared.
        done = false;
    }
}
