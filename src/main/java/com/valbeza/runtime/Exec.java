package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.io.RedirectStderr;
import com.valbeza.io.RedirectStdin;
import com.valbeza.io.RedirectStdout;
import com.valbeza.io.TempFiles;
import com.valbeza.util.StringArray;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

/**
 * Executes other programs.
 * <ol>
 *   <li>Starts threads that listen to the executed program's stderr and
 *      stdout, and supply its stdin.
 *   <li>For Windows, Exec creates a temporary .bat file and executes it.
 *   <li>For Unix, Exec creates a temporary shell script.
 *   <li>Provides runCommand method to wait for the process to complete.
 *   <li>Provides launchCommand method to log process output.
 *   <li>Provides startAppWithoutWaiting method to redirect the process output and
 *      then ignore the process.
 *   <li>Creates the process with a command array, since a command string can't
 *      handle arguments with spaces in them.
 * </ol>
 */
public class Exec
{
  static final boolean debugging = false;
  static Log execLog = null;

  /**
   * Name of the temporary batch file used to run a command on Windows.
   */
  public static final String WindowsCommandFilename = "_tempcmd.bat";
  /**
   * Name of the temporary shell script used to run a command on Unix.
   */
  public static final String UnixCommandFilename = ".tmpjcmd";

  static final String EndOfStreamToken = "qzEOSqz";// marks the end of the batch output
  static final String ErrorExecutingMsg = "Error executing ";
  static final String ColonSpaceString = ": ";
  static final String QuoteString = "\"";
  static final String ChmodCommand = "chmod 0744 ";

  static boolean launchBatchCommand = false;

  /**
   * Execute a command and wait for the command to complete.
   * @param commandLine a command to execute, along with any arguments.
   * @return the exit status of the command
   */
  public static int execCommand( String commandLine ) throws Exception
  {
    log( "execCommand: "+commandLine );
    return execCommand( getCommandArray( commandLine ));
  }

  /**
   * Execute a command and wait for the command to complete.
   * @param commandArray a command array, e.g. in proper form for java.lang.Runtime.exec( String[] )
   * @return the exit status of the command
   */
  public static int execCommand( String[] commandArray ) throws Exception
  {
    int i, length;

    length = commandArray.length;
    for ( i=0; i<length; i++ )
    {
      log( "command["+i+"]: "+commandArray[i] );
    }
    // The child is started before the redirect threads; its stderr and stdout are drained
    // concurrently so a full pipe buffer cannot block the child while waitFor is pending.
    Process process = runExec( commandArray );

    // redirect stdin, stdout, and stderr
    RedirectStderr stderr = new RedirectStderr( process.getErrorStream() );
    RedirectStdout stdout = new RedirectStdout( process.getInputStream() );
    RedirectStdin stdin = new RedirectStdin( process.getOutputStream() );
    stderr.start();
    stdout.start();
    stdin.start();

    // Returns only after the child exits; the redirect threads may still be delivering the last
    // output when this returns.
    return process.waitFor();
  }

  /**
   * Execute a command. Wait for results. Ignore results.
   * The execution is run from the given directory path.
   * A temporary command file is used.
   */
  public static void runCommand( String commandLine, String workingDirectoryPath )
    throws Exception
  {
    File workingDirectory = new File( workingDirectoryPath );
    runCommand( commandLine, workingDirectory );
  }

  /**
   * Execute a command. Wait for results. Ignore results.
   * The execution is run from the given directory.
   * A temporary command file is used.
   */
  public static void runCommand( String commandLine, File workingDirectory )
    throws Exception
  {
    String runCommand = commandLine;
    log( "runCommand: "+commandLine );
    log( "      from: "+workingDirectory.getPath() );
    if ( OS.isWindows() )
    {
      runCommand = getWindowsCommand( commandLine, workingDirectory.getPath() );
    }
    else if ( OS.isUnix() )
    {
      runCommand = getUnixCommand( commandLine, workingDirectory.getPath() );
    }
    log( "batchCommand: "+runCommand );
    // The generated command line is parsed again by getCommandArray, so on Unix "sh" is resolved
    // through the /bin and /usr/bin lookup before it runs.
    runCommand( runCommand );
    // The command file has a fixed name in the default temp directory, so two overlapping calls
    // share one file and the second write replaces the first.
    removeCommandFile();  // remove *.bat or unix shell
  }

  /**
   * Execute a command. Wait for results. Ignore results.
   */
  public static void runCommand( String commandLine ) throws Exception
  {
    String commandArray[] = getCommandArray( commandLine );
    if ( commandArray != null && commandArray.length > 0 )
    {
      runCommand( commandArray );
    }
  }

  /**
   * Execute a command. Wait for results. Ignore results.
   */
  public static void runCommand( String commandArray[] ) throws Exception
  {
    Process process = runExec( commandArray );
    // drain the child's output, so that a full pipe cannot stop it; each stream closes at its end
    new RedirectStderr( process.getErrorStream() ).start();
    new RedirectStdout( process.getInputStream() ).start();
    process.getOutputStream().close();

    log( "about to waitFor process" );
    process.waitFor();
    log( "finished waiting for process" );
    log( "Custom command process result: "+process.exitValue() );
  }

  /**
   * Execute a command. 
   * @param commandLine the command to execute
   * @return output output returned to stdout
   */
  public static String getCommandOutput( String commandLine ) throws Exception
  {
    String[] commandArray;
    String output = null;

    commandArray = getCommandArray( commandLine );
    if ( commandArray != null && commandArray.length > 0 )
    {
      output = getCommandOutput( commandArray );
    }

    return output;
  }

  /**
   * Execute a command. 
   * @param commandArray the command array
   * @return output output returned to stdout
   */
  public static String getCommandOutput( String commandArray[] ) throws Exception
  {
    Process process = runExec( commandArray );
    // stderr is drained on its own thread and stdout read to its end before waiting, so a full
    // pipe cannot stop the child
    new RedirectStderr( process.getErrorStream() ).start();
    process.getOutputStream().close();

    // read output
    int bufferSize = 50000;
    char buffer[] = new char[ bufferSize ];
    StringBuffer commandOutput = new StringBuffer( bufferSize );
    InputStreamReader reader = new InputStreamReader( process.getInputStream() );
    int readLen = reader.read( buffer );
    while ( readLen >= 0 )
    {
      commandOutput.append( buffer, 0, readLen );
      readLen = reader.read( buffer );
    }
    reader.close();

    log( "about to waitFor process" );
    process.waitFor();
    log( "finished waiting for process" );
    log( "Custom command process result: "+process.exitValue() );

    return commandOutput.toString();
  }

  /**
   * Launch a command from the given directory.
   * A temporary command file is used; on Windows its output is logged
   * instead of waiting for the process.
   */
  public static void launchCommand( String commandLine, String workingDirectoryPath )
    throws Exception
  {
    String runCommand = commandLine;
    File workingDirectory = new File( workingDirectoryPath );
    log( "launchCommand: "+commandLine );
    log( "         from: "+workingDirectory.getPath() );
    // This flag makes getWindowsCommand append the end-of-stream echo and makes launchCommand log
    // output instead of waiting; it is static, so concurrent callers interfere with each other.
    launchBatchCommand = true;
    if ( OS.isWindows() )
    {
      runCommand = getWindowsCommand( commandLine, workingDirectory.getPath() );
    }
    else if ( OS.isUnix() )
    {
      runCommand = getUnixCommand( commandLine, workingDirectory.getPath() );
    }
    try
    {
      launchCommand( runCommand );
    }
    finally
    {
      launchBatchCommand = false;
    }
    removeCommandFile();
  }

  /**
   * Launch a command. For a Windows batch command, wait for output and log it
   * up to the end-of-stream token; otherwise wait for the process.
   */
  public static void launchCommand( String commandLine ) throws Exception
  {
    String commandArray[] = getCommandArray( commandLine );
    if ( commandArray != null && commandArray.length > 0 )
    {
      Process process = runExec( commandArray );

      // Only the batch path written with the end-of-stream token takes this branch; a plain launch
      // or any Unix launch waits for exit instead.
      if ( launchBatchCommand && OS.isWindows() )
      {
        log( "finished getRuntime. exec; waiting for process output" );
    	// wait until the process has produced some output
    	int sleepMilliseconds = 1000;

        // Polls once a second until either stream has bytes; if the process never writes anything
        // this loop does not end.
        while ( (process.getErrorStream().available() <= 0) &&
                (process.getInputStream().available() <= 0) )
        {
          Thread.sleep( sleepMilliseconds );
          Thread.yield();
        }
        // One extra second lets more output arrive, since logProcessOutput reads stderr only while
        // bytes are already available.
        Thread.sleep( sleepMilliseconds );
        Thread.yield();

        log( "about to get process output" );
        // Passing commandArray[0] names only the shell program, e.g. "CMD.exe", in the logged
        // messages, not the whole batch line.
        logProcessOutput( process, commandArray[0] );// use commandArray so we get just the command
      }
      else
      {
        new RedirectStderr( process.getErrorStream() ).start();
        new RedirectStdout( process.getInputStream() ).start();
        log( "about to waitFor process" );
        process.waitFor();
        log( "Custom command process result: "+process.exitValue() );
      }
    }
  }

  /**
   * Redirect input and output to avoid process deadlock
   * while still not having to wait for completion.
   */
  public static void startAppWithoutWaiting( String commandLine ) throws Exception
  {
    String commandArray[] = getCommandArray( commandLine );
    if ( commandArray != null && commandArray.length > 0 )
    {
      Process process = runExec( commandArray );

      // redirect stdin, stdout, and stderr
      RedirectStderr stderr = new RedirectStderr( process.getErrorStream() );
      RedirectStdout stdout = new RedirectStdout( process.getInputStream() );
      RedirectStdin stdin = new RedirectStdin( process.getOutputStream() );
      stderr.start();
      stdout.start();
      stdin.start();
    }
  }

  /**
   * Create a set of command and arguments array.
   */
  public static String[] getCommandArray( String commandLine ) throws Exception
  {
    List commandList;
    String[] commandArray;

    commandList = getCommandVector( commandLine );

    StringArray sa = new StringArray();
    sa.setList( commandList );
    commandArray = sa.getStrings();

    // Only the program name is resolved; an empty command line yields an empty array and is left
    // alone.
    if ( commandArray.length > 0 && OS.isUnix() )
    {
      commandArray[0] = getUnixProgramPath( commandArray[0] );
    }

    return commandArray;
  }

  /**
   * Create a vector of tokens for the command. Each token is one more more characters
   * used for a command or an argument. A token may be surrounded by single or double
   * quotes, and may contain spaces. For tokens without quotes, spaces are used to
   * separate tokens.
   */
  public static List getCommandVector( String commandLine ) throws Exception
  {
    int i;
    StringBuffer token;
    List commandVector = new Vector();

    // The outer index is shared with the inner loop, which steps past the space that ended a
    // token, so consecutive spaces give empty tokens that are skipped at the end.
    for ( i=0; i<commandLine.length(); )
    {
      token = new StringBuffer();
      char quoteChar = ' ';
      boolean inQuote = false;
      boolean markerFound = false;

      // read through each non-space token in the command line
      for ( ; i<commandLine.length() && !markerFound; i++ )
      {
        if ( inQuote )
        {
          // if there was a quote, read until the next matching quote
          if ( commandLine.charAt( i ) == quoteChar )
          {
            inQuote = false;
          }
        }
        else
        {
          // a blank space ends the token
          if ( commandLine.charAt( i ) == ' ' )
          {
            markerFound = true;
          }
          // look for quotes
          else if ( (commandLine.charAt( i ) == '\"') || 
                    (commandLine.charAt( i ) == '\'') )
          {
            inQuote = true;
            quoteChar = commandLine.charAt( i );
          }
        }

        if ( !markerFound )
        {
          // save each character we need
          token.append( commandLine.charAt( i ) );
        }
      }

      if (   token != null 
          && token.toString().length() > 0 )
      {
        commandVector.add( token.toString() );
      }
    }

    return commandVector;
  }

  /**
   * If the command doesn't contain a path, the program name is changed to
   * ./ if the program exists in the working directory, or else to the first
   * of /bin, /usr/bin, /sbin and /usr/sbin containing the executable.
   */
  private static final String getUnixProgramPath( String programName ) 
  {
    String program = programName;

    // if accessing a program in the working directory, try "." path: ./myexec
    if ( program.indexOf( File.separator ) < 0 )
    {
      File executable = new File( program );
      String filePathName;
      // exists() is checked against the JVM's current directory, not any working directory passed
      // to runCommand.
      if ( executable.exists() )
      {
        program = "."+File.separator+program;
      }
      else
      {
        filePathName = File.separator+"bin";
        executable = new File( filePathName, program );
        if ( !executable.exists() )
        {
          filePathName = File.separator+"usr"+File.separator+"bin";
          executable = new File( filePathName, program );
          if ( !executable.exists() )
          {
            filePathName = File.separator+"sbin";
            executable = new File( filePathName, program );
            if ( !executable.exists() )
            {
              filePathName = File.separator+"usr"+File.separator+"sbin";
              executable = new File( filePathName, program );
            }
          }
        }
        // If none of the four directories holds the program, the bare name is returned unchanged.
        if ( executable.exists() )
        {
          program = executable.getPath();
        }
      }
    }

    return program;
  }

  /**
   * Run exec with the given command array.
   */
  private static final Process runExec( String commandArray[] ) throws Exception
  {
    Process process;
    // The quoting below changes the caller's array itself, not a copy.

    for ( int i = 0; i < commandArray.length; i++ )
    {
      if ( OS.isUnix() )
      {
        // exec hands each argument over as it is: drop the quotes that kept a token whole
        commandArray[ i ] = stripQuotes( commandArray[ i ] );
      }
      // make sure that command args with spaces are surrounded by quotes
      else if ( commandArray[ i ].indexOf( " " ) != -1 )
      {
        // An argument with a space gets quotes only when it has a quote at neither end; "a b
        // (opening quote only) is left as is.
        if ( !commandArray[ i ].startsWith( QuoteString ) &&
             !commandArray[ i ].endsWith( QuoteString ) )
        {
          commandArray[ i ] = '"' + commandArray[ i ] + '"';
        }
      }
      log( "Command arg ["+i+"]: "+commandArray[ i ] );
    }

    log( "about to getRuntime.exec " );
    process = Runtime.getRuntime().exec( commandArray );
    log( "returned from getRuntime.exec " );

    return process;
  }

  /**
   * @return a token of getCommandVector without the matching quotes around it, if it has them
   */
  static String stripQuotes( String arg )
  {
    if ( arg.length() > 1 && ( arg.charAt( 0 ) == '"' || arg.charAt( 0 ) == '\'' )
         && arg.charAt( arg.length() - 1 ) == arg.charAt( 0 ) )
    {
      return arg.substring( 1, arg.length() - 1 );
    }
    return arg;
  }

  /**
   * Write a temporary batch file that changes to the given directory and
   * runs the command, and return the command line that runs the batch file.
   * @see com.valbeza.io.TempFiles
   */
  static String getWindowsCommand( String commandLine, String filePathName )
  {
    String newCommand = commandLine;
    String path = filePathName;
    File commandFile = new File( TempFiles.getDefaultDirectory(), getCommandFilename() );

    try
    {
      log( "begin batch file" );

      FileWriter writer = new FileWriter( commandFile.getPath() );
      PrintWriter pw = new PrintWriter( writer );

      // if there is a drive specification (drive letter and colon),
      // change the drive and remove the drive specification
      if ( path.indexOf( ":" ) == 1 )
      {
        pw.println( path.substring( 0, 2 ) );
        path = path.substring( 2 );
      }

      pw.println( "cd "+QuoteString+path+QuoteString ); // quotes for paths with spaces
      log( "cd "+QuoteString+path+QuoteString );

      pw.println( newCommand );
      log( newCommand );

      // a token allows us to know the logging process is complete
      if ( launchBatchCommand )
      {
        pw.println( "echo "+EndOfStreamToken );
        log( "echo "+EndOfStreamToken );
      }

      pw.flush();
      writer.flush();
      pw.close();
      writer.close();

      log( "end batch file" );

      TempFiles.add( commandFile.getPath() );

      String shellProgram;
      if ( OS.isWindows95() || OS.isWindows98() )
        shellProgram = "command.com";
      else
        // windows NT, XP, etc
        shellProgram = "CMD.exe";
      // Only reached when the file was written; on failure the original command line is returned
      // and run directly, without the directory change.
      newCommand = shellProgram + " /c "+QuoteString + commandFile.getPath() + QuoteString;
    }
    catch ( Throwable t )
    {
      log( t );
      // Any failure while writing falls back to the unchanged command line.
      commandFile.delete();// delete, since we're not using it
    }

    return newCommand;
  }

  /**
   * Write a temporary shell script that first sets the working directory,
   * then runs the command, and return the command line that runs the script.
   */
  static String getUnixCommand( String commandLine, String filePathName )
  {
    String newCommand = commandLine;

    // if the program is in the working directory, run it with a ./ path
    String program = getProgramName( newCommand );
    File programFile = new File( filePathName, program );
    // The program is looked for in the working directory, not the current one; the ./ prefix is
    // added to the whole line, so a quoted program becomes ./"my prog".
    if ( program.length() > 0 &&
         programFile.exists() )
    {
      newCommand = "./"+newCommand;
    }

    // now get the new command
    File commandFile = new File( TempFiles.getDefaultDirectory(), getCommandFilename() );
    try
    {
      log( "begin shell script" );

      FileOutputStream stream = new FileOutputStream( commandFile );
      PrintWriter pw = new PrintWriter( stream );

      // single quotes keep the folder one argument to cd, whatever it holds
      String cdLine = "cd '" + filePathName.replace( "'", "'\\''" ) + "'";
      pw.println( cdLine );
      log( cdLine );

      pw.println( newCommand );
      log( newCommand );

      pw.flush();
      stream.flush();
      pw.close();
      stream.close();

      log( "end shell script" );

      TempFiles.add( commandFile.getPath() );

      // change permissions, temporarily by-passing the launchBatchCommand flag
      boolean currentLaunchBatchCommand = launchBatchCommand;
      launchBatchCommand = false;
      // The script is run with sh, so its own mode does not stop it from running; the program's
      // chmod is what lets ./program start.
      runCommand( ChmodCommand + QuoteString + commandFile.getPath() + QuoteString );
      log( ChmodCommand + commandFile.getPath() );
      if ( programFile.exists() )
      {
        runCommand( ChmodCommand + QuoteString + programFile.getPath() + QuoteString );
        log( ChmodCommand + programFile.getPath() );
      }
      launchBatchCommand = currentLaunchBatchCommand;

      // give the script time to become available after chmod
      Thread.sleep( 1000 );
      Thread.yield();

      // Returned as a command line that is parsed again, so the script's path is quoted to stay
      // one argument.
      newCommand = "sh"+" "+QuoteString+commandFile.getPath()+QuoteString;
    }
    catch ( Throwable t )
    {
      log( t );
      commandFile.delete();// delete, since we're not using it
      // still make the program itself executable
      if ( program.length() > 0 &&
           programFile.exists() )
      {
        try {
          runCommand( ChmodCommand + QuoteString + programFile.getPath() + QuoteString );
          log( ChmodCommand + programFile.getPath() );
        } catch ( Throwable tt ) { log( tt ); }
      }
    }

    return newCommand;
  }

   /**
    * Get the program name from the given command line.
    * The program name is taken from the beginning of the
    * command line, perhaps enclosed in quotes if there's a
    * space in the program name.
    */
   static String getProgramName( String cmdLine )
   {
     String prog = "";
     StringBuffer token;

     int i;
     // The loop body always ends with break, so at most the first token is read; a leading space
     // gives an empty name.
     for ( i=0; i<cmdLine.length(); )
     {
       token = new StringBuffer();

       char delim = cmdLine.charAt( i );
       if ( delim == '\"' || delim == '\'' )
       {
         i++; // skip over opening quote
         for ( ; i < cmdLine.length() && cmdLine.charAt(i) != delim; i++ )
         {
           // read until the next matching quote
           token.append( cmdLine.charAt( i ) );
         }
         // Skips the closing quote; with no closing quote the whole rest of the line is the name.
         i++;
       }
       else
       {
         // strip off any arguments not contained within quotes
         for ( ; i < cmdLine.length() && cmdLine.charAt( i ) != ' ' && cmdLine.charAt( i ) != '\t'; i++ )
         {
           // save each character we need
           token.append( cmdLine.charAt( i ) );
         }
         i++;
       }

       if ( token != null && token.toString().length() > 0 )
       {
         // just grab the first program.
         prog = token.toString();
       }
       break;
     }

    return prog;
   }

  static boolean removeCommandFile()
  {
    boolean removed;
    try
    {
      // The name depends only on the OS, so this deletes whichever command file was written last;
      // true means no exception, not that a file existed.
      new File( TempFiles.getDefaultDirectory(), getCommandFilename() ).delete();
      removed = true;
    }
    catch ( Throwable t )
    {
      removed = false;
    }
    return removed;
  }

  private static final String getCommandFilename()
  {
    String filename;
    if ( OS.isWindows() )
    {
      filename = WindowsCommandFilename;
    }
    else
    {
      filename = UnixCommandFilename;
    }
    return filename;
  }

  /**
   * Log the process's stderr, then its stdout up to the end-of-stream token.
   */
  static void logProcessOutput( Process process, String programName ) throws Exception
  {
    int bufferSize = 50000;
    int streamSize;
    byte buffer[] = new byte[ bufferSize ];
    boolean outputFound = false;

    log( "entered logProcessOutput" );

    // Reads stderr only while bytes are already available; later stderr output is not logged.
    while ( process.getErrorStream().available() > 0 )
    {
      log( ErrorExecutingMsg + programName + ColonSpaceString );
      outputFound = true;

      // The read can return fewer bytes than available; a chunk boundary can split a line, which
      // is then logged as two lines.
      streamSize = process.getErrorStream().read( buffer );
      ByteArrayInputStream stream = new ByteArrayInputStream( buffer, 0, streamSize );
      logStream( stream );

      try {
        stream.close();
      } catch ( Exception f2 ) {
        // ignore
      }
    }

    // Stdout is read when bytes are waiting, or when no stderr was seen at all, so a silent
    // process still gets a blocking read for its output.
    if ( process.getInputStream().available() > 0 || outputFound == false )
    {
      log( "Output from " + programName + ColonSpaceString );
      try
      {
        boolean isDone = false;
        InputStreamReader processStream = new InputStreamReader( process.getInputStream() );
        BufferedReader br = new BufferedReader( processStream ); 
        String line;
        while ( !isDone )
        {
          line = br.readLine();

          // stop at the end of the stream or at the end-of-stream token
          if ( line == null || line.endsWith( EndOfStreamToken ) )
          {
            isDone = true;
          }
          else
          {
            log( line );
          }

          Thread.yield();
        }
        br.close();
        processStream.close();
      }
      catch ( Throwable t )
      {
        log( t );
      }
    }

    log( "exiting logProcessOutput" );
  }

  static void log( String str )
  {
    startLogging();
    // A log entry is always written; the debugging flag is not consulted.
    execLog.write( str );
  }

  static void log( Throwable t )
  {
    startLogging();
    execLog.write( t );
  }

  /**
   * Log each line of this stream.
   */
  static void logStream( InputStream stream )
  {
    try
    {
      InputStreamReader processStream = new InputStreamReader( stream );
      BufferedReader br = new BufferedReader( processStream ); 
      String line = br.readLine();
      while ( line != null )
      {
        log( line );
        Thread.yield();
        line = br.readLine();
      }

      br.close();
      processStream.close();
    }
    catch ( Throwable t )
    {
      log( t );
    }
  }

  /**
   * Create the exec log on first use.
   */
  static void startLogging()
  {
    if ( execLog == null )
    {
      execLog = new Log( "exec" );
    }
  }

  public static void main( String[] args )
  {
    try {
      runCommand( "dir >test.zos" );
    }
    catch ( Throwable e )
    {
      e.printStackTrace();
    }
  }
}
