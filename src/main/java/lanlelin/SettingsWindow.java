/*
 * Shows a borderless, see-through settings frame whose controls are registered under key names
 * with the settings object of the changer taken from the owning mini window. Each time the frame
 * goes from hidden to shown, it fills the controls from those settings. Each time it is hidden, it
 * reads them back, and only if fromComponents returns true does it restart the downloader and
 * save. The frame hides itself when it loses focus or when apply is pressed, unless the
 * fileChoosing flag shows a directory chooser is open. paint lays the parent's border image behind
 * the content, and a daemon timer repaints once a second.
 */
package lanlelin;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;

public class SettingsWindow extends javax.swing.JFrame {

    /**
     * Taken from the parent in the constructor; every settings read and write in this frame goes
     * through its settings object.
     */
    private WallpaperChanger changer;
    /**
     * Supplies the border image that paint draws, so it must be set before the frame is first
     * painted.
     */
    private MiniWindow parent;
    /**
     * True only while one of the directory choosers is open; the deactivation and apply handlers
     * pass it to setVisible, so the frame stays up while the modal dialog holds the focus.
     */
    private boolean fileChoosing;

    /**
     * Frame style must be set before initComponents calls pack, because pack makes the frame
     * displayable and setUndecorated then throws IllegalComponentStateException.
     */
    public SettingsWindow(MiniWindow parent) {
        setUndecorated(true);
        // A fully transparent frame background lets only the pixels painted in paint show on
        // screen.
        setBackground(new Color(255, 255, 255, 0));
        initComponents();
        // A daemon timer does not keep the JVM running; it first fires after one second and then
        // every second after that.
        new Timer(true).schedule(new TimerTask() {

            @Override
            public void run() {
                repaint();
            }
        }, 1000, 1000);
        this.parent = parent;
        // changer must be assigned before the controls are registered below and before any
        // setVisible call, since both dereference it.
        changer = parent.changer;

        // Each control is registered under a key; setVisible later calls toComponents and
        // fromComponents on this same settings object to move values between the registered
        // controls and the settings.
        changer.settings.setComponent("Tags", tagsField);
        changer.settings.setComponent("ChangeSpeed", speedField);
        changer.settings.setComponent("Resolution", resField);
        changer.settings.setComponent("SaveToDisc", saveCheck);
        changer.settings.setComponent("Autostart", autostartCheck);

        changer.settings.setComponent("Popular", popularCheck);
        changer.settings.setComponent("CountVotes", countVotesCheck);
    }

    /**
     * Also reached from the close button, because HIDE_ON_CLOSE hides the frame through
     * setVisible(false), so closing commits the fields just like apply.
     */
    @Override
    public void setVisible(boolean b) {
        // Fields are filled from the settings only when the window is shown, not while it stays
        // shown, so edits survive a file chooser taking the focus.
        boolean wasVisible = isVisible();
        // The earlier visibility is captured before this call so the show branch can tell a first
        // show from a repeated setVisible(true).
        super.setVisible(b);
        if (!b) {
            // The downloader restart and the save both depend on fromComponents returning true.
            if (changer.settings.fromComponents()) {
                // The restart runs before the save, so a save that throws still leaves the new
                // values active in memory; the error is only logged.
                changer.restartDownloader();
                try {
                    changer.settings.save();
                } catch (IOException ex) {
                    Logger.getLogger(SettingsWindow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } else if (!wasVisible) {
            changer.settings.toComponents();
        }
    }

    /**
     * Builds the controls, stacks them in innerFrame, and sets up the outer layout; event
     * listeners forward to the handler methods below.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        innerFrame = new javax.swing.JPanel();
        tagsLabel = new javax.swing.JLabel();
        tagsField = new javax.swing.JTextField();
        speedLabel = new javax.swing.JLabel();
        speedField = new javax.swing.JComboBox<>();
        resLabel = new javax.swing.JLabel();
        resField = new javax.swing.JComboBox<>();
        saveCheck = new javax.swing.JCheckBox();
        saveButton = new javax.swing.JButton();
        favButton = new javax.swing.JButton();
        autostartCheck = new javax.swing.JCheckBox();
        applyButton = new javax.swing.JButton();
        popularCheck = new javax.swing.JCheckBox();
        countVotesCheck = new javax.swing.JCheckBox();

        // Hiding keeps this instance alive so it can be shown again with its registered controls
        // intact.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setBackground(new java.awt.Color(255, 255, 255, 0));
        setName("miniFrame"); // NOI18N
        setResizable(false);
        // Losing focus hides the frame through formWindowDeactivated.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowDeactivated(java.awt.event.WindowEvent evt) {
                formWindowDeactivated(evt);
            }
        });

        innerFrame.setName("innerFrame"); // NOI18N
        // A non-opaque panel lets the transparent frame and the painted border show through
        // between the controls.
        innerFrame.setOpaque(false);

        tagsLabel.setText("tags:");

        tagsField.setToolTipText("Write the name of best pony here!");
        tagsField.addCaretListener(new javax.swing.event.CaretListener() {
            public void caretUpdate(javax.swing.event.CaretEvent evt) {
                tagsFieldCaretUpdate(evt);
            }
        });

        speedLabel.setText("change speed:");
        speedLabel.setToolTipText("");

        // The box is editable, so any typed text can reach the settings, not just the listed
        // items; the items use the number, space, unit form that Utils.readTime(String) parses,
        // e.g. "3 minutes" gives 180.
        speedField.setEditable(true);
        speedField.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"30 seconds", "1 minute", "3 minutes", "5 minutes", "10 minutes", "30 minutes", "1 hour"}));
        // Index 2 selects "3 minutes" until toComponents overwrites it when the frame is shown.
        speedField.setSelectedIndex(2);

        resLabel.setText("resolution:");

        resField.setEditable(true);
        resField.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"1366x768", "1680x1050", "1920x1080", "1920x1200", "2560x1600"}));
        // Index 2 selects "1920x1080" as the value shown before the settings are loaded.
        resField.setSelectedIndex(2);

        saveCheck.setText("save wallpapers");

        saveButton.setText("choose directory");
        saveButton.setName("chooseDirBtn"); // NOI18N
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        favButton.setText("choose favourites directory");
        favButton.setName("chooseFavBtn"); // NOI18N
        favButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                favButtonActionPerformed(evt);
            }
        });

        autostartCheck.setText("start with windows");

        applyButton.setText("apply");
        applyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                applyButtonActionPerformed(evt);
            }
        });

        // Both checkboxes start selected, but toComponents replaces these states on each first
        // show.
        popularCheck.setSelected(true);
        popularCheck.setText("download popular first");
        popularCheck.setToolTipText("Download most popular wallpapers first instead of newest ones.");

        countVotesCheck.setSelected(true);
        countVotesCheck.setText("count favourites as votes");
        countVotesCheck.setToolTipText("If you mark a wallpaper as favourite it will be counted as a click on lanlelin.com.");

        // Rows from top to bottom: tags, change speed, resolution, save checkbox with its
        // directory button, favourites button, the two download checkboxes, autostart, and apply.
        javax.swing.GroupLayout innerFrameLayout = new javax.swing.GroupLayout(innerFrame);
        innerFrame.setLayout(innerFrameLayout);
        innerFrameLayout.setHorizontalGroup(
                innerFrameLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(innerFrameLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(innerFrameLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(innerFrameLayout.createSequentialGroup()
                .addComponent(speedLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(speedField, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGroup(innerFrameLayout.createSequentialGroup()
                .addComponent(resLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(resField, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGroup(innerFrameLayout.createSequentialGroup()
                .addComponent(tagsLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tagsField))
                .addGroup(innerFrameLayout.createSequentialGroup()
                .addComponent(saveCheck, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(saveButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addComponent(favButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(innerFrameLayout.createSequentialGroup()
                .addComponent(popularCheck)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(countVotesCheck, javax.swing.GroupLayout.DEFAULT_SIZE, 163, Short.MAX_VALUE))
                .addComponent(applyButton, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(autostartCheck, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))));
        innerFrameLayout.setVerticalGroup(
                innerFrameLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(innerFrameLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(innerFrameLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(tagsLabel)
                .addComponent(tagsField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(innerFrameLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(speedLabel)
                .addComponent(speedField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(innerFrameLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(resLabel)
                .addComponent(resField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(innerFrameLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(saveCheck)
                .addComponent(saveButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(favButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(innerFrameLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(popularCheck)
                .addComponent(countVotesCheck))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(autostartCheck)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(applyButton).addContainerGap(14, Short.MAX_VALUE)));

        // The 14-pixel gaps at the left and right of innerFrame match the left and right insets
        // that paint passes to Utils.drawBorders, so the controls sit inside the border image.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(14, 14, 14)
                .addComponent(innerFrame, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGap(14, 14, 14)));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(0, 11, Short.MAX_VALUE)
                .addComponent(innerFrame, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)));

        // pack fixes the frame size that paint later reads through getWidth and getHeight.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Calling setVisible(true) on a frame that is already visible does not refill the fields, so
     * edits made before opening a chooser are kept.
     */
    private void formWindowDeactivated(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowDeactivated
        // stay open while a file chooser dialog has the focus
        setVisible(fileChoosing);
    }//GEN-LAST:event_formWindowDeactivated

    /**
     * Apply takes the same hide path as deactivation, so the fields are committed through
     * setVisible(false).
     */
    private void applyButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_applyButtonActionPerformed
        setVisible(fileChoosing);
    }//GEN-LAST:event_applyButtonActionPerformed

    /**
     * The flag is set before the modal dialog opens, because opening it deactivates this frame and
     * the deactivation handler then keeps the frame visible.
     */
    private void favButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_favButtonActionPerformed
        fileChoosing = true;
        // The chooser starts in the stored "Favorites" directory, with "." passed to the settings
        // as the fallback.
        JFileChooser fc = new JFileChooser(changer.settings.get("Favorites", "."));
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // The chosen path is written straight into the settings rather than through a control,
            // and only when the dialog is approved.
            changer.settings.setProperty("Favorites", fc.getSelectedFile().getAbsolutePath());
        }
        // showOpenDialog blocks until the dialog closes, so the flag is cleared only after the
        // focus can return.
        fileChoosing = false;

    }//GEN-LAST:event_favButtonActionPerformed

    /**
     * Works like the favourites chooser, but reads and writes the "Directory" key.
     */
    private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveButtonActionPerformed
        fileChoosing = true;
        JFileChooser fc = new JFileChooser(changer.settings.get("Directory", "."));
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            changer.settings.setProperty("Directory", fc.getSelectedFile().getAbsolutePath());
        }
        fileChoosing = false;
    }//GEN-LAST:event_saveButtonActionPerformed

    private void tagsFieldCaretUpdate(javax.swing.event.CaretEvent evt) {//GEN-FIRST:event_tagsFieldCaretUpdate
    }//GEN-LAST:event_tagsFieldCaretUpdate

    /**
     * Children are painted first; the border is then drawn with DstAtop, which keeps existing
     * pixels wherever the border image is opaque, fills the border image in behind them where
     * nothing was painted, and clears everything the border image leaves transparent.
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setComposite(AlphaComposite.DstAtop);
        Rectangle bounds = new Rectangle(getWidth(), getHeight());
        // The insets give the slice sizes of the border image: 14 pixels on the top, left and
        // right, and 17 on the bottom.
        Utils.drawBorders(parent.windowBorder, null, new Insets(14, 14, 17, 14), bounds, g2d);
    }

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton applyButton;
    private javax.swing.JCheckBox autostartCheck;
    private javax.swing.JButton favButton;
    private javax.swing.JCheckBox countVotesCheck;
    private javax.swing.JPanel innerFrame;
    private javax.swing.JLabel speedLabel;
    private javax.swing.JLabel resLabel;
    private javax.swing.JCheckBox popularCheck;
    private javax.swing.JComboBox resField;
    private javax.swing.JButton saveButton;
    private javax.swing.JCheckBox saveCheck;
    private javax.swing.JComboBox speedField;
    private javax.swing.JTextField tagsField;
    private javax.swing.JLabel tagsLabel;
    // End of variables declaration//GEN-END:variables
}
