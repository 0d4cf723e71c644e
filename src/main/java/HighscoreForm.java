/*
 * Builds a form titled for highscore entry that shows an icon, a prompt and a name field prefilled
 * with the given name, and adds an OK command. The field and the command are public statics, so
 * other code can read the typed name and recognise the command, and each new form replaces the
 * static items.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class HighscoreForm extends Form {
    
    private static String PROMPT_TEXT = "Enter your ScoreNet player-id, or your email address for a free ScoreNet.example player account, or just a name.";
    public static TextField nameField;
    private static ImageItem icon;
    private static StringItem promptItem;
    public static final Command okCommand = new Command("Ok", Command.OK, 2);

    //---------------------------------------------
    public HighscoreForm(String playerName) {
        super("ScoreNet Highscore");
        try {
            promptItem= new StringItem("(www.scorenet.example)\n", PROMPT_TEXT);
            // If loading the icon throws IOException, the catch skips every append after it, so
            // the form is left empty and has no OK command.
            icon= new ImageItem("ScoreNet", Image.createImage("/rxicon.png"), ImageItem.LAYOUT_CENTER|ImageItem.LAYOUT_NEWLINE_AFTER, "ScoreNet");
            // Name is limited to 80 characters, starts with the given name and allows any text.
            nameField= new TextField("Name", playerName, 80, TextField.ANY);
            append(icon);
            append(promptItem);
            append(nameField);
            addCommand(okCommand);
        } catch (IOException e) {}
    }
}
