/*
 * Mouse handler for an upgrade choice that sets the frame's upgrade flag, hides its progress and
 * detail labels, and writes "Preparing update" on m2BackgroundLabelBig. It then calls
 * updater.userResponse(), which needs the frame's updater to exist already.
 */
package com.valbeza.JExpress.Updater;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

    /**
     * Listener for main update UI upgrade button
     */
class UpgradeButtonListener
    extends MouseAdapter {
        final JUpdate frame;

        UpgradeButtonListener(JUpdate owner) {
            super();
            this.frame = owner;
        }
        public void mouseClicked(MouseEvent e) {
            frame.upgrade = true;
            frame.m2DetailLabel.setVisible(false);
            frame.m2ProgressLabel.setVisible(false);
            frame.m2BackgroundLabelBig.setText("Preparing update");
            frame.updater.userResponse();
        }

}
