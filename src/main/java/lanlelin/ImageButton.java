/*
 * Holds an image drawn centred on a rectangle, plus an optional action that a caller runs itself
 * after isPointOnButton reports a hit.
 */
package lanlelin;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageButton {
  Image image;
  int imageIndex;
  Rectangle rect;
  Runnable action;
  
  public boolean isPointOnButton(Point e){
    return rect.contains(e);
  }
  
  public void draw(Graphics2D g){
    Utils.drawImageCentered(image, rect.x + rect.width/2, rect.y + rect.height/2,g);
  }
  
  public ImageButton(Image image, Rectangle rect, Runnable action) {
    this.image = image;
    this.rect = rect;
    this.action = action;
  }
  
  public ImageButton(Image image, Point point, Runnable action) {
    this.image = image;
    int w = image.getWidth(null);
    int h = image.getHeight(null);
    // Centres the rectangle on point using the image's own size, so a 20 by 10 image at (100, 50)
    // covers x 90 to 110 and y 45 to 55.
    this.rect = new Rectangle(point.x-w/2,point.y-h/2,w,h);
    this.action = action;
  }
  
  public ImageButton(String image, Point point, Runnable action) throws IOException {
    this(ImageIO.read(new File(image)), point, action);
  }
  
    
}
