/**
 * Timed object on the map; kind 0 is a platform the player can stand on, kind 1 a 96x96 blast
 * area.
 */
public final class Hazard {

    public byte kind;
    public int  lifetime;
    public int  x;           //position X
    public int  y;           //position Y
    public int  dx;
    public int  dy;
    public int  width;
    public int  height;
    public int  phase;
    public boolean done = false;
    public int  delay;
    private int  owner;

    /**
     * x and y are taken as given, in pixels for kind 0 but as tile coordinates for kind 1, which
     * scales them itself.
     */
    public Hazard(int owner, byte kind, int x, int y, int ante, int dy) {
        this.kind = kind;
        dx = 0;
        this.dy = dy;
        delay = 0;
        this.width = 16;
        this.height = 16;
        this.owner = owner;
        this.x = x;
        this.y = y;
        switch (kind) {
            case 0: lifetime = 999;
                this.dy = -2;
                delay = 0;
                phase = 0;
                return;
            case 1:
                // zone de 96x96 centree sur la case
                this.width = 96;
                this.height = 96;
                // Tile to pixels, then back 32 so the 96-pixel square is centred on the 16-pixel
                // tile: tile 5 gives x = 80 - 32 = 48, spanning 48 to 144.
                this.x = (x << 4) - 32;
                this.y = (y << 4) - 32;
                phase = 0;
                this.dy = 0;
                delay = 0;
                lifetime = 16;
                return;
            default:
                return;
        }
    }

    //---------------------------------------------
    //Retourne vrai s'il y a collision du rectangle passe en parametre avec le projectile
    public final boolean checkCollision(int cx, int cy, int cw, int ch, int type) {
        boolean isColliding = false;
        // Only rectangles of the matching owner, or type 2 which matches any owner, are tested.
        if (owner == type || type == 2) {
            int right = x + width;
            //Bord droit du rectangle de collision
            int bottom = y + height;//Bord bas du rectangle de collision
            if (cx <= right && cx + cw >= x && cy <= bottom && cy + ch >= y) {
                isColliding = true;
            }

            // le genre 0 porte le joueur au lieu de le toucher
            if (isColliding && kind == 0) {
                // Only a player falling or standing still whose y is more than 8 pixels above the
                // top gets set on it, at y - 21; rising from below passes through.
                if (GameScreen.player.vy >= 0 && GameScreen.player.y < y - 8) {
                    GameScreen.player.y  = y - 21;
                    GameScreen.player.vy = 0;
                    GameScreen.player.frameX = 0;
                    GameScreen.player.landed = true;
                }
                // A platform never reports a hit, even when it just carried the player.
                isColliding = false;
            }
            return isColliding;
        }
        return false;
    }
}
