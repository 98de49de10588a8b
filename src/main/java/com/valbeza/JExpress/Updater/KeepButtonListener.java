/*
 * Mouse handler for a keep choice that clears the frame's upgrade flag, hides its progress and
 * detail labels, and writes the notice on m2BackgroundLabelBig. It then calls
 * updater.userResponse(), which needs the frame's updater to exist already.
 */
package com.valbeza.JExpress.Updater;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listener for main update UI keep button
 */
class KeepButtonListener
    extends MouseAdapter {
        final JUpdate frame;

        KeepButtonListener(JUpdate owner) {
            super();
            this.frame = owner;
        }
        public void mouseClicked(MouseEvent e) {
            frame.upgrade = false;
            frame.m2DetailLabel.setVisible(false);
            frame.m2ProgressLabel.setVisible(false);
            frame.m2BackgroundLabelBig.setText("Keeping existing version");
            frame.updater.userResponse();
        }

}
