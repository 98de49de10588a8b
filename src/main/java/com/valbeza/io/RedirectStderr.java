package com.valbeza.io;

import java.io.InputStream;

/**
 * A daemon thread that copies a child process's stderr to System.err until it ends.
 */
public class RedirectStderr extends RedirectStdout
{
  public RedirectStderr( InputStream in )
  {
    super( in );
    // Replaces the System.out that the superclass field set.
    out = System.err;
  }
}
