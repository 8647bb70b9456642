package lanlelin;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Job 18: the popup paints its text into any Graphics.
 */
public class TagListPopupTest {

    @Test
    public void paintsIntoAnImage() {
        TagListPopup popup = new TagListPopup();
        BufferedImage image = new BufferedImage(popup.getWidth(), popup.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.getGraphics();
        popup.paint(g);
        g.dispose();
    }
}
