package com.valbeza.io;

import java.io.InputStream;

/**
 * A daemon thread that copies a child process's stdout to System.out until it ends.
 */
public class RedirectStdout extends Thread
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
        System.out.write( buffer, 0, count );
        System.out.flush();
        count = in.read( buffer );
      }
      in.close();
    } catch( Throwable e ) {
      // the stream closed with the process
    }
  }

  public RedirectStdout( InputStream in )
  {
    this.in = in;
    setDaemon( true );
  }
}
