/*
 * Paints a new TagListPopup into a transparent ARGB image of the popup's own size and expects at
 * least one pixel to have changed.
 */
package lanlelin;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The popup paints its text inside its own area.
 */
public class TagListPopupTest {

    @Test
    public void paintsIntoAnImage() {
        TagListPopup popup = new TagListPopup();
        BufferedImage image = new BufferedImage(popup.getWidth(), popup.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.getGraphics();
        popup.paint(g);
        g.dispose();
        boolean drawn = false;
        // getRGB gives 0 only for a fully transparent black pixel, the state every pixel of a new
        // ARGB image is in.
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                drawn |= image.getRGB(x, y) != 0;
        assertTrue(drawn, "no pixel of the popup was drawn");
    }
}
