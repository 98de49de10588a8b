package com.valbeza.runtime;

/**
 * The operating system, from the os.name property.
 */
public class OS
{
  static String getName()
  {
    // Lower-cased. Empty when the property is absent, so no check matches.
    return System.getProperty( "os.name", "" ).toLowerCase();
  }

  public static boolean isWindows()
  {
    return getName().startsWith( "windows" );
  }

  public static boolean isWindows95()
  {
    return getName().equals( "windows 95" );
  }

  public static boolean isWindows98()
  {
    return getName().equals( "windows 98" );
  }

  public static boolean isMac()
  {
    return getName().startsWith( "mac" );
  }

  /**
   * @return true on every system that is not Windows
   */
  public static boolean isUnix()
  {
    // Also true for Mac and for an unknown or empty name.
    return !isWindows();
  }
}
