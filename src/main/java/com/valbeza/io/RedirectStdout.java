package com.valbeza.io;

import java.io.InputStream;
import java.io.PrintStream;

/**
 * A daemon thread that copies a child process's stdout to System.out until it ends.
 */
public class RedirectStdout extends Thread
{
  InputStream in;
  PrintStream out = System.out;

  public void run()
  {
    try
    {
      byte[] buffer = new byte[ 4096 ];
      int count = in.read( buffer );
      while ( count >= 0 )
      {
        out.write( buffer, 0, count );
        out.flush();
        count = in.read( buffer );
      }
      // Only closed on a normal end. A read error ends the thread silently.
      in.close();
    } catch( Throwable e ) {
      // the stream closed with the process
    }
  }

  public RedirectStdout( InputStream in )
  {
    this.in = in;
    // A daemon thread, so it never keeps the JVM running after the main program ends.
    setDaemon( true );
  }
}
