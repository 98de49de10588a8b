package com.valbeza.io;

import java.io.OutputStream;

/**
 * A daemon thread that copies System.in to a child process's stdin, then closes it.
 */
public class RedirectStdin extends Thread
{
  OutputStream out;

  public void run()
  {
    try
    {
      byte[] buffer = new byte[ 4096 ];
      int count = System.in.read( buffer );
      while ( count >= 0 )
      {
        out.write( buffer, 0, count );
        out.flush();
        count = System.in.read( buffer );
      }
    } catch( Throwable e ) {
      // the process ended
    }
    try
    {
      // Closing the child's stdin lets the child see end of input once System.in ends.
      out.close();
    } catch( Throwable e ) {
      // already closed
    }
  }

  public RedirectStdin( OutputStream out )
  {
    this.out = out;
    // A daemon thread, so a blocked read of System.in never keeps the JVM running.
    setDaemon( true );
  }
}
