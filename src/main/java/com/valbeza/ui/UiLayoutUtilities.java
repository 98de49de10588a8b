package com.valbeza.ui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Layout and look and feel helpers.
 */
public class UiLayoutUtilities
{
  static final int DefaultMargin = 10;

  public static int getDefaultMargin()
  {
    return DefaultMargin;
  }

  /**
   * Sets the system look and feel.
   */
  public static void setLookAndFeel()
  {
    try
    {
      UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
    } catch( Throwable e ) {
      // the default look and feel stays
    }
  }

  /**
   * Sets the label's text on the event thread.
   */
  public static void update( final JLabel label, final String text )
  {
    // May be called from any thread. The text changes later on the event thread, so reading it at
    // once may still give the old value.
    SwingUtilities.invokeLater( new Runnable()
    {
      public void run()
      {
        label.setText( text );
      }
    } );
  }

  /**
   * Sets the bar's value on the event thread.
   */
  public static void update( final JProgressBar bar, final int value )
  {
    SwingUtilities.invokeLater( new Runnable()
    {
      public void run()
      {
        bar.setValue( value );
      }
    } );
  }

  public static void centerOnScreen( Window window )
  {
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension size = window.getSize();
    // Uses the window's current size, so it must be called after pack or setSize. A window larger
    // than the screen gets a negative position.
    window.setLocation( ( screen.width - size.width ) / 2, ( screen.height - size.height ) / 2 );
  }
}
