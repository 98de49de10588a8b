package com.valbeza.util;

import java.util.Properties;

/**
 * Properties with boolean and int values.
 */
public class PropertyList extends Properties
{
  public boolean getBooleanProperty( String key )
  {
    return getBooleanProperty( key, false );
  }

  /**
   * @return true when the value is "true" in any case, the default when there is none
   */
  public boolean getBooleanProperty( String key, boolean defaultValue )
  {
    String value = getProperty( key );
    if ( value == null )
    {
      return defaultValue;
    }
    // Any other text, such as "yes" or "1", gives false, not the default.
    return value.trim().equalsIgnoreCase( "true" );
  }

  /**
   * @return the value, or 0 when it is absent or not a number
   */
  public int getIntProperty( String key )
  {
    try
    {
      // An absent key reads as "", which fails to parse and so gives 0, as does text beyond the
      // int range; " 12" trims to 12.
      return Integer.parseInt( getProperty( key, "" ).trim() );
    } catch( NumberFormatException e ) {
      return 0;
    }
  }

  /**
   * Stored as decimal text, so getIntProperty reads it back.
   */
  public void setProperty( String key, int value )
  {
    setProperty( key, String.valueOf( value ) );
  }

  public void setBooleanProperty( String key, boolean value )
  {
    setProperty( key, String.valueOf( value ) );
  }
}
