//Ennemis
public final class Enemy {

    //Types d'ennemis
    int type;
    int lastState;
    
    int pixelX;
    int pixelY;
    int height;
    int width;
    int startX;
    int moveRange;
    int direction;   //direction de deplacement
    int dx;
    int dy;
    boolean flying;
    int turnSpeed;
    int animTimer;
    int waitTimer;
    int tileX;
    int tileY;
    int mode;        //etat courant de l'ennemi
    int homeY;
    int  speedLimit;
    boolean alive;
    boolean visible;
    int startWidth;
    int     frameCount;
    int      homeX;
    int health;

    /**
     * Parameter names do not match use: the first two are tile coordinates, the third sets
     * speedLimit and totalBombs sets lastState.
     */
    public Enemy(int bombCount, int bombRange, int maxSpeed, int firepower, int ownBombs, byte virus, int totalBombs) {
        type = virus;
        lastState   = totalBombs;
        flying = false;
        tileX  = bombCount;
        tileY  = bombRange;
        homeX  = 0;
        homeY  = 0;
        pixelX = tileX << 4;
        pixelY = tileY << 4;
        speedLimit  = maxSpeed;
        waitTimer   = 0;
        mode   = 0;
        alive  = false;
        startWidth = -1;
        visible = true;
        switch (type) {
            case 0:
                moveRange = startX = 0; 
                // Type 0 is 32x32 and moved back 16 pixels so it is centred on its tile; it also
                // becomes GameScreen.cursor.
                this.height = width = this.height = 32;
                pixelY -= 16; 
                pixelX -= 16;
                GameScreen.cursor     = this;
                lastState  = -1; 
                break;
            //-----------------------------------------
            case 1:
                width = this.height = 24;
                // Shift left then unsigned shift right clears the sign bit, so % 3 gives 0 to 2
                // and moveRange is 0, 24 or 48.
                moveRange = startX = ((GameScreen.random.nextInt() << 1) >>> 1) % 3 * 24;
                pixelX -= 4; 
                pixelY -= 4;
                waitTimer = ((GameScreen.random.nextInt() << 1) >>> 1) % 32;
                // A speed of 1 starts the enemy hidden and still in mode 1; any other value moves
                // it at once.
                if (maxSpeed != 1) {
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
                // Both branches do the same thing; only the order of assignments differs.
                if (lastState == 12) {
                    this.height = 24; 
                    this.width = 24;
                    pixelX -= 4; 
                    pixelY -= 4;
                    moveRange = ((GameScreen.random.nextInt() << 1) >>> 1) % 3 * 24;
                } else {
                    this.width = height = 24;
                    moveRange = ((GameScreen.random.nextInt() << 1) >>> 1) % 3 * 24;
                    pixelX -= 4; 
                    pixelY -= 4;
                }
                waitTimer = ((GameScreen.random.nextInt() << 1) >>> 1) % 32;
                startX = moveRange;
                if (maxSpeed == 1) {
                    mode = 1; dy = dx = 0; visible = false;
                } else {
                    mode = 0;  dx = 0; dy = -2;
                }
                break;
            //-----------------------------------------
            case 3:
                this.height = 16;
                this.width = 4;
                animTimer = 0;
                moveRange = 16;
                startX = 16;
                // Types 3, 7 and 10 write their own tile, to 0 or to 1, changing the map when they
                // are made.
                GameScreen.tileMap[(tileX + (tileY << 5))] = 0;
                break;
            //-----------------------------------------
            case 4:
                pixelX -= 4;
                pixelY -= 4;
                this.width = height = 20;
                mode = totalBombs;
                lastState = -1;
                break;
            //-----------------------------------------
            case 5:
                height = 16;
                width = 16;
                flying = true;
                // Odd columns get 12 and even columns 48, so neighbours are out of step.
                frameCount = tileX % 2 != 0 ? 12 : 48;
                break;
            //-----------------------------------------
            case 6:
                width = this.height = 24;
                moveRange = ((GameScreen.random.nextInt() << 1) >>> 1) % 3 * 24;
                pixelX -= 4; 
                pixelY -= 4;
                waitTimer = ((GameScreen.random.nextInt() << 1) >>> 1) % 32; 
                startX = moveRange;
                if (maxSpeed != 1) {
                    mode = 0;
                    // Tile parity picks each diagonal direction, giving 2 or -2 on each axis.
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
                height = 16;
                width = 16;
                GameScreen.tileMap[(tileX + (tileY << 5))] = 1;
                animTimer = 16;
                moveRange = startX = 80;
                pixelX += 8; 
                pixelY += 8;
                homeX = pixelX;
                homeY = pixelY;
                dy = dx = 0;
                // The random value is only 0 to 2, so case 3 is never taken; the enemy starts 44
                // pixels off its tile centre.
                frameCount = ((GameScreen.random.nextInt() << 1) >>> 1) % 3;
                switch (frameCount) {
                    case 0: pixelX += 44; direction = -1; turnSpeed = 1; break;
                    case 1: pixelY += 44; direction = -1; turnSpeed = -1; break;
                    case 2: pixelX -= 44; direction = 1; turnSpeed = -1; break;
                    case 3: pixelY -= 44; direction = 1; turnSpeed = 1; break;
                }
                frameCount = 8;
                break;
            //-----------------------------------------
            case 8:
                height = 16;
                width = 16;
                turnSpeed = -10;
                moveRange = startX = 64;
                this.tileX = pixelX >> 4;
                homeY = pixelY;
                break;
            //-----------------------------------------
            case 9:
                width = height = 16;
                flying = true;
                startX = moveRange = 72;
                this.animTimer = dy = 0;
                // tileY is reused to hold the start pixel row; homeY sits 17 pixels below it.
                tileY = pixelY;
                homeY = tileY + 17;
                pixelY = homeY;
                mode = 0;
                // Shift binds after addition: column 5 gives (16 + 1) << 2 = 68.
                frameCount = 16 + tileX % 4 << 2;
                dy = dx = 0; 
                if (speedLimit == 1) { 
                    pixelY = tileY;
                    mode = 3;
                }
                break;
            //-----------------------------------------
            case 10:
                GameScreen.tileMap[(tileX + (tileY << 5))] = 1;
                this.width = 16;
                this.height = 32;
                this.moveRange = this.startX = 16;
                this.animTimer = 0;
                pixelY += 72;
                homeY  = 16 + (tileY << 4);
                dx = dy = 0;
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
        // startWidth keeps the first width, since no case sets it.
        if (startWidth == -1)  {
            startWidth = width;
        }
    }
}
