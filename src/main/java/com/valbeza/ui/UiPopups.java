package com.valbeza.ui;

import javax.swing.JOptionPane;

/**
 * Questions and notes in dialogs.
 */
public class UiPopups
{
  /**
   * @return true when Yes is chosen
   */
  public static boolean ask( String question )
  {
    // Closing the dialog counts as No.
    return JOptionPane.showConfirmDialog( null, question, "", JOptionPane.YES_NO_OPTION )
           == JOptionPane.YES_OPTION;
  }

  /**
   * @return true when the yes button is chosen
   */
  public static boolean ask( String[] lines, String title, String yes, String no )
  {
    Object[] options = { yes, no };
    // Each string in lines shows as its own line. Yes is preselected. Closing the dialog returns
    // -1, which counts as no.
    return JOptionPane.showOptionDialog( null, lines, title, JOptionPane.YES_NO_OPTION,
                                         JOptionPane.WARNING_MESSAGE, null, options, options[0] )
           == 0;
  }

  public static void note( String message )
  {
    JOptionPane.showMessageDialog( null, message );
  }

  public static void awtNoteError( String message )
  {
    JOptionPane.showMessageDialog( null, message, "", JOptionPane.ERROR_MESSAGE );
  }
}
