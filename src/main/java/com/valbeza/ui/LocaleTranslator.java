/*
 * Loads one language's string table from a UTF-8 properties resource on the class path and looks
 * strings up in it by key.
 */
package com.valbeza.ui;

import com.valbeza.lang.LangUtilities;

import java.awt.Font;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JComponent;

/**
 * The strings of the user's language, read from the class path resource
 * language + suffix, e.g. "en.resources", falling back to English.
 */
public class LocaleTranslator
{
  static final String DefaultLanguage = "en";

  String language;
  Properties strings = new Properties();

  public String getString( String key )
  {
    // A missing key returns the key itself, so untranslated text shows its key rather than null.
    return strings.getProperty( key, key );
  }

  public String getLanguage()
  {
    return language;
  }

  public static void setFont( JComponent component, Font font )
  {
    component.setFont( font );
  }

  boolean load( String name )
  {
    boolean ok = false;
    try
    {
      InputStream stream = LangUtilities.getResourceAsStream( name );
      if ( stream != null )
      {
        strings.load( new java.io.InputStreamReader( stream, "UTF-8" ) );
        stream.close();
        ok = true;
      }
    } catch( Throwable e ) {
      ok = false;
    }
    return ok;
  }

  public LocaleTranslator( String suffix )
  {
    language = Locale.getDefault().getLanguage();
    // E.g. a French default locale with suffix ".resources" tries "fr.resources", then
    // "en.resources"; if both are absent the table stays empty and language still reads "en".
    if ( !load( language + suffix ) )
    {
      language = DefaultLanguage;
      load( language + suffix );
    }
  }
}
