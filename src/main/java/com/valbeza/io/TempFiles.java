package com.valbeza.io;

import java.io.File;
import java.util.Vector;

/**
 * Remembers temporary files, kept in a default directory, and deletes them.
 */
public class TempFiles
{
  static File defaultDirectory = null;
  static Vector files = new Vector();

  /**
   * Sets the directory of the temporary files, creating it when missing.
   */
  public static void setDefaultDirectory( File directory )
  {
    // The result of mkdirs is not checked. A directory that could not be made is still used.
    directory.mkdirs();
    defaultDirectory = directory;
  }

  /**
   * @return the directory, or null when none was set
   */
  public static File getDefaultDirectory()
  {
    return defaultDirectory;
  }

  /**
   * @return the named file in the default directory, remembered as temporary
   */
  public static File getFile( String name )
  {
    // With no default directory, the parent is null and the name is relative to the current
    // directory.
    File file = new File( defaultDirectory, name );
    add( file.getPath() );
    return file;
  }

  public static synchronized void add( String path )
  {
    files.addElement( path );
  }

  /**
   * Deletes every remembered file.
   */
  public static synchronized void delete()
  {
    for ( int i = 0; i < files.size(); i++ )
    {
      // Only removes files and empty directories. Failures are ignored, and the list is cleared
      // anyway.
      new File( (String)files.elementAt( i ) ).delete();
    }
    files.removeAllElements();
  }
}
