/*
 * Shows a 400 by 50 undecorated window with a transparent background, painted from a border image
 * with small image buttons on its right, that the user can drag by pressing anywhere on it. The
 * constructor loads the images and places the buttons; a click runs the first button under the
 * pointer that has an action, and only the close button has one, which disposes the window. main
 * sets the Nimbus look and feel and opens the window on the event thread.
 */
package lanlelin;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import sun.swing.DefaultLayoutStyle;

public class MiniWindow_alpha extends JFrame {
  Image decorator;
  Image playButton;
  Image pauseButton;
  Image nextButton;
  Image prevButton;

  ImageButton closeButton;
  ImageButton browseButton;
  ImageButton settingsButton;

  Image srcButton;

  Image favOnButton;
  Image favOffButton;

  List<ImageButton> buttons;

  @Override
  public void paint(Graphics g1) {
    Graphics2D g = (Graphics2D) g1;
    // Draws the decorator across the whole window with insets 14, 14, 17, 14 and white, then each
    // button over it in list order.
    Utils.drawBorders(decorator, Color.WHITE, new Insets(14, 14, 17, 14), new Rectangle(getWidth(), getHeight()), g);
    for (ImageButton b : buttons) {
      b.draw(g);
    }
  }

  Point dragStart;
  MouseAdapter dragListener = new MouseAdapter() {
    @Override
    public void mousePressed(MouseEvent me) {
      Point l = getLocation();
      // Records where the pointer grabbed the window, relative to its top-left corner, so that
      // point stays under the pointer while the window moves.
      dragStart = new Point(me.getLocationOnScreen().x - l.x, me.getLocationOnScreen().y - l.y);
    }

    @Override
    public void mouseReleased(MouseEvent me) {
      // Moves the window a final time using the offset stored by the matching press.
      setLocation(me.getLocationOnScreen().x - dragStart.x, me.getLocationOnScreen().y - dragStart.y);
    }

    @Override
    public void mouseDragged(MouseEvent mouseEvent) {
      if (dragStart != null) {
        setLocation(mouseEvent.getLocationOnScreen().x - dragStart.x, mouseEvent.getLocationOnScreen().y - dragStart.y);
      }
    }
  };

  public MiniWindow_alpha() {
    int height = 50;
    int width = 400;

    setSize(width, height);
    int right = width;
    // bottom leaves 3 pixels at the base; the right-hand column sits at one, three and five sixths
    // of it, giving y 7, 23 and 39 for a height of 50.
    int bottom = height - 3;

    buttons = new ArrayList<ImageButton>();
    try {
      decorator = ImageIO.read(new File("mainTheme/windowDecorator.png"));
      buttons.add(new ImageButton("mainTheme/close.png", new Point(right - 20, 1 * bottom / 6), new Runnable() {
        @Override
        public void run() {
          dispose();
        }
      }));
      buttons.add(new ImageButton("mainTheme/fullscreen.png", new Point(right - 20, 3 * bottom / 6), null));
      buttons.add(new ImageButton("mainTheme/settings.png", new Point(right - 20, 5 * bottom / 6), null));

      // The transport buttons are centred 25 pixels apart going left from x 355, all at y 23.
      buttons.add(new ImageButton("mainTheme/next.png", new Point(right - 20 - 25, bottom / 2), null));
      buttons.add(new ImageButton("mainTheme/play.png", new Point(right - 20 - 50, bottom / 2), null));
      buttons.add(new ImageButton("mainTheme/prev.png", new Point(right - 20 - 75, bottom / 2), null));

      // An extra 10-pixel gap comes before src and favOff, which are centred at x 270 and 245.
      buttons.add(new ImageButton("mainTheme/src.png", new Point(right - 20 - 100 - 10, bottom / 2), null));
      buttons.add(new ImageButton("mainTheme/favOff.png", new Point(right - 20 - 125 - 10, bottom / 2), null));
    } catch (IOException ex) {
      Logger.getLogger(MiniWindow_alpha.class.getName()).log(Level.SEVERE, null, ex);
    }

    setResizable(false);
    setUndecorated(true);
    setBackground(new Color(0, 0, 0, 0));
    addMouseListener(dragListener);
    addMouseMotionListener(dragListener);
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        for (ImageButton b : buttons) {
          // A button without an action does not end the search, so a later overlapping button that
          // has one still runs.
          if (b.isPointOnButton(e.getPoint()) && b.action != null) {
            b.action.run();
            break;
          }
        }
      }
    });
  }

  public static void main(String args[]) {
    try {
      UIManager.setLookAndFeel(new NimbusLookAndFeel());
      LayoutStyle.setInstance(new DefaultLayoutStyle());
    } catch (UnsupportedLookAndFeelException ex) {
      Logger.getLogger(SettingsWindow.class.getName()).log(Level.SEVERE, null, ex);
    }
    // The window is built and shown on the event dispatch thread.
    EventQueue.invokeLater(new Runnable() {
      @Override
      public void run() {
        new MiniWindow_alpha().setVisible(true);
      }
    });
  }
}
