/*
 * Converts the list into a String array, each element through String.valueOf, so a null element
 * becomes the text "null".
 */
package com.valbeza.util;

import java.util.List;
import java.util.Vector;

/**
 * Turns a list of strings into an array.
 */
public class StringArray
{
  List list = new Vector();

  public void setList( List list )
  {
    this.list = list;
  }

  public String[] getStrings()
  {
    String[] strings = new String[ list.size() ];
    for ( int i = 0; i < strings.length; i++ )
    {
      strings[i] = String.valueOf( list.get( i ) );
    }
    return strings;
  }
}
