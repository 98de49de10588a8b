package com.valbeza.ui;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A page of a Wizard. It moves the wizard through the wizard it was added to.
 */
public class WizardPanel extends JPanel
{
  /**
   * The wizard this page moves; the navigation methods below all dereference it, so it must be set
   * before any of them is called.
   */
  Wizard wizard;

  /**
   * Called with true when the wizard moves to this panel, with false when it leaves it.
   */
  public void setActive( boolean isActive )
  {
  }

  /**
   * @return whether the wizard may leave this panel by its Next button
   */
  public boolean isOk()
  {
    return true;
  }

  /**
   * Both buttons default to enabled, so a page that keeps these defaults can always be left either
   * way.
   */
  public boolean isNextButtonEnabled()
  {
    return true;
  }

  public boolean isPreviousButtonEnabled()
  {
    return true;
  }

  public void showNextPanel()
  {
    wizard.showNextPanel();
  }

  public void showPanel( String name )
  {
    wizard.showPanel( name );
  }

  public JButton getNextButton()
  {
    return wizard.nextButton;
  }
}
