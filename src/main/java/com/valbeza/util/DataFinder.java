package com.valbeza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Finds data files in the current directory.
 */
public class DataFinder
{
  /**
   * @return the named file of the current directory, or null when it is not there
   */
  public static InputStream getStream( String name )
  {
    try
    {
      File file = new File( System.getProperty( "user.dir", "." ), name );
      if ( file.isFile() )
      {
        return new FileInputStream( file );
      }
    } catch( Throwable e ) {
      // not readable
    }
    return null;
  }
}
