/*
 * Copies single files and whole directory trees, and deletes trees. copyDirectory recurses and
 * hands each plain file to copyFile; removeDirectory deletes children before their directory,
 * since a non-empty directory cannot be deleted.
 */
package com.valbeza.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and directory copying and removal.
 */
public class FileSystem
{
  /**
   * Copies a file, making the target's directories.
   */
  public static void copyFile( File from, File to ) throws IOException
  {
    // The absolute form gives a relative name such as "a.txt" a parent, the current directory, to
    // create.
    File parent = to.getAbsoluteFile().getParentFile();
    if ( parent != null )
    {
      parent.mkdirs();
    }
    InputStream in = new FileInputStream( from );
    try
    {
      OutputStream out = new FileOutputStream( to );
      // Nested try blocks close the input even when opening or writing the output fails.
      try
      {
        byte[] buffer = new byte[ 50000 ];
        int count = in.read( buffer );
        while ( count >= 0 )
        {
          out.write( buffer, 0, count );
          count = in.read( buffer );
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }

  /**
   * Copies a directory tree into another, merging with what is there.
   */
  public static void copyDirectory( String from, String to ) throws IOException
  {
    File fromDir = new File( from );
    String[] names = fromDir.list();
    // list() returns null when from is not a directory or cannot be read.
    if ( names == null )
    {
      throw new IOException( "Unable to read directory " + from );
    }
    new File( to ).mkdirs();
    for ( int i = 0; i < names.length; i++ )
    {
      File source = new File( fromDir, names[i] );
      File target = new File( to, names[i] );
      if ( source.isDirectory() )
      {
        copyDirectory( source.getPath(), target.getPath() );
      } else {
        copyFile( source, target );
      }
    }
  }

  /**
   * Deletes a directory tree.
   */
  public static void removeDirectory( File dir )
  {
    // listFiles() is null for a missing path or a plain file, so the final delete then removes
    // just that file; failed deletes are ignored.
    File[] files = dir.listFiles();
    if ( files != null )
    {
      for ( int i = 0; i < files.length; i++ )
      {
        if ( files[i].isDirectory() )
        {
          removeDirectory( files[i] );
        } else {
          files[i].delete();
        }
      }
    }
    dir.delete();
  }
}
