package com.valbeza.util;

import java.util.prefs.Preferences;

/**
 * The evaluation clock. The first check records its time in the user's
 * preferences; it is expired once the period has passed since then.
 */
public class OtR
{
  static final String FirstCheckKey = "firstCheck";

  /**
   * With no period set, any check made a millisecond after the first is expired.
   */
  long expirationPeriod = 0;

  public void setExpirationPeriod( long milliseconds )
  {
    expirationPeriod = milliseconds;
  }

  public boolean isExpired()
  {
    Preferences node = Preferences.userNodeForPackage( OtR.class );
    long now = System.currentTimeMillis();
    long firstCheck = node.getLong( FirstCheckKey, 0L );
    // 0 means no check was recorded, so the first call stores now and is itself never expired.
    if ( firstCheck == 0L )
    {
      firstCheck = now;
      node.putLong( FirstCheckKey, firstCheck );
      try
      {
        node.flush();
      } catch( Exception e ) {
        // kept in memory for this run
      }
    }
    // Strictly greater: with a 30-day period of 2 592 000 000 ms, exactly that much elapsed is not
    // yet expired.
    return ( now - firstCheck > expirationPeriod );
  }
}
