package com.valbeza.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Finds data files in the current directory.
 */
public class DataFinder
{
  /**
   * @return the bytes of the named file of the current directory, read whole so that
   * the file itself may be written over, or null when it is not there
   */
  public static InputStream getStream( String name )
  {
    try
    {
      // Resolved against user.dir, or "." when that property is unset.
      File file = new File( System.getProperty( "user.dir", "." ), name );
      if ( file.isFile() )
      {
        return new ByteArrayInputStream( Files.readAllBytes( file.toPath() ) );
      }
    } catch( Throwable e ) {
      // not readable
    }
    // Also reached when reading fails, so callers cannot tell a missing file from an unreadable
    // one.
    return null;
  }
}
