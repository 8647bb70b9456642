/*
 * An AWT component of fixed 200 by 200 size that paints one constant text string.
 */
package lanlelin;

import java.awt.Component;
import java.awt.Graphics;

public class TagListPopup extends Component{
    public TagListPopup(){
        setSize(200, 200);
        
    }

    @Override
    public void paint(Graphics g) {
        g.drawString("Techst", 0, g.getFontMetrics().getAscent());
    }
}
