package com.valbeza.io;

import java.io.InputStream;

/**
 * A daemon thread that copies a child process's stderr to System.err until it ends.
 */
public class RedirectStderr extends Thread
{
  InputStream in;

  public void run()
  {
    try
    {
      byte[] buffer = new byte[ 4096 ];
      int count = in.read( buffer );
      while ( count >= 0 )
      {
        System.err.write( buffer, 0, count );
        System.err.flush();
        count = in.read( buffer );
      }
      in.close();
    } catch( Throwable e ) {
      // the stream closed with the process
    }
  }

  public RedirectStderr( InputStream in )
  {
    this.in = in;
    setDaemon( true );
  }
}
