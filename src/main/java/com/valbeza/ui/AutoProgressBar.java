package com.valbeza.ui;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Sets a progress bar moving by itself while the length of a task is unknown.
 */
public class AutoProgressBar
{
  JProgressBar bar;

  public void start()
  {
    setIndeterminate( true );
  }

  public void stop()
  {
    setIndeterminate( false );
  }

  void setIndeterminate( final boolean moving )
  {
    // With a null bar, start and stop do nothing. The change runs on the event thread, so callers
    // may use any thread.
    if ( bar != null )
    {
      SwingUtilities.invokeLater( new Runnable()
      {
        public void run()
        {
          bar.setIndeterminate( moving );
        }
      } );
    }
  }

  public AutoProgressBar( JProgressBar bar )
  {
    this.bar = bar;
  }
}
