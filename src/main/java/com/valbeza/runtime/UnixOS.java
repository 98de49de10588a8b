package com.valbeza.runtime;

/**
 * Unix commands.
 */
public class UnixOS
{
  /**
   * Runs chmod mode path and waits for it.
   */
  public void chmod( String mode, String path ) throws Exception
  {
    // mode is passed to chmod as written, for example "755" or "u+x".
    Exec.execCommand( new String[] { "chmod", mode, path } );
  }
}
