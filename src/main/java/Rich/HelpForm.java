/*
 * Form with one StringItem of help text and a single command; command events return the display to
 * the owner canvas.
 */
package Rich;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class HelpForm extends Form implements CommandListener {

	private BaseCanvas owner;
	
	private StringItem textItem;
	
	public HelpForm(BaseCanvas owner, String label, String text) {
		super("帮助");

		try {
			this.owner = owner;
			textItem = new StringItem(label, text);
			this.setCommandListener(this);
			this.addCommand(new Command("了解", Command.ITEM, 1));
			this.append(textItem);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any command, not just the one added, shows the owner again.
	 */
	public void commandAction(Command c, Displayable form) {
		owner.show(owner);
	}
}
