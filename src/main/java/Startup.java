/*
 * Game entry point for the MIDlet lifecycle. The constructor builds the GameScreen and registers
 * itself as GameScreen.midlet, startApp makes the screen current before starting the game, and
 * pause and destroy are passed on to the screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Startup extends MIDlet {
    
    public Display display;
    private GameScreen gameScreen;
    
    //---------------------------------------------
    public Startup() {
        gameScreen = new GameScreen();
        GameScreen.midlet = this;
    }
    
    //---------------------------------------------
    public void startApp() {
        // On lance le jeu
        display = Display.getDisplay(this);
        display.setCurrent(gameScreen);
        gameScreen.startGame();
    }

    //---------------------------------------------
    public void destroyApp(boolean unconditional) {
        GameScreen.stopGame();
    }

    //---------------------------------------------
    protected void pauseApp() {
        gameScreen.pauseGame();
    }
    
    
}
