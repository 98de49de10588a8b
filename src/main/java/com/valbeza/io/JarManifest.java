package com.valbeza.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The update manifest, JEX-INF/JEX-MANIFEST.MF, in jar manifest form:
 * "Key: Value" lines, sections parted by blank lines, and a line that starts
 * with one space continuing the value before it. The first section is the
 * header; each later section with a Name is an item.
 */
public class JarManifest
{
  static final String ManifestDirname = "JEX-INF";
  static final String NameKey = "Name";
  /**
   * Counted in characters. Longer lines are split by writeLine.
   */
  static final int MaxLineLength = 72;

  Properties header = new Properties();
  Vector items = new Vector();

  public static String getManifestDirname()
  {
    return ManifestDirname;
  }

  public static String getManifestPathname()
  {
    return ManifestDirname + "/JEX-MANIFEST.MF";
  }

  /**
   * @return one Properties for each section that has a Name, in file order
   */
  public Vector getItems()
  {
    return items;
  }

  public void addSection( Properties section )
  {
    items.addElement( section );
  }

  /**
   * Writes the header section, then every item.
   */
  public void write( OutputStream stream ) throws IOException
  {
    PrintWriter writer = new PrintWriter( new OutputStreamWriter( stream, "UTF-8" ) );
    writeSection( writer, header );
    for ( int i = 0; i < items.size(); i++ )
    {
      writeSection( writer, (Properties)items.elementAt( i ) );
    }
    writer.flush();
  }

  void writeSection( PrintWriter writer, Properties section )
  {
    // Name always comes first. The other keys follow in sorted order, so the output does not
    // depend on Properties hashing.
    if ( section.getProperty( NameKey ) != null )
    {
      writeLine( writer, NameKey, section.getProperty( NameKey ) );
    }
    TreeSet keys = new TreeSet( section.keySet() );
    keys.remove( NameKey );
    Iterator iterator = keys.iterator();
    while ( iterator.hasNext() )
    {
      String key = (String)iterator.next();
      writeLine( writer, key, section.getProperty( key ) );
    }
    // A blank CR LF line ends the section.
    writer.print( "\r\n" );
  }

  // Long lines are continued on lines that start with one space
  void writeLine( PrintWriter writer, String key, String value )
  {
    String line = key + ": " + value;
    // Example: a 100-character line prints its first 72 characters, then a line of one space plus
    // the remaining 28.
    while ( line.length() > MaxLineLength )
    {
      writer.print( line.substring( 0, MaxLineLength ) + "\r\n" );
      // The leading space counts toward the next 72. read drops it again, so the value is rebuilt
      // unchanged.
      line = ' ' + line.substring( MaxLineLength );
    }
    writer.print( line + "\r\n" );
  }

  void read( InputStream stream ) throws IOException
  {
    BufferedReader reader = new BufferedReader( new InputStreamReader( stream, "UTF-8" ) );
    Properties section = new Properties();
    String key = null;
    String line = reader.readLine();
    while ( line != null )
    {
      if ( line.length() == 0 )
      {
        // A blank line ends the section
        endSection( section );
        section = new Properties();
        key = null;
      } else if ( line.startsWith( " " ) ) {
        // A continuation line before any key in the section is dropped.
        if ( key != null )
        {
          section.setProperty( key, section.getProperty( key ) + line.substring( 1 ) );
        }
      } else {
        int index = line.indexOf( ':' );
        // Lines with no colon, or with the colon first, are skipped.
        if ( index > 0 )
        {
          key = line.substring( 0, index ).trim();
          // Only one space after the colon is removed, so "Key:  x" keeps " x".
          section.setProperty( key, line.substring( index + 1 ).replaceFirst( "^ ", "" ) );
        }
      }
      line = reader.readLine();
    }
    // The last section may end without a blank line.
    endSection( section );
    // A file with no header section still gets a Manifest-Version header.
    if ( header.isEmpty() )
    {
      header.setProperty( "Manifest-Version", "1.0" );
    }
  }

  // A section with a Name is an item; the first one without is the header
  void endSection( Properties section )
  {
    if ( section.getProperty( NameKey ) != null )
    {
      items.addElement( section );
    } else if ( !section.isEmpty() && header.isEmpty() && items.isEmpty() ) {
      header = section;
    }
  }

  public JarManifest()
  {
    header.setProperty( "Manifest-Version", "1.0" );
  }

  public JarManifest( InputStream stream ) throws IOException
  {
    read( stream );
  }

  public JarManifest( File file ) throws IOException
  {
    InputStream stream = new FileInputStream( file );
    try
    {
      read( stream );
    } finally {
      stream.close();
    }
  }
}
