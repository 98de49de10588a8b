package com.valbeza.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JPanel;

/**
 * Lays out a panel with a GridBagLayout, one cell after another along a row.
 */
public class GridBagControl
{
  JPanel panel;
  GridBagConstraints constraints = new GridBagConstraints();
  int column = 0;
  int row = 0;

  public GridBagConstraints getConstraints()
  {
    return constraints;
  }

  public void add( Component component )
  {
    add( new GridBagConstraints(), component );
  }

  /**
   * Places the component in the next cell of the current row.
   */
  public void add( GridBagConstraints c, Component component )
  {
    // The passed constraints are copied, so the caller may reuse one object. gridx and gridy are
    // always replaced.
    GridBagConstraints cell = (GridBagConstraints)c.clone();
    cell.gridx = column++;
    cell.gridy = row;
    panel.add( component, cell );
  }

  public void addBlankCell()
  {
    add( Box.createHorizontalStrut( UiLayoutUtilities.getDefaultMargin() ) );
  }

  /**
   * Adds a spacer row; the next cells go on a new row.
   */
  public void addBlankRow()
  {
    // Example: with cells on row 0, the strut goes to row 1, column 0, and the next cell to row 2,
    // column 0.
    row++;
    column = 0;
    add( Box.createVerticalStrut( UiLayoutUtilities.getDefaultMargin() ) );
    row++;
    column = 0;
  }

  public GridBagControl( JPanel panel )
  {
    this.panel = panel;
    panel.setLayout( new GridBagLayout() );
  }
}
