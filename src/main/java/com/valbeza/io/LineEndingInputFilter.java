/*
 * Reads one byte at a time, turning each CR, LF or CR LF into the bytes of the platform line
 * separator.
 */
package com.valbeza.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a stream on with CR LF and lone CR turned into the platform's line end.
 */
public class LineEndingInputFilter extends InputStream
{
  static final byte[] LineEnd = System.getProperty( "line.separator", "\n" ).getBytes();

  InputStream in;
  byte[] pending = new byte[0];
  int pendingIndex = 0;
  int lookAhead = -2;

  public int read() throws IOException
  {
    if ( pendingIndex < pending.length )
    {
      return pending[ pendingIndex++ ] & 0xff;
    }
    int c;
    if ( lookAhead != -2 )
    {
      c = lookAhead;
      lookAhead = -2;
    } else {
      c = in.read();
    }
    if ( c == '\r' || c == '\n' )
    {
      if ( c == '\r' )
      {
        // Reads one byte ahead to join CR LF into one line end; a byte other than LF, or -1 at the
        // end, is returned by the next read.
        lookAhead = in.read();
        if ( lookAhead == '\n' )
        {
          lookAhead = -2;
        }
      }
      pending = LineEnd;
      // LineEnd[0] is returned now and the rest, e.g. the LF of a Windows CR LF, is served from
      // pending.
      pendingIndex = 1;
      c = LineEnd[0] & 0xff;
    }
    return c;
  }

  public void close() throws IOException
  {
    in.close();
  }

  public LineEndingInputFilter( String filename, InputStream in )
  {
    this.in = in;
  }
}
