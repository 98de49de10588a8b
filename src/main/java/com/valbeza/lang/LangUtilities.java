package com.valbeza.lang;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Class path look-ups.
 */
public class LangUtilities
{
  /**
   * Shared by all threads and not cleared on success, so it holds the most recent failure from any
   * call.
   */
  static Throwable lastException = null;

  /**
   * @return the named resource from the class path, or null when it is absent
   */
  public static InputStream getResourceAsStream( String name )
  {
    InputStream stream = null;
    try
    {
      // Uses the context loader first, and this class's own loader when none is set.
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      if ( loader == null )
      {
        loader = LangUtilities.class.getClassLoader();
      }
      stream = loader.getResourceAsStream( name );
      if ( stream == null )
      {
        lastException = new FileNotFoundException( name + " is not on the class path" );
      }
    } catch( Throwable e ) {
      lastException = e;
    }
    return stream;
  }

  /**
   * @return why the last look-up failed
   */
  public static Throwable getLastException()
  {
    return lastException;
  }
}
