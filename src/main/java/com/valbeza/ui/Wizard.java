/*
 * A card-layout wizard. addPanel stores each WizardPanel under its index as the card name and
 * links it back to this wizard, and current holds the index being shown, -1 before startWizard.
 * showPanel deactivates the old panel, switches the card and button states on the event thread,
 * then activates the new panel on the caller's thread. createPanel must be called to lay out the
 * cards and buttons, and startWizard does nothing until a panel has been added.
 */
package com.valbeza.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shows its panels one at a time, with Back, Next, Cancel and Finished buttons.
 */
public class Wizard extends JPanel implements ActionListener
{
  JPanel owner;
  Vector panels = new Vector();
  int current = -1;

  CardLayout cards = new CardLayout();
  JPanel cardPanel = new JPanel( cards );
  JButton previousButton = new JButton( "Back" );
  JButton nextButton = new JButton( "Next" );
  JButton cancelButton = new JButton( "Cancel" );
  JButton finishedButton = new JButton( "Finished" );

  /**
   * @return the BorderLayout side of the buttons
   */
  public String getButtonsPosition()
  {
    // createPanel places the button row on the side this returns.
    return BorderLayout.SOUTH;
  }

  /**
   * Lays out the panel area and the buttons.
   */
  public void createPanel()
  {
    setLayout( new BorderLayout() );
    JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
    buttons.add( previousButton );
    buttons.add( nextButton );
    buttons.add( finishedButton );
    buttons.add( cancelButton );
    add( cardPanel, BorderLayout.CENTER );
    add( buttons, getButtonsPosition() );
  }

  public void setDefaultPreviousButtonLabel( String label )
  {
    previousButton.setText( label );
  }

  public void setDefaultNextButtonLabel( String label )
  {
    nextButton.setText( label );
  }

  public void setDefaultCancelButtonLabel( String label )
  {
    cancelButton.setText( label );
  }

  public void setDefaultFinishedButtonLabel( String label )
  {
    finishedButton.setText( label );
  }

  public void addPanel( WizardPanel panel )
  {
    panel.wizard = this;
    // The card name is the panel's index, the same string that showPanel(int) shows.
    cardPanel.add( panel, String.valueOf( panels.size() ) );
    panels.addElement( panel );
  }

  /**
   * Shows and activates the first panel.
   */
  public void startWizard()
  {
    showPanel( 0 );
  }

  public void cancel()
  {
    owner.setVisible( false );
  }

  public void finish()
  {
    owner.setVisible( false );
  }

  public void showNextPanel()
  {
    showPanel( current + 1 );
  }

  public void showPanel( String name )
  {
    for ( int i = 0; i < panels.size(); i++ )
    {
      // The first panel whose getName matches wins; an unknown name changes nothing.
      if ( name.equals( ( (WizardPanel)panels.elementAt( i ) ).getName() ) )
      {
        showPanel( i );
        return;
      }
    }
  }

  /**
   * Leaves the current panel, makes the panel at index the current one, then activates it.
   */
  synchronized void showPanel( int index )
  {
    // Out-of-range indexes are ignored, e.g. Back on the first panel asks for -1, and
    // showNextPanel on the last of three asks for 3.
    if ( index < 0 || index >= panels.size() )
    {
      return;
    }
    final WizardPanel panel = (WizardPanel)panels.elementAt( index );
    // Showing the panel that is already current skips deactivation but activates it again.
    if ( current >= 0 && current != index )
    {
      ( (WizardPanel)panels.elementAt( current ) ).setActive( false );
    }
    current = index;
    final String card = String.valueOf( index );
    final boolean first = ( index == 0 );
    SwingUtilities.invokeLater( new Runnable()
    {
      public void run()
      {
        cards.show( cardPanel, card );
        // Back is always disabled on the first panel, whatever the panel says.
        previousButton.setEnabled( !first && panel.isPreviousButtonEnabled() );
        nextButton.setEnabled( panel.isNextButtonEnabled() );
      }
    } );
    // Runs on the caller's thread, possibly before the queued card switch has run.
    panel.setActive( true );
  }

  public void actionPerformed( ActionEvent event )
  {
    Object source = event.getSource();
    if ( source == previousButton )
    {
      showPanel( current - 1 );
    } else if ( source == nextButton ) {
      WizardPanel panel = (WizardPanel)panels.elementAt( current );
      // Next advances only when the current panel accepts with isOk, and on the last panel it
      // closes the wizard instead.
      if ( panel.isOk() )
      {
        if ( current == panels.size() - 1 )
        {
          finish();
        } else {
          showNextPanel();
        }
      }
    } else if ( source == finishedButton ) {
      // The Finished button closes without asking the panel.
      finish();
    } else if ( source == cancelButton ) {
      cancel();
    }
  }

  public Wizard( JPanel owner )
  {
    this.owner = owner;
    previousButton.addActionListener( this );
    nextButton.addActionListener( this );
    cancelButton.addActionListener( this );
    finishedButton.addActionListener( this );
  }
}
