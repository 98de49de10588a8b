package com.valbeza.lang;

/**
 * Gives other threads a turn.
 */
public class TimeSharer
{
  public static void yield()
  {
    // Only a hint to the scheduler. It may return at once.
    Thread.yield();
  }
}
