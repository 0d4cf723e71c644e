//Ennemis
public final class Enemy {

    //Types d'ennemis
    int type;
    int spriteIndex;
    
    int pixelX;
    int pixelY;
    int width;
    int height;
    int startX;
    int frameX;
    int direction;   //direction de deplacement
    int dx;
    int dy;
    boolean flying;
    int turnSpeed;
    int frameY;
    int waitTimer;
    int tileX;
    int tileY;
    int mode;        //etat courant de l'ennemi
    int homeY;
    int  variant;
    boolean removed;
    boolean visible;
    int startHeight;
    int     timer;
    int      homeX;
    int health;

    /**
     * col and row are tile coordinates; sprite is the index in GameScreen.sprites, which type 4
     * takes as its mode instead.
     */
    public Enemy(int col, int row, int variant, int firepower, int ownBombs, byte type, int sprite) {
        this.type = type;
        spriteIndex = sprite;
        flying = false;
        tileX  = col;
        tileY  = row;
        homeX  = 0;
        homeY  = 0;
        // Tiles are 16 pixels wide, so column 3 starts at pixel 48; most types then shift from
        // this corner.
        pixelX = tileX << 4;
        pixelY = tileY << 4;
        this.variant = variant;
        waitTimer   = 0;
        mode   = 0;
        removed  = false;
        startHeight = -1;
        visible = true;
        // Types outside 0 to 10 fall to default and keep the tile-aligned position, zero size and
        // mode 0.
        switch (type) {
            case 0:
                frameX = startX = 0; 
                // Type 0 is 32x32 and moved back 16 pixels so it is centred on its tile; it also
                // becomes GameScreen.exitDoor.
                this.width = height = this.width = 32;
                pixelY -= 16; 
                pixelX -= 16;
                GameScreen.exitDoor = this;
                // Types 0 and 4 set spriteIndex to -1 whatever sprite was passed.
                spriteIndex = -1; 
                break;
            //-----------------------------------------
            case 1:
                height = this.width = 24;
                // Shift left then unsigned shift right clears the sign bit, so % 3 gives 0 to 2
                // and frameX is 0, 24 or 48.
                frameX = startX = ((GameScreen.random.nextInt() << 1) >>> 1) % 3 * 24;
                // Moving a 24-pixel box back by (24 - 16) / 2 = 4 pixels centres it on its
                // 16-pixel tile.
                pixelX -= 4; 
                pixelY -= 4;
                // The same sign-clearing modulo gives a waitTimer from 0 to 31.
                waitTimer = ((GameScreen.random.nextInt() << 1) >>> 1) % 32;
                // Variant 1 starts the enemy hidden and still in mode 1; any other value moves
                // it at once.
                if (variant != 1) {
                    mode = 0; 
                    dx = -2; 
                    dy = 0;
                } else {
                    mode = 1; 
                    dy = dx = 0; 
                    visible = false;
                }
                break;
            //-----------------------------------------
            case 2:
                // Both branches end with the same 24 by 24 box, the same 4-pixel shift and a
                // random frameX of 0, 24 or 48.
                if (spriteIndex == 12) {
                    this.width = 24; 
                    this.height = 24;
                    pixelX -= 4; 
                    pixelY -= 4;
                    frameX = ((GameScreen.random.nextInt() << 1) >>> 1) % 3 * 24;
                } else {
                    this.height = width = 24;
                    frameX = ((GameScreen.random.nextInt() << 1) >>> 1) % 3 * 24;
                    pixelX -= 4; 
                    pixelY -= 4;
                }
                waitTimer = ((GameScreen.random.nextInt() << 1) >>> 1) % 32;
                startX = frameX;
                if (variant == 1) {
                    mode = 1; dy = dx = 0; visible = false;
                } else {
                    // Type 2 starts moving up with dy -2, whereas type 1 moves left with dx -2.
                    mode = 0;  dx = 0; dy = -2;
                }
                break;
            //-----------------------------------------
            case 3:
                this.width = 16;
                this.height = 4;
                frameY = 0;
                frameX = 16;
                startX = 16;
                // The tile index is tileX + tileY * 32; type 3 clears its cell to 0, while types 7
                // and 10 set theirs to 1.
                GameScreen.tileMap[(tileX + (tileY << 5))] = 0;
                break;
            //-----------------------------------------
            case 4:
                pixelX -= 4;
                pixelY -= 4;
                this.height = width = 20;
                // For type 4 the sprite argument becomes the starting mode.
                mode = sprite;
                spriteIndex = -1;
                break;
            //-----------------------------------------
            case 5:
                width = 16;
                height = 16;
                flying = true;
                // Odd columns start timer at 12 and even columns at 48, so neighbours are out of
                // step.
                timer = tileX % 2 != 0 ? 12 : 48;
                break;
            //-----------------------------------------
            case 6:
                height = this.width = 24;
                frameX = ((GameScreen.random.nextInt() << 1) >>> 1) % 3 * 24;
                pixelX -= 4; 
                pixelY -= 4;
                waitTimer = ((GameScreen.random.nextInt() << 1) >>> 1) % 32; 
                startX = frameX;
                if (variant != 1) {
                    mode = 0;
                    // Column and row parity choose the diagonal; tile (3, 4) gives dx 2 and dy -2.
                    dy = tileY % 2 != 0 ? 2 : -2;
                    dx = tileX % 2 != 0 ? 2 : -2;
                } else {
                    mode = 1; 
                    dy = dx = 0; 
                    visible = false;
                }
                break;
            //-----------------------------------------
            case 7:
                width = 16;
                height = 16;
                GameScreen.tileMap[(tileX + (tileY << 5))] = 1;
                frameY = 16;
                frameX = startX = 80;
                // Adding 8 puts the position at the tile centre, which is stored in homeX and
                // homeY before the start point is moved 44 pixels to one side.
                pixelX += 8; 
                pixelY += 8;
                homeX = pixelX;
                homeY = pixelY;
                dy = dx = 0;
                timer = ((GameScreen.random.nextInt() << 1) >>> 1) % 3;
                // Here the random value picks the start side: 0 right, 1 below, 2 left, each with
                // its own direction and turnSpeed.
                switch (timer) {
                    case 0: pixelX += 44; direction = -1; turnSpeed = 1; break;
                    case 1: pixelY += 44; direction = -1; turnSpeed = -1; break;
                    case 2: pixelX -= 44; direction = 1; turnSpeed = -1; break;
                    case 3: pixelY -= 44; direction = 1; turnSpeed = 1; break;
                }
                // After choosing the side, timer is reused and set to 8.
                timer = 8;
                break;
            //-----------------------------------------
            case 8:
                width = 16;
                height = 16;
                turnSpeed = -10;
                frameX = startX = 64;
                // pixelX is still col * 16 here, so tileX gets col back for columns of 0 or more.
                this.tileX = pixelX >> 4;
                homeY = pixelY;
                break;
            //-----------------------------------------
            case 9:
                height = width = 16;
                flying = true;
                startX = frameX = 72;
                this.frameY = dy = 0;
                // tileY now holds a pixel Y, and home is 17 pixels lower; row 5 gives tileY 80 and
                // homeY 97.
                tileY = pixelY;
                homeY = tileY + 17;
                pixelY = homeY;
                mode = 0;
                // The addition binds tighter than the shift, so this is (16 + tileX % 4) * 4;
                // column 6 gives 72.
                timer = 16 + tileX % 4 << 2;
                dy = dx = 0; 
                if (variant == 1) { 
                    // Variant 1 starts at the upper position in mode 3 instead of at homeY in mode
                    // 0.
                    pixelY = tileY;
                    mode = 3;
                }
                break;
            //-----------------------------------------
            case 10:
                GameScreen.tileMap[(tileX + (tileY << 5))] = 1;
                this.height = 16;
                this.width = 32;
                this.frameX = this.startX = 16;
                this.frameY = 0;
                // The enemy starts 72 pixels below its tile, and homeY is the top of the row
                // below; row 2 gives 48.
                pixelY += 72;
                homeY  = 16 + (tileY << 4);
                dx = dy = 0;
                // Odd columns start in mode 0 moving left with dx -3 and homeX 8 pixels before the
                // tile; even columns use mode 1, dx 3 and homeX 16 pixels before it.
                if (tileX % 2 != 0) { 
                    direction = 1; 
                    mode = 0; 
                    dx = -3; 
                    pixelX -= 8; 
                    homeX = (tileX << 4) - 8;
                } else { 
                    direction = -1; 
                    mode = 1; 
                    dx = 3; 
                    pixelX -= 8; 
                    homeX = (tileX << 4) - 16;
                }
                break;
            //-----------------------------------------
            default:
                break;
        }
        // startHeight keeps the first height, since no case sets it.
        if (startHeight == -1)  {
            startHeight = height;
        }
    }
}
