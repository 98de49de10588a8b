package com.valbeza.io;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A log file, name + ".log", in the current directory or, after
 * setUseTempDirectory( true ), in the TempFiles default directory.
 */
public class Log
{
  /**
   * Static, so it affects every Log created after it is set, but not those already created.
   */
  static boolean useTempDirectory = false;

  File file;
  boolean logging = true;

  public static void setUseTempDirectory( boolean useTemp )
  {
    useTempDirectory = useTemp;
  }

  public void setLogging( boolean logging )
  {
    this.logging = logging;
  }

  /**
   * Appends one line.
   */
  public synchronized void write( String message )
  {
    if ( logging )
    {
      try
      {
        // Opens, appends and closes for every line, so each line is written out by the time write
        // returns.
        PrintWriter writer = new PrintWriter( new FileWriter( file, true ) );
        writer.println( message );
        writer.close();
      } catch( Throwable e ) {
        System.err.println( "Unable to write to " + file + ": " + message );
      }
    }
  }

  /**
   * Appends the stack trace; null is ignored.
   */
  public void write( Throwable error )
  {
    if ( error != null )
    {
      StringWriter trace = new StringWriter();
      error.printStackTrace( new PrintWriter( trace ) );
      write( trace.toString().trim() );
    }
  }

  public Log( String name )
  {
    // A null parent makes the name relative to the current directory. This also happens when the
    // temp directory is on but no default was set.
    File dir = null;
    if ( useTempDirectory )
    {
      dir = TempFiles.getDefaultDirectory();
    }
    file = new File( dir, name + ".log" );
  }
}
