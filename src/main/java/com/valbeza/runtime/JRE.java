package com.valbeza.runtime;

import com.valbeza.io.RedirectStderr;
import com.valbeza.io.RedirectStdin;
import com.valbeza.io.RedirectStdout;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * Starts Java programs with this JVM's java.
 */
public class JRE
{
  /**
   * Starts java with the options, "-cp classpath" when there is one, then the
   * class and its arguments, in runFromDir, and returns without waiting.
   *
   * @param commandLine the main class and its arguments
   * @param useConsole on Windows, java rather than javaw
   * @param command the caller's flag for a command-line program; the output is always redirected
   */
  public static Process execJRE( String commandLine, String classpath, String jvmOptions,
                                 File runFromDir, boolean useConsole, boolean command )
    throws Exception
  {
    // On Windows, javaw has no console window. Other systems always use java.
    String java = ( OS.isWindows() && !useConsole ) ? "javaw" : "java";
    // The java of the JRE that is running this program.
    File javaFile = new File( new File( System.getProperty( "java.home" ), "bin" ), java );

    List commandList = new Vector();
    commandList.add( javaFile.getPath() );
    if ( jvmOptions != null )
    {
      // JVM options go before -cp and the class, because java treats everything after the class
      // name as program arguments.
      commandList.addAll( Exec.getCommandVector( jvmOptions ) );
    }
    if ( classpath != null && classpath.length() > 0 )
    {
      commandList.add( "-cp" );
      commandList.add( classpath );
    }
    commandList.addAll( Exec.getCommandVector( commandLine ) );

    String[] commandArray = (String[])commandList.toArray( new String[0] );
    for ( int i = 0; i < commandArray.length; i++ )
    {
      // a quoted token is one argument, passed without its quotes
      commandArray[i] = Exec.stripQuotes( commandArray[i] );
    }
    // A null environment means the child inherits this process's environment.
    Process process = Runtime.getRuntime().exec( commandArray, null, runFromDir );
    // Daemon threads pump the child's streams so it does not block on full pipes. This method does
    // not wait for the child.
    new RedirectStderr( process.getErrorStream() ).start();
    new RedirectStdout( process.getInputStream() ).start();
    new RedirectStdin( process.getOutputStream() ).start();
    return process;
  }
}
