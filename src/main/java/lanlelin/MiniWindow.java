/*
 * Runs a small borderless, translucent control window for a wallpaper changer. The constructor
 * builds the Swing layout and then starts a WallpaperChanger, passing it two Runnables: one fills
 * the title and author labels from the current wallpaper, the other shows download progress. The
 * buttons call the changer's next, prev, pause and play, copy the current wallpaper file into a
 * favourites folder, or open pages in the desktop browser. A 50 ms Swing timer shows the control
 * buttons while the pointer is over the window and otherwise fades the window toward a configured
 * opacity. Closing stops the changer, stores the window position, makes the login startup script
 * match the Autostart setting, and saves the settings.
 */
package lanlelin;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;

import lanlelin.lanlelin.MLWDB;
import lanlelin.lanlelin.MLWEntry;

/**
 * Undecorated frame. It is moved by dragging its own surface, its inner panels or its two labels,
 * and its outline is drawn from a border image in paint.
 */
public class MiniWindow extends javax.swing.JFrame {
    /**
     * Offset from the window's top-left corner to the pointer when a drag began, in screen pixels.
     * For a window at (100,50) pressed at (130,60) it holds (30,10). It is null until the first
     * press, and the frame's own release handler sets it back to null.
     */
    private Point dragStart = null;
    /**
     * Source of the current wallpaper, its file and the settings store that every handler here
     * reads and writes. It is created in the constructor after initComponents, because its updater
     * Runnables write to the labels.
     */
    public WallpaperChanger changer;
    public SettingsWindow settingsWindow;
    /**
     * Border image painted around the whole frame by paint through Utils.drawBorders.
     */
    public Image windowBorder;
    Font mainFont;
    MLWDB database;
    
    /**
     * Given to WallpaperChanger as the callback for a wallpaper change. It fills the labels and
     * sets the favourite toggle to whether the favourite file exists. The path is built the same
     * way as in favActionPerformed, so with the default settings it is "./Favorites/" + escaped
     * file name + ".JPG".
     */
    private Runnable titleUpdater = new Runnable() {
        @Override
        public void run() {
            title.setText(changer.getCurrentWallpaper().title);
            // Each label's tooltip repeats its text, so a title too long for the label width can
            // still be read in full.
            title.setToolTipText(title.getText());
            // Authors are joined by Utils.stringArrayToString and prefixed with "by ".
            author.setText("by " + Utils.stringArrayToString(changer.getCurrentWallpaper().authors));
            author.setToolTipText(author.getText());
            fav.setSelected(new File(changer.settings.get("Favorites", "./Favorites") + "/" 
                    + Utils.filenameEscape(changer.getCurrentWallpaper().getFileName()) + "." 
                    + changer.settings.get("Format", "JPG")).exists());
            
            // A wallpaper already in the favourites folder counts as a favourite again.
            // upvoteWallpaper keeps a list of upvoted ids, so a wallpaper shown again sends no
            // second vote.
            if(fav.isSelected()) {
                upvoteWallpaper(changer.getCurrentWallpaper());
            }
        }
    };
    
    /**
     * Given to WallpaperChanger as its download callback. It reuses the title label for progress
     * and shows a fixed message in the author label.
     */
    private Runnable downloadUpdater = new Runnable() {
        @Override
        public void run() {
            // A negative count means nothing has been counted yet, so "loading" is shown. Zero and
            // above show the number found, e.g. "found 0 wallpapers".
            if(changer.downloader.getCount() >= 0) {
                title.setText("found " + changer.downloader.getCount() + " wallpapers");
            }
            else {
                title.setText("loading");            
            }
            title.setToolTipText(title.getText());
            author.setText("follow me on Twitter! @wallpaperfan");
            author.setToolTipText(author.getText());
        }
    };
    
    /**
     * The order of steps matters. mainFont must exist before initComponents derives the label
     * fonts from it. The changer must exist before the saved position is read from its settings.
     * settingsWindow must exist before the timer and the drag listener use it.
     */
    public MiniWindow() throws IOException {
        UpdateThread updateThread = new UpdateThread();
        updateThread.start();
        
        setUndecorated(true);
        // A background colour with zero alpha makes the frame translucent per pixel, so only
        // painted content and the border image show. Swing accepts a non-opaque frame background
        // only on an undecorated frame, so setUndecorated comes first.
        setBackground(new Color(255, 255, 255, 0));
        
        // setup inital window
        // Loads the bundled TrueType font. If that fails, the font is looked up by name instead, and
        // any installed or default font may be used.
        try (InputStream fontStream = getClass().getResource("/lanlelin/images/CelestiaMediumRedux1.55.ttf").openStream()) {
            // createFont returns a font of size 1. initComponents derives the 16 pt and 12 pt
            // label fonts from it.
            mainFont = Font.createFont(Font.TRUETYPE_FONT, fontStream);
        } catch (Exception ex) {
            Logger.getLogger(MiniWindow.class.getName()).log(Level.SEVERE, null, ex);
            mainFont = Font.decode("Celestia Redux");
        }
        
        initComponents();
        
        // The changer calls titleUpdater when the wallpaper changes and downloadUpdater while it
        // is loading.
        changer = new WallpaperChanger(titleUpdater, downloadUpdater);
        changer.start();
        
        // The position saved by close() on the last exit. The first run places the window at
        // (10,10).
        setLocation(
                changer.settings.getInt("WindowPositionX", 10), 
                changer.settings.getInt("WindowPositionY", 10));
        
        // Child components take mouse events before the frame does, so this listener is added to
        // them to let a press and drag anywhere on them move the window. A press also hides the
        // settings window.
        MouseAdapter dragListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                // Records the pointer's offset within the window, which dragWindowEnd uses for
                // every following move.
                dragWindowStart(me.getLocationOnScreen());
                settingsWindow.setVisible(false);
            }
            
            @Override
            public void mouseReleased(MouseEvent me) {
                dragWindowEnd(me.getLocationOnScreen());
            } 
            
            @Override
            public void mouseDragged(MouseEvent me) {
                if(dragStart != null) {
                    dragWindowEnd(me.getLocationOnScreen());
                }
            }
        };
        
        // Only the direct children of innerFrame and infoPanel get the listener: the three panels
        // and the two labels. Buttons sit one level deeper, inside controllsPanel and
        // optionsPanel, so they keep only their click actions.
        for (Component component : innerFrame.getComponents()) {
            component.addMouseListener(dragListener);
            component.addMouseMotionListener(dragListener);
        }
        for (Component component : infoPanel.getComponents()) {
            component.addMouseListener(dragListener);
            component.addMouseMotionListener(dragListener);
        }
        
        setIconImage(ImageIO.read(getClass().getResource("/lanlelin/images/icon.png")));
        windowBorder = ImageIO.read(getClass().getResource("/lanlelin/images/windowDecorator.png"));
        // SettingsWindow receives this frame. The drag listener and the timer call it, so it is
        // created before the window is shown.
        settingsWindow = new SettingsWindow(this);
        
        // timer based update functions, run on the event thread until the window is disposed
        new javax.swing.Timer(50, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // After dispose the frame is no longer displayable. Stopping the timer here ends
                // the 50 ms ticks instead of letting them touch a closed window.
                if(!isDisplayable()) {
                    ((javax.swing.Timer) evt.getSource()).stop();
                    return;
                }
                // getMousePosition is null while the pointer is outside the window, so the control
                // buttons appear only on hover.
                controllsPanel.setVisible(getMousePosition() != null);
                
                if(getMousePosition() == null && !settingsWindow.isVisible()) {
                    // Fades by 0.1 per tick down to Opacity/100. With the default 60 the floor is
                    // 0.6, so from full opacity it takes four ticks, about 200 ms. While the
                    // settings window is open the frame fades back in instead.
                    setOpacity(Math.max(getOpacity() - 0.1f, changer.settings.getInt("Opacity", 60) / 100.0f));
                }
                else {
                    // Capped at 1, since setOpacity accepts only values from 0 to 1.
                    setOpacity(Math.min(getOpacity() + 0.1f, 1));            
                }
                
                repaint();
            }
        }).start();
    }

    /**
     * Paints the components first, then lays the border image over them using DstAtop. The result
     * keeps the image's alpha: the components remain where the image is opaque, and the image
     * fills the spots the components left transparent, so the border image gives the window its
     * shape.
     */
    @Override
    public void paint(Graphics g1) {
        // consider buffering this, place in thread
        super.paint(g1);
        
        Graphics2D g = (Graphics2D) g1;
        g.setComposite(AlphaComposite.DstAtop); 
        Rectangle box = new Rectangle(getWidth(), getHeight());
        
        // The insets of 14 px at the top, left and right and 17 px at the bottom are passed with
        // the border image to Utils.drawBorders. The 14 px side gaps in the content layout match
        // the side insets.
        Utils.drawBorders(windowBorder, null, new java.awt.Insets(14, 14, 17, 14), box, g);
    }
    
    /**
     * Builds the component tree. innerFrame holds, from left to right, the info panel with the two
     * stacked labels, the row of five control buttons, and a column of three small option buttons.
     */
    private void initComponents() {
        innerFrame = new JPanel();
        infoPanel = new JPanel();
        title = new JLabel();
        author = new JLabel();
        controllsPanel = new JPanel();
        fav = new JToggleButton();
        play = new JToggleButton();
        next = new JButton();
        prev = new JButton();
        src = new JButton();
        optionsPanel = new JPanel();
        close = new JButton();
        fullscreen = new JButton();
        settingsBtn = new JButton();

        // With DISPOSE_ON_CLOSE, disposing the frame (also done by the close button) fires
        // windowClosed, which runs close() to save state.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setTitle("My Little Wallpaper");
        setBackground(new Color(255, 255, 255, 0));
        setName("miniFrame");
        setUndecorated(true);
        setResizable(false);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent evt) {
                windowDragEnd(evt);
            }
            @Override
            public void mouseEntered(MouseEvent evt) {
                formMouseEntered(evt);
            }
            @Override
            public void mouseExited(MouseEvent evt) {
                formMouseExited(evt);
            }
            @Override
            public void mousePressed(MouseEvent evt) {
                windowDragStart(evt);
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent evt) {
                close(evt);
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent evt) {
                windowDrag(evt);
            }
        });

        innerFrame.setDoubleBuffered(false);
        innerFrame.setName("innerFrame");
        innerFrame.setOpaque(false);

        infoPanel.setOpaque(false);

        title.setFont(mainFont.deriveFont(16f));
        title.setForeground(new Color(97, 41, 118));
        title.setText("asdfasdfasdfasdfasdfasdfasdfasdfasdfasdfasdfasdf");
        title.setFocusable(false);
        // The layout below gives each label a preferred width of 170 px, and this size caps its
        // growth at 500 by 22 px.
        title.setMaximumSize(new Dimension(500, 22));

        author.setFont(mainFont.deriveFont(12f));
        author.setForeground(new Color(97, 41, 118));
        author.setText("asdfasdfasdfasdfasdfasdfasdfasdfasdfasdfasdfasdf");
        author.setFocusable(false);
        author.setMaximumSize(new Dimension(500, 17));
        author.setName("author");

        GroupLayout infoPanelLayout = new GroupLayout(infoPanel);
        infoPanel.setLayout(infoPanelLayout);
        // Both labels are left-aligned in one column. The minimum width is the preferred size, the
        // preferred width is 170, and the column can stretch to the free width.
        infoPanelLayout.setHorizontalGroup(
            infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(infoPanelLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(title, GroupLayout.PREFERRED_SIZE, 170, Short.MAX_VALUE)
                    .addComponent(author, GroupLayout.PREFERRED_SIZE, 170, Short.MAX_VALUE)
                )
            )
        );
        infoPanelLayout.setVerticalGroup(
            infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(infoPanelLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(title, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(author, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            )
        );

        controllsPanel.setOpaque(false);

        fav.setIcon(new ImageIcon(getClass().getResource("/lanlelin/images/favOff.png")));
        fav.setToolTipText("add wallpaper to favourites");
        fav.setContentAreaFilled(false);
        fav.setMargin(new Insets(0, 0, 0, 0));
        fav.setName("fav");
        fav.setRolloverEnabled(false);
        fav.setSelectedIcon(new ImageIcon(getClass().getResource("/lanlelin/images/favOn.png")));
        fav.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                favActionPerformed(evt);
            }
        });

        play.setIcon(new ImageIcon(getClass().getResource("/lanlelin/images/play.png")));
        // Selected means wallpaper changing is running and shows the pause icon.
        // playActionPerformed reads this state after each click.
        play.setSelected(true);
        play.setToolTipText("start/stop wallpaper changing");
        play.setContentAreaFilled(false);
        play.setMargin(new Insets(0, 0, 0, 0));
        play.setName("play");
        play.setRolloverEnabled(false);
        play.setSelectedIcon(new ImageIcon(getClass().getResource("/lanlelin/images/pause.png")));
        play.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                playActionPerformed(evt);
            }
        });

        next.setIcon(new ImageIcon(getClass().getResource("/lanlelin/images/next.png")));
        next.setToolTipText("next wallpaper");
        next.setContentAreaFilled(false);
        next.setMargin(new Insets(0, 0, 0, 0));
        next.setName("next");
        next.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                nextActionPerformed(evt);
            }
        });

        prev.setIcon(new ImageIcon(getClass().getResource("/lanlelin/images/prev.png")));
        prev.setToolTipText("previous wallpaper");
        prev.setContentAreaFilled(false);
        prev.setMargin(new Insets(0, 0, 0, 0));
        prev.setName("prev");
        prev.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                prevActionPerformed(evt);
            }
        });

        src.setIcon(new ImageIcon(getClass().getResource("/lanlelin/images/src.png")));
        src.setToolTipText("open image in browser");
        src.setContentAreaFilled(false);
        src.setMargin(new Insets(0, 0, 0, 0));
        src.setName("src");
        src.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                srcActionPerformed(evt);
            }
        });

        GroupLayout controllsPanelLayout = new GroupLayout(controllsPanel);
        controllsPanel.setLayout(controllsPanelLayout);
        // Buttons run src, fav, prev, play, next, each 18 px wide. The wider UNRELATED gap sets
        // the two wallpaper actions apart from the three navigation buttons.
        controllsPanelLayout.setHorizontalGroup(
            controllsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(controllsPanelLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(src, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(fav, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(prev, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(play, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(next, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
            )
        );

        // The vertical sizes are minimum preferred, preferred 0, maximum unbounded, so each button
        // stretches to the row's height.
        controllsPanelLayout.setVerticalGroup(
            controllsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(controllsPanelLayout.createSequentialGroup().addGap(0, 0, 0)
                .addGroup(controllsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(prev, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(fav, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(src, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(play, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(next, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                )
                .addGap(0, 0, 0)
            )
        );

        optionsPanel.setOpaque(false);

        close.setIcon(new ImageIcon(getClass().getResource("/lanlelin/images/close.png")));
        close.setToolTipText("exit");
        close.setContentAreaFilled(false);
        close.setMargin(new Insets(0, 0, 0, 0));
        close.setName("close");
        close.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                closeActionPerformed(evt);
            }
        });

        fullscreen.setIcon(new ImageIcon(getClass().getResource("/lanlelin/images/fullscreen.png")));
        fullscreen.setToolTipText("browse wallpapers");
        fullscreen.setContentAreaFilled(false);
        fullscreen.setMargin(new Insets(0, 0, 0, 0));
        fullscreen.setName("fullscreen");
        fullscreen.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                fullscreenActionPerformed(evt);
            }
        });

        settingsBtn.setIcon(new ImageIcon(getClass().getResource("/lanlelin/images/settings.png")));
        settingsBtn.setToolTipText("settings");
        settingsBtn.setContentAreaFilled(false);
        settingsBtn.setMargin(new Insets(0, 0, 0, 0));
        settingsBtn.setName("settings");
        settingsBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                settingsBtnActionPerformed(evt);
            }
        });

        GroupLayout optionsPanelLayout = new GroupLayout(optionsPanel);
        optionsPanel.setLayout(optionsPanelLayout);
        // The three option buttons are 10 px wide and stacked in one column.
        optionsPanelLayout.setHorizontalGroup(
            optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(optionsPanelLayout.createSequentialGroup()
                .addGroup(optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(close, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                    .addComponent(fullscreen, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                    .addComponent(settingsBtn, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                )
                .addGap(0, 0, 0)
            )
        );
        // The stretchable gaps between the buttons push close to the top and settings to the
        // bottom, with fullscreen spread between them over the full height of the panel.
        optionsPanelLayout.setVerticalGroup(
            optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(optionsPanelLayout.createSequentialGroup()
                .addComponent(close, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(fullscreen, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(settingsBtn, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
            )
        );

        GroupLayout innerFrameLayout = new GroupLayout(innerFrame);
        innerFrame.setLayout(innerFrameLayout);
        // The info panel takes all spare width, and the controls and options keep their preferred
        // widths on the right.
        innerFrameLayout.setHorizontalGroup(
            innerFrameLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(innerFrameLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(infoPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(controllsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(optionsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            )
        );

        // The options column fills the height, and the controls are centred vertically by two
        // equal stretch gaps. The info panel sits at the top.
        innerFrameLayout.setVerticalGroup(
            innerFrameLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(optionsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(GroupLayout.Alignment.TRAILING, innerFrameLayout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(controllsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE)
            )
            .addGroup(innerFrameLayout.createSequentialGroup()
                .addComponent(infoPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE)
            )
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The fixed 14 px gaps on the left and right keep the panels inside the side insets of the
        // painted border.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(14, 14, 14)
                .addComponent(innerFrame, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(14, 14, 14)
            )
        );

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(1, 1, 1)
                .addComponent(innerFrame, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(4, 4, 4)
            )
        );

        // Sizes the frame to the layout's preferred sizes. Because the frame is not resizable,
        // that size stays fixed.
        pack();
    }
    
    private void windowDragStart(MouseEvent evt) {
        dragWindowStart(evt.getLocationOnScreen());
    }

    /**
     * Handler for the frame's own mouse release. It applies the last position and clears the
     * offset, so the next drag needs a new press.
     */
    private void windowDragEnd(MouseEvent evt) {
        dragWindowEnd(evt.getLocationOnScreen());
        dragStart = null;
    }

    /**
     * Drags that arrive while dragStart is null are ignored, so the window only moves after a
     * press has recorded an offset.
     */
    private void windowDrag(MouseEvent evt) {
        if(dragStart != null) {
            dragWindowEnd(evt.getLocationOnScreen());
        }
    }

    /**
     * The labels show "loading" until titleUpdater overwrites them with the new wallpaper.
     */
    private void nextActionPerformed(ActionEvent evt) {
        title.setText("loading");
        author.setText("");

        changer.next();
    }   

    /**
     * The toggle flips before this handler runs, so isSelected is the new state. The file is
     * changed only when its existence disagrees with that state. Selected and missing copies the
     * current wallpaper file. Unselected and present deletes it. A matching state changes nothing.
     */
    private void favActionPerformed(ActionEvent evt) {
        try {
            String folder = changer.settings.get("Favorites", "./Favorites");
            File target = new File(folder + "/" +
                    Utils.filenameEscape(changer.getCurrentWallpaper().getFileName()) + "." + changer.settings.get("Format", "JPG"));
            
            if(target.exists() != fav.isSelected()) {
                if(fav.isSelected()) {
                    // mkdir creates only the last directory level and does nothing if the folder
                    // already exists. Its result is not checked, so a failure shows up as the
                    // copy's IOException.
                    new File(folder).mkdir();
                    // Files.copy fails if the target already exists, which the check above
                    // excludes.
                    Files.copy(changer.currentWallpaperFile.toPath(), target.toPath());
                }
                else {
                    target.delete();
                }
            }
            
            // Every selection of the toggle tries an upvote. upvoteWallpaper itself skips ids that
            // are already recorded.
            if(fav.isSelected()) {
                upvoteWallpaper(changer.getCurrentWallpaper());
            }
        } catch (IOException ex) {
            Logger.getLogger(MiniWindow.class.getName()).log(Level.SEVERE, null, ex);
            // Only the copy throws, so no favourite was saved.
            fav.setSelected(false);
        }
        
        repaint();
    }
    
    private void closeActionPerformed(ActionEvent evt) {
        // call window closing
        this.dispose();
    }
    
    /**
     * play.isSelected is already the state after the click. Unselected pauses the changer and
     * selected resumes it.
     */
    private void playActionPerformed(ActionEvent evt) {
        if(!play.isSelected()) {
            changer.pause();
        }
        else {
            changer.play();
        }
        
        repaint();
    }
    
    /**
     * Runs once the frame is disposed. Settings are saved last, so the window position and any
     * Autostart change made in the settings window are written together.
     */
    private void close(WindowEvent evt) {
        changer.abort();
        settingsWindow.dispose();
        
        changer.settings.setProperty("WindowPositionX", getLocation().x + "");
        changer.settings.setProperty("WindowPositionY", getLocation().y + "");
        
        // Batch file in the current user's Windows Startup folder, which the system runs at login.
        File script = new File(System.getProperty("user.home") + "/AppData/Roaming/Microsoft/Windows/Start Menu/Programs/Startup/mlwc.bat");
        boolean isAutostart = changer.settings.is("Autostart", false);
        
        // Acts only when the script's presence differs from the Autostart setting (default false):
        // it writes the script when the setting is on and deletes it when it is off.
        if(script.exists() != isAutostart) {
            if(isAutostart) {
                try(Writer writer = new FileWriter(script)) {
                    // The script changes to the current working directory, drive included, so the
                    // relative jar name resolves when launched at login.
                    writer.write("cd /d " + new File("").getAbsolutePath() + "\n");                       
                    // The jar name is relative, so it resolves against the directory set by the
                    // line above.
                    writer.write("java -jar LanleLin.jar");
                }
                catch (IOException ex) {
                    Logger.getLogger(MiniWindow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            else {
                script.delete();
            }
        }
        
        try {
            changer.settings.save();
        } catch (IOException ex) {
            Logger.getLogger(MiniWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private void prevActionPerformed(ActionEvent evt) {
        title.setText("loading");
        author.setText("");
        
        changer.prev();
    }
    
    /**
     * Opens the current wallpaper's source string in the default browser. A malformed URI or a
     * browser failure is only logged.
     */
    private void srcActionPerformed(ActionEvent evt) {
        try {
            Desktop.getDesktop().browse(new URI(changer.getCurrentWallpaper().source));
        } catch (IOException ex) {
            Logger.getLogger(MiniWindow.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(MiniWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opens the settings window below the frame when the frame is in the top half of the screen,
     * otherwise above it, so it stays on screen. On a 1080 px screen, a frame at y=100 gets the
     * settings window at y=100+frame height. A second click hides it.
     */
    private void settingsBtnActionPerformed(ActionEvent evt) {
        if(getLocation().y < Toolkit.getDefaultToolkit().getScreenSize().height / 2) {
            settingsWindow.setLocation(getLocation().x, getLocation().y + getHeight());
        }
        else {
            settingsWindow.setLocation(getLocation().x, getLocation().y - settingsWindow.getHeight());
        }
        
        settingsWindow.setVisible(!settingsWindow.isVisible());
    }
    
    /**
     * Opens the site's browse page in the browser, searching for the Tags setting (default
     * "featured"). The tags are URL-encoded as UTF-8 so commas and spaces survive in the query.
     */
    private void fullscreenActionPerformed(ActionEvent evt) {
        try {
            Desktop.getDesktop().browse(new URI("http://www.lanlelin.com/?sort=date&size=0&search=platform:desktop," + 
                    URLEncoder.encode(changer.settings.get("Tags", "featured"), "utf-8")));
        } catch (IOException ex) {
            Logger.getLogger(MiniWindow.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(MiniWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private void formMouseEntered(MouseEvent evt) {                                  

    }

    private void formMouseExited(MouseEvent evt) {                                 

    }
    
    /**
     * Sends at most one vote per wallpaper id, and only while CountVotes is on (default true).
     * Voted ids are kept in the Upvoted setting, each followed by ";", e.g. "12;57;". Splitting
     * the empty default yields one empty entry, which matches no id.
     */
    private void upvoteWallpaper(MLWEntry wally) {
        if(changer.settings.is("CountVotes", true)) {
        // check if wallpaper has already been upvoted
            List<String> favs = new ArrayList<>(Arrays.asList(changer.settings.get("Upvoted", "").split(";")));

            // Both callers pass the current wallpaper, so the id checked here is the same one sent
            // below as wally.id.
            if(!favs.contains(changer.getCurrentWallpaper().id)) {
                favs.add(changer.getCurrentWallpaper().id);
                // The new id is appended to the stored string rather than rebuilt from the list,
                // so "12;" becomes "12;57;".
                changer.settings.setProperty("Upvoted", changer.settings.get("Upvoted", "")  + changer.getCurrentWallpaper().id + ";");

                // send favorite to lanlelin.com as well
                System.out.println("Send upvote to lanlelin.com for " + changer.getCurrentWallpaper());

                try {
                    // Opening the stream sends the request, and it is closed without reading. The
                    // id is already recorded above, so a failed request is logged and never sent
                    // again.
                    InputStream stream = new URL("http://www.lanlelin.com/my-little-pony/link.php?link="+wally.id).openStream();
                    stream.close();
                } catch (IOException ex) {
                    Logger.getLogger(MiniWindow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
    
    /**
     * Stores the pointer's offset within the window, e.g. window at (100,50) and press at (130,60)
     * gives (30,10).
     */
    private void dragWindowStart(Point start) {
        Point pos = getLocation();
        dragStart = new Point(start.x - pos.x, start.y - pos.y);
    }
    
    /**
     * Moves the window so the pointer keeps the same offset: with offset (30,10) and pointer
     * (400,300) the window goes to (370,290).
     */
    private void dragWindowEnd(Point end) {        
        setLocation(end.x - dragStart.x, end.y - dragStart.y);
    }

    private JLabel author;
    private JButton close;
    private JPanel controllsPanel;
    private JToggleButton fav;
    private JButton fullscreen;
    private JPanel infoPanel;
    private JPanel innerFrame;
    private JButton next;
    private JPanel optionsPanel;
    private JToggleButton play;
    private JButton prev;
    private JButton settingsBtn;
    private JButton src;
    private JLabel title;

    /**
     * Uses the Nimbus look and feel when it is installed. A failure while switching is logged, and
     * the default look and feel stays.
     */
    public static void main(String args[]) {
        
        /* Set the Nimbus look and feel */
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(MiniWindow.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(MiniWindow.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(MiniWindow.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(MiniWindow.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        
        // Sets the User-Agent header that the JDK's HTTP connections send. It is set before the
        // window, and so the changer, is created.
        System.setProperty("http.agent", "LanleLinChanger v3_4_2");
        
        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    // Created on the event dispatch thread, as Swing requires. An IOException from
                    // loading the images is logged, and no window appears.
                    new MiniWindow().setVisible(true);
                } catch (IOException ex) {
                    Logger.getLogger(MiniWindow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }
}
