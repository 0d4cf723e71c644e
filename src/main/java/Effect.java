//Effets graphiques FX
public final class Effect {

    public int spriteSize;
    public int posX;
    public int posY;
    public int speedX;
    public int speedY;
    public int offsetY;
    public int riseSpeed;
    public int fallSpeed;
    public boolean done;
    public int startX;
    public int kind;
    public int lifeTicks;
    public int spriteFrame;
    public int spriteId;
    public int duration = 7;
    private int phase;

    /**
     * Kind 0 to 9 picks the preset; any other kind keeps only the defaults set before the switch.
     */
    public Effect(int psx, int psy, byte number) {
        posX  = psx;
        posY  = psy;
        kind  = number;
        lifeTicks = 0;
        phase = 0;
        // Defaults that cases may override: rise and fall speed 3, speedX 16.
        fallSpeed = riseSpeed = 3;
        speedX = 16;
        switch (kind) {
            
            case 0:
                this.offsetY = 0;
                // speedY is set twice in a row; the second write changes nothing.
                speedY = speedX = 0;
                speedY = 0;
                riseSpeed = 20;
                lifeTicks = 2;
                spriteId = -1;
                phase = 0;
                spriteSize = spriteFrame = 8;
                break;
            //-----------------------------------------
            case 1:
                speedX = speedY = 0;
                offsetY = 0;
                spriteSize = 9;
                spriteFrame = 8;
                speedX = 0;
                speedY = 21;
                riseSpeed = 20;
                lifeTicks = 2;
                spriteId = -1;
                phase = 0;
                // Kinds 1 and 2 differ from kind 0 only in speedY and spriteSize, then are stored
                // as kind 0.
                kind = 0;
                break;
            //-----------------------------------------
            case 2:
                speedX = speedY = 0;
                offsetY = 0;
                spriteSize = 10;
                spriteFrame = 8;
                speedX = 0;
                speedY = 30;
                riseSpeed = 20;
                lifeTicks = 2;
                spriteId = -1;
                phase = 0;
                kind = 0;
                break;
            //-----------------------------------------
            case 3:
                this.offsetY = 0;
                speedX = speedY = 0;
                speedY = 8;
                lifeTicks = 2;
                phase = 0;
                spriteSize = 13;
                spriteFrame = 12;
                // startX keeps the starting posY for kind 3.
                startX = posY;
                break;
            //-----------------------------------------
            case 4:
                // A lifeTicks of -1 is used by kinds 4, 5 and 7; the others start at 0 or 2.
                lifeTicks = -1;
                offsetY = 12;
                speedX = 23;
                speedY = 0;
                spriteSize = 23;
                spriteFrame = 22;
                break;
            //-----------------------------------------
            case 5:
                // duration is 7 unless a case sets 11; kinds 0 to 4 keep 7.
                this.duration = 11;
                lifeTicks = -1;
                offsetY = 0;
                speedX = 16;
                speedY = 0;
                spriteSize = spriteFrame = 16;
                break;
            //-----------------------------------------
            case 6:
                this.duration = 11;
                lifeTicks = 0;
                offsetY = 0;
                speedX = 16;
                speedY = 64;
                spriteSize = spriteFrame = 16;
                break;
            //-----------------------------------------
            case 7:
                this.duration = 11;
                spriteSize = spriteFrame = 16;
                lifeTicks = -1;
                offsetY = 16;
                speedX = 16;
                speedY = 0;
                riseSpeed = 16;
                break;
            //-----------------------------------------
            case 8: 
                this.duration = 11;
                spriteSize = 24;
                spriteFrame = 16;
                offsetY = 32;
                speedX = 24;
                speedY = 0;
                riseSpeed = 3;
                break;
            //-----------------------------------------
            case 9:
                this.duration = 11;
                lifeTicks = 2;
                offsetY = 32;
                speedX = 0;
                speedY = 72;
                spriteSize = 9;
                spriteFrame = 16;
                phase = 0;
                startX = 0;
                break;
            //-----------------------------------------
        }
        done = false;
    }
}
