/*
 * Runs an application self-update from a control-property resource and a user-property file. It
 * compares a local jar-style manifest with a remote one, fetched over HTTP or copied from a
 * filesystem path. Changed or new files are downloaded into an updates directory and checked
 * against their SHA-1 digests, then copied over the program directory. Launcher menus get their
 * classpaths patched, and the program is started as a separate process. The public steps share
 * state through fields and must run in order: getManifestFiles, compareFiles, downloadFiles,
 * copyUpdatedFilesToProgramDir, finishUpdate. Each step relies on fields such as the manifests,
 * filesToUpdate, newJarFiles, totalNewFiles and fullUpdateOk that earlier steps set.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarManifest;
import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;
import com.valbeza.lang.TimeSharer;
import com.valbeza.net.WebFile;
import com.valbeza.net.WebFileProgress;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixOS;
import com.valbeza.ui.AutoProgressBar;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UiPopups;
import com.valbeza.util.DataFinder;
import com.valbeza.util.PropertyList;
import com.l2fprod.gui.plaf.skin.SkinLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Also serves as the WebFileProgress callback for every WebFile it creates, so setUrl,
 * setTotalBytes, setBytesReceived and setDone drive the file progress bar during manifest and file
 * downloads.
 */
public class JExpressUpdater implements JExpressConstants, UpdatePropertyNames, InstallPropertyNames, WebFileProgress
{
  /**
   * Paths or arguments containing this Space are wrapped in this Quote throughout, both in
   * classpaths and in command lines.
   */
  private static final String Quote = "\"";
  private static final String Space = " ";
  
  /**
   * Static so getUpdateProperty can read it without an instance; the constructor reloads it from
   * the jex.control resource, replacing any earlier list.
   */
  private static PropertyList updateProperties;
  /**
   * Holds downloadUrl, credentials, userClasspath, jvmParameters and javaMenus; loaded from and
   * saved back to update.control in the temp directory.
   */
  private static PropertyList userProperties;
  /**
   * Set by the constructor to the instance being built, so getUpdater returns the most recently
   * constructed updater.
   */
  private static JExpressUpdater updater;
  
  private static final boolean debug = false;
  private static final int Margin = 20;
  
  /**
   * Labels are cut to this many characters plus "...", e.g. a 50-character message shows its first
   * 40 characters followed by "...", 43 in all.
   */
  private static final int MaxMessageWidth = 40;
  /**
   * Searched for both as a raw substring of menu command lines and as an exact token in their
   * parsed argument arrays.
   */
  private static final String ClasspathSwitch = "-cp";
  /**
   * copyUpdater stages a downloaded updater jar under newUpdaterJarFilename, and updateUpdater
   * later swaps it in under this name before the program is launched.
   */
  private static final String updaterJarFilename = "JExpressUpdater.jar";
  private static final String newUpdaterJarFilename = "NewJExpressUpdater.jar";
  
  /**
   * updateLog receives every message; errorLog only receives logError output and is handed to each
   * WebFile and to the wizard.
   */
  private Log updateLog;
  private Log errorLog;
  
  /**
   * Taken from user.dir, so all program-relative paths depend on the working directory the updater
   * was started in.
   */
  private String programDir;
  /**
   * programDir/JExpress/updates, set by configTempDir; its tree mirrors the program directory so
   * copyDirectory can lay it over programDir.
   */
  private String updateDir;
  private String updateUrl;
  /**
   * Set only when the m2UrlOverride system property is present; finishUpdate then persists the
   * user properties so the override is saved.
   */
  private boolean saveUpdateControl = false;

  /**
   * Derived from updateUrl by stripping path segments and shown in the "connecting to" status.
   */
  private String hostName;
  /**
   * Last path segment of the URL currently downloading, set by setUrl and prefixed to each file
   * progress message.
   */
  private String filename;

  /**
   * A non-null value marks an update that ends by launching a program; getManifestFiles and
   * m2RunProgram overwrite it with a fixed main class.
   */
  private String programClass;
  private String[] programArgs;
  
  private M2UpdateWizard updateWizard;

  /**
   * finishedUpdate is set once finishUpdate runs and is reported by updateDone.
   */
  private boolean finishedUpdate;
  /**
   * Overall success flag; getFiles sets it true before downloading, any failed download clears it,
   * and it gates copying and the reported result.
   */
  private boolean fullUpdateOk;
  /**
   * Starts true in initDefaults and is only ever cleared, so one failed or mismatched file keeps
   * every later downloadFile call returning false.
   */
  private boolean filesUpdatedOk;
  
  /**
   * The manifest of what is installed, kept under updateDir/JExpress; each verified download
   * replaces its section and downloadFiles writes it back.
   */
  private JarManifest updatedManifest;
  private File updatedManifestFile;

  /**
   * remoteManifestFile is new.mf next to the local manifest; cleanUpManifestFiles deletes it and
   * nulls the field.
   */
  private JarManifest remoteManifest;
  private File remoteManifestFile;
  
  private LocaleTranslator locale;
  
  // GUI components
  private JLabel action;
  private JLabel hostLabel;
  private JLabel fileStatus;
  private JLabel status;
  /**
   * These widgets are injected by setStatusPanel and setFilePanel; the matching CountUpdates flags
   * decide whether display calls move the bar or only change the label.
   */
  private JProgressBar summaryProgressBar;
  private boolean summaryProgressCountUpdates;
  private int summaryProgressCount;
  private JProgressBar fileProgressBar;
  private boolean fileProgressCountUpdates;
  private long fileProgressCount;
  private long totalBytes;
  
  /**
   * Number of remote items that are new or changed, computed by compareFiles and published to
   * updateProperties as totalNewFiles.
   */
  private int totalNewFiles;

  /**
   * Re-read from user properties before each manifest fetch; a pair is used only when both name
   * and password are non-empty.
   */
  private String webPageUsername;
  private String webPagePassword;

  private String proxyUsername;
  private String proxyPassword;
  
  private String updatePropertiesName;
  private String userPropertiesName;

  /**
   * programDir/JExpress; also the home of update.control, extracted theme packs and the log files.
   */
  private File tempDirFile;

  private JPanel updaterPanel;
  private JPanel logoPanel;

  /**
   * filesToUpdate holds the remote manifest sections (Properties) to fetch; newJarFiles holds only
   * names of .jar entries absent from the local manifest.
   */
  private Vector filesToUpdate;
  private Vector newJarFiles;

  private boolean webUpdate;
  /**
   * Latched by setError and by web download failures; it stops finishUpdate from showing a second
   * generic error and from saving the user properties.
   */
  private boolean errorReported = false;

  /**
   * If it implements ActionListener it receives status messages as ActionEvents;
   * displayUpgradeOption and whatsNew also cast it to JUpdate.
   */
  private Container parent;

  public void start()
  {
    // Requires createPanel to have built updateWizard during construction.
    log( "Starting wizard" );
    updateWizard.startWizard();
  }

  public void exit()
  {
    // Temp files are removed before System.exit because nothing runs after it.
    TempFiles.delete();
    System.exit( 0 );
  }

  /*
   * Get the manifest files
   */
  public boolean getManifestFiles()
  {
    // First step: loads the local manifest, forces the main class and JVM memory setting, applies
    // any URL override, then fetches the remote manifest.
    boolean ok;
    
    setStatusAndLog( getLocalizedString( "PreparingToUpdate" ) );
    
    ok = getLocalManifest();
    programClass = "com.mym2.m2crm.M2CRMMain";
    programArgs = new String[0];

    // jvmParameters is overwritten on every run from the m2Memory system property, defaulting to
    // -Xmx225m.
    userProperties.setProperty("jvmParameters", System.getProperty("m2Memory","-Xmx225m"));
    // The override is applied before getRemoteManifest so that configUpdaterProperties recomputes
    // updateUrl and hostName for this run's fetch.
    if (System.getProperty("m2UrlOverride") != null) {
      userProperties.setProperty("downloadUrl", System.getProperty("m2UrlOverride"));
      configUpdaterProperties();
      saveUpdateControl = true;
      
    }
    
    if (ok) {
      ok = getRemoteManifest();
    }
    
    // Both manifest paths are published only when the local and remote manifests were both
    // obtained.
    if (ok) {
      // Save file locations in the update control properties
      updateProperties.setProperty("oldManifestFilename", updatedManifestFile.getPath());
      updateProperties.setProperty("newManifestFilename", remoteManifestFile.getPath() );
      clearStatusBars();
    }
    
    
    return ok;
  }
  
  public boolean getLocalManifest()
  {
    // ok is never cleared here; a missing or unreadable manifest falls back to an empty
    // JarManifest, so every remote item then counts as new.
    boolean ok = true;
    
    String manifestPath = JarManifest.getManifestPathname();
    // Manifest paths use '/' and are converted to the platform separator before being joined to
    // local directories.
    String osManifestPath = manifestPath.replace( '/', File.separatorChar );
    TimeSharer.yield();
    
    // Make sure that the "old" manifest directory exists
    File updateFile = new File( updateDir, "JExpress" );
    updatedManifestFile = new File( updateFile, osManifestPath );

    // On the first run the local copy does not exist yet and is seeded from programDir/JExpress,
    // the manifest shipped with the application.
    if ( !updatedManifestFile.exists() )
    {
      File manifestDir = new File( updateFile, JarManifest.getManifestDirname() );
      manifestDir.mkdirs();

      try
      {
        // On the first run, we need to create a manifest file in the "old"
        // manifest directory; this is simply a copy of the "real"
        // manifest file that cames with the application
        File programFile = new File( programDir, "JExpress" );
        File existingManifest = new File( programFile, osManifestPath );
        // A failed copy is only logged; the load below then falls back to an empty manifest.
        FileSystem.copyFile( existingManifest, updatedManifestFile );
        
      } catch( Throwable e ) {
        log( "Unable to copy the original manifest to " + updatedManifestFile );
      }
    
    }
    else
    {
      log( "The temporary manifest file (" + updatedManifestFile + ") exists" );
    }

    // The auto bar animates the summary bar while loading, and the bar is then set to 100 to show
    // completion.
    AutoProgressBar autoBar = new AutoProgressBar( summaryProgressBar );
    autoBar.start();
    setStatusAndLog( getLocalizedString( "LookAtLocalFiles" ) );
    
    try
    {
      // Load the old manifest file
      FileInputStream stream = new FileInputStream( updatedManifestFile );
      try
      {
        updatedManifest = new JarManifest( stream );
      } finally {
        stream.close();
      }
    } catch( Throwable e ) {
      updatedManifest = new JarManifest();
      log( "The manifest file (" + updatedManifestFile + ") didn't exist." );
    }
    
    autoBar.stop();
    UiLayoutUtilities.update( summaryProgressBar, 100 );
    
    return ok;
  }

 /*
  * Fetches the new manifest
  */
  public boolean getRemoteManifest() 
  {
    boolean ok = true;
    // The summary bar animates for the whole fetch whichever source is used.
    AutoProgressBar autoBar = new AutoProgressBar( summaryProgressBar );
    
    autoBar.start();

    if ( webUpdate )
    ok = getRemoteManifestFromWeb();
    else
    {
      ok = getRemoteManifestFromNetwork();
    }

    autoBar.stop();
    return ok;
  }
  
  
 /*
  * Fetches the new manifest from a web server
  */
  public boolean getRemoteManifestFromWeb()
  {
    boolean ok = true;
    URL url;
    WebFile downloader;
    
    // configUpdaterProperties stored both values in updateProperties, so these reads normally
    // return the same values, with the fields as defaults.
    updateUrl = updateProperties.getProperty("updateUrl",updateUrl);
    hostName = updateProperties.getProperty("hostName",hostName);

    System.out.println("Update url = "+updateUrl);
    
    String manifestUrl = extendUrl( updateUrl, "JExpress" );
    manifestUrl = extendUrl( manifestUrl, "JEX-INF" );
    manifestUrl = extendUrl( manifestUrl, "JEX-MANIFEST.MF" );

    System.out.println("GetRemoteManifest: ["+manifestUrl+"]");
    
    try 
    {
      String msg = getLocalizedString( "ConnectingTo" ) + ' ' + hostName;
      setStatusAndLog( msg );
      url = new URL( manifestUrl );

      setStatusAndLog( getLocalizedString( "GettingUpdateList" ) );
      System.out.println(msg);

      // Credentials are reloaded here so that the file downloads that follow reuse the same
      // fields.
      getWebPageNameAndPassword();
      getProxyNameAndPassword();
      
      downloader = new WebFile(errorLog);
      downloader.setWebFileProgress( this );
      
      if (proxyAuthenticating()) {
        downloader.setProxyUsername(proxyUsername);
        downloader.setProxyPassword(proxyPassword);
        System.out.println("set proxy authorization with " + proxyUsername);
      }
      if (webPageAuthenticating()) {
        downloader.setUsername(webPageUsername);
        downloader.setPassword(webPagePassword);
        System.out.println("set web server authorization with " + webPageUsername);
      }

      // The remote manifest is saved as new.mf beside the local one, so compareFiles can load both
      // from the same directory.
      remoteManifestFile = new File( updatedManifestFile.getParent(), "new.mf" );
      downloader.getFile( url.toString(), remoteManifestFile );
      // A WebFile failure is turned into a localized status by setWebStatusAndLog rather than
      // setError.
      if ( !downloader.isOk() )
      {
        ok = false;
        setWebStatusAndLog( downloader.getStatus() );
      }
    } 
    catch (MalformedURLException e) {
      // A malformed URL usually means updateUrl lacked a recognizable protocol.
      setError( getLocalizedString( "NoProtocol" ) + ' ' + manifestUrl );
      ok = false;
    }
    catch( Throwable e ) {
      setError( getLocalizedString( "BadNewManifest" ) + ' ' + manifestUrl );
      log( e );
      ok = false;
    }
    return ok;
  }  

  /*
  * Fetches the new manifest from a network
  */
   public boolean getRemoteManifestFromNetwork()
   {
     boolean ok = true;

     String manifestPath = JarManifest.getManifestPathname();
     String osManifestPath = manifestPath.replace( '/', File.separatorChar );
     File remoteManifestSourceFile = new File( updateUrl, "JExpress" );
     File remoteManifestSourceDir = new File( remoteManifestSourceFile, "JEX-INF" );
     File remoteManifestSource = new File( remoteManifestSourceDir, "JEX-MANIFEST.MF" );
     remoteManifestFile = new File( updatedManifestFile.getParent(), "new.mf" );

     try
     {
       FileSystem.copyFile( remoteManifestSource, remoteManifestFile );
     } 
     catch( Throwable e ) {
       setError( getLocalizedString( "BadNewManifest" ) + ' ' + remoteManifestSource.getPath() );
       log( e );
       ok = false;
     }
     return ok;
   } 
   
  public void displayUpdateMessage( String msg ) {
    // Messages reach the parent as the ActionEvent command string, with the updater as source and
    // ID 1; callers use prefixes such as "DTL:" to tag them.
    System.out.println(msg);
    if (parent instanceof ActionListener) {
      ActionEvent event = new ActionEvent(this, 1, msg);
      ((ActionListener) parent).actionPerformed(event);
    }
  }
  
  /**
   * Guarded by this object's monitor and set once by userResponse; displayUpgradeOption waits on
   * it.
   */
  private boolean userResponded = false;
  /**
   * Wakes the thread blocked in displayUpgradeOption, and must be called after the user has made a
   * choice on the parent.
   */
  public void userResponse() {
    synchronized(this) {
      userResponded = true;
      notify();
    }
  }
  
  /**
   * Posts an "UPG:"-prefixed message to the parent on the event dispatch thread, then blocks until
   * userResponse is called. It must run off that thread, or the posted event could never be
   * delivered while this thread waits.
   */
  public boolean displayUpgradeOption( String msg ) {
    System.out.println(msg);
    if (parent instanceof ActionListener) {
      
      SwingUtilities.invokeLater(new Runnable() {
          
          public void run() {
            ActionEvent event = new ActionEvent(this, 1, "UPG:" + msg);
            ((ActionListener) parent).actionPerformed(event);
          }
          
      });
    }
    boolean upgrade = false;
    System.out.println("Waiting for user response");
    try {
      synchronized(this) {
        // The loop re-checks the flag so a spurious wakeup does not end the wait early.
        while (!userResponded) {
          wait();
        }
      }
    } catch (Exception e) {}
    
    System.out.println("Awoken!");
    // The decision is read from the parent after waking, so the parent must be a JUpdate whenever
    // this method is used.
    upgrade = ((JUpdate)parent).isUpgrade();
    System.out.println("upgrade = " + upgrade);
    return upgrade;
  }
  
 /*
  * Compares the files in old and new manifests
  */
  public boolean compareFiles()
  {
    // Second step: reloads both manifests from their files, rebuilds the download lists and counts
    // new or changed items. With none, it removes new.mf and the whole updates directory.
    boolean ok = true;
    
    displayUpdateMessage("Comparing files...");
    totalNewFiles = 0;
    
    // Collect a list of files that we need to download from the server
    filesToUpdate = new Vector();
    // Both lists are recreated here, so repeated comparisons never accumulate entries from an
    // earlier run.
    newJarFiles = new Vector();
    
    try
    {
      updatedManifest = new JarManifest( updatedManifestFile );
      remoteManifest = new JarManifest( remoteManifestFile );
        
      Vector remoteItems = remoteManifest.getItems();
      
      // An empty remote manifest leaves totalNewFiles at 0, which leads to the cleanup branch
      // below.
      if (remoteItems.elements().hasMoreElements()) {
        // Compare the manifests to determine which files need updated
        totalNewFiles = countNewFiles();
      }
      
    } catch( Throwable e ) {
      ok = false;
      setError( getLocalizedString( "UnknownError" ) );
      log( e );
    }
    
    // Published so the wizard and other readers of updateProperties can show the count.
    updateProperties.setProperty( "totalNewFiles", totalNewFiles );
    
    if ( ok )
    {
      if (totalNewFiles > 0)
      {
        clearStatusBars();
      } else {
        // no new files, so we can remove the manifest and update directory
        cleanUpManifestFiles();
        // With nothing to download, the staging directory is no longer needed.
        removeUpdateDir();
      }
    }
    
    return ok;
  }
  
  private void whatsNew() {
    
      // Downloads updateUrl/bin/whatsnew.txt into whatsnew.txt in the working directory and sends
      // its non-blank lines, joined by "|" after a "NEW" prefix, to the parent.
      System.out.println(" Downloading whatsnew meta data...");
        try
        {
        
          WebFile downloader = new WebFile(errorLog);
          downloader.setWebFileProgress( this );
          
          if (proxyAuthenticating()) {
            downloader.setProxyUsername(proxyUsername);
            downloader.setProxyPassword(proxyPassword);
          }
          if (webPageAuthenticating()) {
            downloader.setUsername(webPageUsername);
            downloader.setPassword(webPagePassword);
          }
       
          String url = updateUrl;
          // The path is appended directly, not via extendUrl, so no scheme is added and spaces are
          // not encoded.
          url = url+"/bin/whatsnew.txt";
          
          System.out.println(url);
          downloader.getFile(url,"whatsnew.txt");
          
          FileInputStream inStream = new FileInputStream("whatsnew.txt");

          BufferedReader bf = new BufferedReader(new InputStreamReader(inStream));
          try {
            StringBuilder sb = new StringBuilder();
            sb.append("NEW");
            String delim = "";
            String line;
            while((line = bf.readLine()) != null) {
              // Blank lines are skipped, and the delimiter goes before every line but the first;
              // e.g. "Fix A", "", "Fix B" becomes "NEWFix A|Fix B".
              if (line.trim().length() > 0) {
                sb.append(delim).append(line);
                delim = "|";
              }
            }
            System.out.println(sb);
            
            ((JUpdate)parent).displayUpdateMessage(sb.toString());
            
          } finally {
            bf.close();
            inStream.close();
          }
 
        } catch (Exception e) {
          // Any failure here is only printed and does not affect the update result.
          e.printStackTrace();
        }
    

  }
 /*
  * Download updated files
  */
  public boolean downloadFiles()
  {
  
    // Third step: shows the release notes, downloads each item in filesToUpdate, then writes the
    // local manifest that now lists every verified download.
    whatsNew();
    displayUpdateMessage("Downloading updates...");
    
    boolean ok;
    
    ok = true;
    if (totalNewFiles > 0)
    {
      try
      {
        log( "downloading "+totalNewFiles+" files" );
        // getFiles stops at the first failure, but the manifest below is written either way and
        // contains sections only for files whose digest matched.
        ok = getFiles();
        
        try
        {
          // Write the new manifest file
          FileOutputStream stream = new FileOutputStream( updatedManifestFile );
          updatedManifest.write( stream );
          stream.close();
        } catch( Throwable e ) {
          ok = false;
          setError( getLocalizedString( "BadLocalManifest" ) + ' ' + updatedManifestFile.getPath() );
        }
        
      } catch( Throwable e ) {
        ok = false;
        setError( getLocalizedString( "UnknownError" ) );
        log( e );
      }
      
      // new.mf is deleted whether or not the downloads succeeded.
      cleanUpManifestFiles();
      if (ok)
        clearStatusBars();
    }
    
    return ok;
  }
 
 /*
  * Remove the temporary manifest file
  */
  public void cleanUpManifestFiles()
  {
    // The null check makes repeated calls do nothing after the first.
    if ( remoteManifestFile != null ) 
    {
      remoteManifestFile.delete();
      remoteManifestFile = null;
      log( "cleaned up manifests" );
    }
  }

  public boolean copyUpdatedFilesToProgramDir()
  {
    // Runs only after a fully successful download pass with at least one new file; otherwise only
    // the current fullUpdateOk is recorded.
    if ( fullUpdateOk )
    {
      if ( totalNewFiles > 0 )
      {
        setStatusAndLog( getLocalizedString( "CopyingFiles" ) );
        AutoProgressBar autoBar = new AutoProgressBar( summaryProgressBar );
        autoBar.start();
        
        // copyUpdater moves a downloaded updater jar out of the updates tree first, so
        // copyDirectory below does not write it over programDir/JExpress/JExpressUpdater.jar.
        copyUpdater();

        try
        {
          log( "copying files to " + programDir );
          // The whole updates tree is laid over programDir, so the relative paths from the
          // manifest land in the matching program locations.
          FileSystem.copyDirectory( updateDir, programDir );
          log( "files copied" );
        } catch( Throwable th ) {
          fullUpdateOk = false;
          setError( "DiskFull" );
          log( th );
        }

        if ( fullUpdateOk ) 
        {
          // The staging directory is removed, and menus patched, only when the copy succeeded;
          // after a failure the downloaded files stay in place.
          removeUpdateDir();
          updateMenus();
        }

        log( "fullUpdateOk: " + fullUpdateOk );
        autoBar.stop();
      }
    }
    // Recorded so other readers of the update properties can see the outcome.
    updateProperties.setBooleanProperty( "fullUpdateOk", fullUpdateOk );

    if ( fullUpdateOk && ( totalNewFiles > 0 ) )
    {
      clearStatusBars();
    }
    return fullUpdateOk;
  }

  // Display the results of the update process
  public void finishUpdate()
  {
    // Last step: persists an overridden URL when no error was reported, exits at once in headless
    // mode, then either launches the program or shows the on-demand result.
    boolean okToStartApp;
    String errorMessage;
    boolean newUpdater;

    if (System.getProperty("m2UrlOverride") != null) {
      userProperties.setProperty("downloadUrl", System.getProperty("m2UrlOverride"));
    }
    // Saving is skipped after any reported error, so a failed run does not persist its settings.
    if (!errorReported && saveUpdateControl) {
      System.out.println("Saving user properties from finishUpdate...");
      saveUserPropertyList();
    }
    finishedUpdate = true;

    // With m2Headless=true the process ends here, and nothing is launched or displayed.
    if (System.getProperty("m2Headless")!=null && System.getProperty("m2Headless").equals("true"))
    {
      System.exit(0);
    }
    
    // copyUpdater sets newUpdater when an updater jar was staged in this run.
    newUpdater = updateProperties.getBooleanProperty( "newUpdater", false );
    
    log("programClass = "+programClass);
    
    if ( programClass != null )
    {
      // okToStartApp starts true and no branch clears it, so the program is launched after both
      // successful and failed updates.
      okToStartApp = true;
      
      log("fullUpdateOk = "+fullUpdateOk);
      if ( fullUpdateOk )
      {
        log("Program updated");
        log("newUpdate = "+newUpdater);
        if ( newUpdater )
        {
          // When a new updater was staged, labels are switched to completion and restart messages
          // before the launch.
          setAction( getLocalizedString( "ClickFinished" ) );
          setHostLabel( getLocalizedString( "Restart" ) );
          log( getLocalizedString( "UpdateComplete" ) );
          setSummaryStatus( " " );
          setFileStatus( getLocalizedString( "UpdateComplete" ) );
          
          okToStartApp = true;
        }
      } else {
        
        log("unableToUpdate = true");
        
        errorMessage = getLocalizedString( "UnableToUpdate" );
        
        setAction( errorMessage );
        
        // A specific error already shown by setError is left on screen instead of this generic
        // one.
        if ( !errorReported )
        {
          setError( errorMessage );
        }
      }

      log("okToStartApp = "+okToStartApp);
      
      if ( okToStartApp )
      {
        m2RunProgram();
      }
    } else {
      
      // This branch handles on-demand updates with no program to start, so the outcome is only
      // shown on the labels.
      if ( fullUpdateOk )
      {
      

      setAction( getLocalizedString( "Done" ) );

      if ( totalNewFiles > 0 )
      {
        log( getLocalizedString( "UpdateComplete" ) );
        setSummaryStatus( " " );
        setFileStatus( getLocalizedString( "UpdateComplete" ) );
      } else {
        setStatusAndLog( getLocalizedString( "NoNewFiles" ) );
      }



      } else {
        log("Unable to update");
        errorMessage = getLocalizedString( "UnableToUpdate" );
        
        setAction( errorMessage );
        if ( !errorReported )
        {
          setError( errorMessage );
        }
      }
      
    }
  }
  
  // Swap in a newly downloaded updater jar
  public void updateUpdater() 
  {
    // If a staged NewJExpressUpdater.jar exists, the current updater jar is backed up as
    // OldJExpressUpdater.jar, replaced by the staged jar, and the staged copy is deleted.
    File updaterFile  = new File( programDir, "JExpress" );
    File newUpdaterFile = new File( updaterFile, newUpdaterJarFilename );

    if ( newUpdaterFile.exists() )
    {
      // Updater was just downloaded; back up the old updater and install
      // NewJExpressUpdater.jar as JExpressUpdater.jar.
      
      String filepath = newUpdaterFile.getParent();
      File oldUpdaterJarFile = new File( filepath, "OldJExpressUpdater.jar" );
      File updaterJarFile = new File( filepath, updaterJarFilename );
      // Temp files are cleared before the jar files are touched.
      TempFiles.delete();
      try
      {
        // Remove the old backup jar file, if there is one
        oldUpdaterJarFile.delete();
        // Back up the current jar
        FileSystem.copyFile( updaterJarFile, oldUpdaterJarFile );
        // Copy on the new jar in place of the old one
        FileSystem.copyFile( newUpdaterFile, updaterJarFile );
        // Remove the downloaded copy
        newUpdaterFile.delete();
      } catch (Throwable th) {
        // Because the staged file is deleted last, a failure part way through leaves it in place
        // for a later attempt.
        log(th);
      }
    }
  }
  
  public Vector getFilesToUpdateList()
  {
    // Null until compareFiles has run; afterwards it holds the remote manifest sections selected
    // for download.
    return filesToUpdate;
  }

  public static String getUpdateProperty( String name )
  {
    // Returns an empty string for a missing property.
    return getUpdateProperty( name, "" );
  }

  public static String getUpdateProperty( String name, String defaultValue )
  {
    // Reads the static list, so it needs a constructed updater to have loaded jex.control first.
    return updateProperties.getProperty( name, defaultValue );
  }

  public static JExpressUpdater getUpdater()
  {
    return updater;
  }
  
  /**
   * Gets the name of the temp directory.
   * @return The full path of the temp directory.
   */
  public String getTempDirectory()
  {
    File dir;
    String directory = "";
    
    dir = TempFiles.getDefaultDirectory();
    if (dir != null)
      directory = dir.getParent();
      
    return directory;
  }

  /**
   * Recreates the file as a temporary file if it is retrievable.
   *
   * @param filename The file to be retrieved.
   * @return A boolean value indicating if the retrieval succeeded.
   * @see #getResourceAsFile( String, String )
   */
  public boolean extractFile( String filename )
  {
    File file;
    boolean ok;

    // An existing temp file is reused as is; the resource is copied only when the file is missing.
    file = TempFiles.getFile(filename);

    ok = file.exists();

    if ( !ok )
    {
      ok = getResourceAsFile( filename, file.getPath() );
    }

    return ok;
  }
  
  /**
   * Saves the resource as a file of the same name.
   *
   * @param resourcename The resource to be retrieved.
   * @return A boolean value indicating if the retrieval succeeded.
   * @see #getResourceAsFile( String, String )
   */
  public boolean getResourceAsFile( String resourcename )
  {
    // A null target makes the overload below save the resource under its own name.
    return getResourceAsFile(resourcename, null);
  }

  /**
   * Saves the resource as a file.
   *
   * @param resourcename The resource to be retrieved.
   * @param filename The save as filename/path if you need the file saved 
   * under a different name than the resource name; null uses the resource name. 
   * @return A boolean indicating if the retrieval succeeded.
   *
   * @see #getFile( String, InputStream )
   */
  public boolean getResourceAsFile(String resourcename, String filename)
  {
    if (filename == null)
      filename = resourcename;

    // The stream is found by getResourceAsStream and closed here even after a failed copy; a
    // missing resource returns false.
    InputStream stream = getResourceAsStream(resourcename);
    boolean ok  = (stream != null) && getFile(filename, stream);
    if (stream != null)
    {
      try
      {
        stream.close();
      } catch (IOException e) {
        log(e);
      }
    }

    return ok;
  }
  
  public InputStream getResourceAsStream(String resourcename)
  {
    // DataFinder is tried first and the class-loader lookup second; when both fail, the last
    // exception from LangUtilities is logged.
    InputStream stream = DataFinder.getStream( resourcename );
    if (stream == null)
      stream = LangUtilities.getResourceAsStream(resourcename);
      
    if (stream == null)
      log( LangUtilities.getLastException() );
    
    return stream;
  }
  
  /**
   * Saves the resource, read through a line ending filter, as a file of the same name.
   *
   * @param filename The file to be retrieved.
   * @return True if the retrieval succeeded. False if an error occurs.
   */
  public boolean getFile(String filename)
  {
    // The resource is read through a LineEndingInputFilter and written to a file with the same
    // relative name in the working directory.
    boolean ok = false;
    // Get the stream and pass it to the un-specialized getFile
    try
    {
      InputStream stream = getFileStream( filename );
      if ( stream != null ) 
      {
        ok = getFile( filename, stream );
        stream.close();
      }
    } catch ( Throwable e ) {
      log( e );
    }      
    return ok;
  }
  
  /**
   * Retrieves the stream as a temporary file.
   *
   * @param tempfile The name of the temporary file.
   * @param stream The input stream with the data.
   * @return True if the retrieval succeeded. False if an error occurs.
   *
   * @see #getFile( String )
   * @see #getResourceAsFile( String, String )
   */
  public boolean getFile( String tempfile, InputStream stream )
  {
    // Copies the stream to the named file in 50000-byte chunks, yielding the thread every tenth
    // chunk. A null stream throws NullPointerException to the caller instead of returning false.
    int bufferSize, bytesRead;
    boolean ok;

    ok = false;
    if ( stream != null )
      try
      {
        bufferSize = 50000;
        byte data[] = new byte[ bufferSize ];
        
        FileOutputStream tmpStream = new FileOutputStream(tempfile);
        try
        {
          int count = 0;
          bytesRead = stream.read(data);
          while ( bytesRead > 0 )
          {
            tmpStream.write( data, 0, bytesRead );
            bytesRead = stream.read(data);
            count++;
          
            // With 50000-byte chunks, the thread yields roughly once per 500000 bytes copied.
            if (count % 10 == 0)
              Thread.yield();
          }
        } finally {
          tmpStream.close();
        }
        // The input stream is closed here as well as by callers.
        stream.close();
        ok = true;
      } catch ( Throwable e ) {
        log( e );
      }
    else
      throw new NullPointerException();
    
    if ( !ok )
      log("Unable to load " + tempfile);
    
    return ok;
  }
  
  /**
   * Retrieves the resource as a stream wrapped in a line ending filter.
   *
   * @param filename The file to be retrieved.
   * @return The stream, or null if the resource was not found.
   */
  public InputStream getFileStream( String filename )
    throws Exception
  {
   
    // Returns null when the resource is missing or wrapping fails, and logs the failure rather
    // than throwing it.
    InputStream stream = null;
    try
    {
      InputStream tmpStream = getResourceAsStream(filename);
      if (tmpStream != null)
        stream = new LineEndingInputFilter( filename, tmpStream );
    } catch (Throwable e) {
      log(e);
    }

    return stream;
  }
  
  public void setUpdaterStatus( boolean statusOk )
  {
    // Lets the caller force the overall result, which copyUpdatedFilesToProgramDir and
    // finishUpdate then act on.
    fullUpdateOk = statusOk;
    log( "fullUpdateOk " + fullUpdateOk );
  }

  public boolean autoUpdater()
  {
    // True whenever a main class is known, which after getManifestFiles is every run.
    return ( programClass != null );
  }

  public void startProgram()
  {
    // Hides the parent, launches the main class through runProgram and then always exits the
    // process, whether or not the launch worked.
    String errorMessage;
    
    log( "startProgram....." );
    try
    {
      parent.setVisible( false );
      fullUpdateOk = true;

      setAction( getLocalizedString( "StartingProgram" ) );
      
      String mainClassName = getMainClassName();

      if ( mainClassName != null )
      {
        runProgram( mainClassName );
        log( "Program launched" );
      } else {
        // Reached only when getMainClassName returns null.
        errorMessage = "Main Class "+" null";
        setError( errorMessage );
        fullUpdateOk = false;
      }
    } catch( Throwable th ) {
      log( th );
      fullUpdateOk = false;
      errorMessage = getLocalizedString( "UnableToStartProgram" );
      setError( errorMessage );
      setStatusAndLog( errorMessage );
    }
    exit();
  }

  public void setSummaryStatus( String message )
  {
    // A null label makes this a no-op, so status calls made before setStatusPanel are ignored.
    if ( status != null )
    {
      if ( message.length() > MaxMessageWidth )
      {
        message = message.substring( 0, MaxMessageWidth ) + "...";
      }
      UiLayoutUtilities.update( status, message );
    }
  }
  
  public void setFileStatus( String message )
  {
    // Same truncation rule as setSummaryStatus, applied to the file label.
    if ( fileStatus != null )
    {
      if ( message.length() > MaxMessageWidth )
      {
        message = message.substring( 0, MaxMessageWidth ) + "...";
      }
      UiLayoutUtilities.update( fileStatus, message );
    }
  }

  public LocaleTranslator getCurrentLocale()
  {
    return locale;
  }
  
  public String getLanguage()
  {
    // Requires the LocaleTranslator built in the constructor.
    return locale.getLanguage();
  }

  public PropertyList getUpdatePropertyList()
  {
    return updateProperties;
  }
  
  public PropertyList getUserPropertyList()
  {
    return userProperties;
  }

  public boolean saveUserPropertyList()
  {
    // Writes userProperties to update.control in the temp directory; an active m2UrlOverride is
    // applied first so the saved downloadUrl is the override.
    boolean ok;

    FileOutputStream stream;
    
    try
    {
      System.out.println("saving user properties....."+userProperties.get("downloadUrl"));

      // Opening the output stream truncates the file before the properties are written.
      stream = new FileOutputStream( userPropertiesFilename() );
    
      if (System.getProperty("m2UrlOverride") != null) {
        userProperties.setProperty("downloadUrl", System.getProperty("m2UrlOverride"));
      }
      
      System.out.println("saving user properties override....."+userProperties.get("downloadUrl"));
      
      userProperties.save(stream, "Acme auto Update Properties");
      stream.close();
      ok = true;
    } catch( Throwable e ) {
      log( "Unable to save options to " + userPropertiesFilename() );
      log(e);
      ok = false;
    }
    return ok;
  }

  public boolean cancelUpdate()
  {
    // Shows a yes/no popup and returns true when the user chooses to stop the update.
    String[] warning = new String[] {
          getLocalizedString( "IncompleteUpdate" ),
          getLocalizedString( "WantToStopUpdate" ) };
    
    return UiPopups.ask( warning,
                             getLocalizedString("Warning"),
                             getLocalizedString("Yes"),
                             getLocalizedString("No"));
  }

  /**
   * Removes one outer pair of double quotes, e.g. "\"a b\"" becomes "a b"; a value without both
   * quotes is returned unchanged.
   */
  private final String stripDoubleQuotes(String arg)
  {
    if ( arg.startsWith( Quote ) && arg.endsWith( Quote ) )
    {
      arg = arg.substring(1, arg.lastIndexOf(Quote));
    }
    return arg;
  }

  private final boolean configTempDir()
  {
    
    // Sets the temp directory to programDir/JExpress and derives updateDir from it; a bad
    // directory shows an AWT error and returns false, which skips all further setup.
    boolean ok;
    
    ok = true;
    tempDirFile = new File( programDir , "JExpress");
    
    try 
    {
      TempFiles.setDefaultDirectory( tempDirFile );
      updateDir = (new File( tempDirFile, "updates" )).getPath();
    } catch(Exception e) {
      ok = false;
      UiPopups.awtNoteError( "Bad program directory name: " + programDir );
    }
    
    return ok;
  }
  
  private final void configUpdaterProperties()
  {
    // Set the Download URL
    updateUrl = userProperties.getProperty("downloadUrl");
    if (!updateUrl.endsWith("/"))
      updateUrl = updateUrl + '/';
      
    updateUrl = updateUrl +"updates";
      
    // A URL containing a space is wrapped in quotes.
    if (updateUrl.indexOf(Space) != -1)
      updateUrl = Quote + updateUrl + Quote;
    
    // Set the host name
    hostName = updateUrl;
    if (hostName.lastIndexOf("/") != -1) {
      int start = hostName.indexOf("//");
      int end = hostName.lastIndexOf("/");
      while ((start+1 < end) && (start != -1) && (end > 0))
      {
        hostName = hostName.substring(0,end);
        start = hostName.indexOf("//");
        end = hostName.lastIndexOf("/");
      }
    }
    
    final String localPrefix = "local://";
    
    int i = updateUrl.indexOf( localPrefix );
    if (i != -1)
    {
      webUpdate = false;
      
      updateUrl = updateUrl.substring( i+localPrefix.length() ).replace('/',File.separatorChar).replace('|', ':');

      i = hostName.indexOf("://");
      if (i != -1)
        hostName = hostName.substring(0,i);
    }

    // Published so getRemoteManifestFromWeb and other readers of updateProperties can read these
    // values back.
    updateProperties.setProperty( "hostName", hostName );
    updateProperties.setProperty( "updateUrl", updateUrl);
    updateProperties.setProperty( "updateDir", updateDir );
    updateProperties.setProperty( "programDir", programDir );
    
    if ( programClass != null )
      updateProperties.setProperty( "programClass", programClass );
  }
  
  private final void loadUpdaterProperties()
  {
    loadUpdatePropertyList();
    loadUserPropertyList();
  }

  private final void setLookAndFeel()
  {
    // Tries a skin theme pack first, then the cross-platform look and feel, then the default from
    // UiLayoutUtilities; both custom flags default to false.
    boolean custom;

    custom = false;
    
    if ( updateProperties.getBooleanProperty( "customLookAndFeel", false ) )
      custom = setCustomLookAndFeel();
      
    if ( !custom )
    {
      if ( updateProperties.getBooleanProperty( "metalLookAndFeel", false ) )
      {
        try
        {
          UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
          custom = true;
        } catch( Throwable e ) {
          if ( updateProperties.getBooleanProperty( "metalLookAndFeel", false ) )
          {
            log( "Unable to set metal UI" );
          }
        }
      }
    }

    if ( !custom )
    {
        UiLayoutUtilities.setLookAndFeel();
        if ( updateProperties.getBooleanProperty( "nativeLookAndFeel", true ) )
        {
        }
    }
  }

  private final boolean setCustomLookAndFeel()
  {
    // Succeeds only when the theme pack was extracted to a file that exists and the skin look and
    // feel could be installed.
    boolean ok = false;
    String filename;
    File file;
    
    filename = getThemePack();
    if ( ( filename != null ) && ( filename.length() > 0 ) )
    {
      file = new File( filename );
    
      if ( file.exists() )
      {
        try
        {
          SkinLookAndFeel.setSkin( SkinLookAndFeel.loadThemePack( file.getPath() ) );
          UIManager.setLookAndFeel("com.l2fprod.gui.plaf.skin.SkinLookAndFeel");
          ok = true;
        } catch( Throwable e ) {
          log( "Unable to use custom UI"  );
          log( "Error: " + e );
        }
      } else {
        log( "Unable to extract themePackFile" );
      }
    }
    return ok;
  }
  
  private final String getThemePack()
  {
    // Extracts the resource named by themePackFilename into the temp directory and registers it
    // with TempFiles so exit deletes it; returns null on any failure.
    String pathname = null;
    String filename;
    File file;
    
    try
    {
      filename = updateProperties.getProperty( "themePackFilename", "" );
      log( "about to extract themePack: " + filename );
      file = new File( tempDirFile, filename );
      
      if ( getResourceAsFile( filename, file.getPath() ) && file.exists() )
      {
        pathname = file.getPath();
        TempFiles.add(pathname);
        log ("successfully extracted themePack: " + pathname);
      } else {
        log( "unable to extract themePack: " + filename );
      }
    } catch ( Throwable e ) {
      log( "exception while trying to get themePackFile" );
    }

    return pathname;
  }

  private final void createPanel()
  {
    // Builds the window content: a grid holding the logo panel and the wizard box, wrapped in a
    // bordered container added to updaterPanel.
    int margin = UiLayoutUtilities.getDefaultMargin();
    EmptyBorder b = new EmptyBorder( margin, margin, margin, margin );
    log( "Creating panels" );
    
    updaterPanel.setLayout( new BorderLayout() );
    JPanel panel = new JPanel();
    
    GridBagControl control;
    control = new GridBagControl( panel );
    // Only the wizard box gets these fill-both, full-weight constraints, so it takes all extra
    // space and the logo keeps its preferred size.
    GridBagConstraints c = control.getConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.weighty = 1.0;
    
    String imagePosition = updateProperties.getProperty( "installImagePosition", "West" );
    // installImagePosition places the logo before or after the wizard, beside it or above or below
    // it; any other value adds neither component, so updateWizard stays unset.
    if (imagePosition.equals( "West" ) ) {
      control.add( createLogoPanel() );
      control.addBlankCell();
      control.add( c, createWizardBox() );
    } else if (imagePosition.equals( "North" ) ) {
      control.add( createLogoPanel() );
      control.addBlankRow();
      control.add( c, createWizardBox() );
    } else if (imagePosition.equals( "East" ) ) {
      control.add( c, createWizardBox() );
      control.addBlankCell();
      control.add( createLogoPanel() );
    } else if (imagePosition.equals( "South" ) ) {
      control.add( c, createWizardBox() );
      control.addBlankRow();
      control.add( createLogoPanel() );
    }
    
    JPanel containerPanel = new JPanel();
    containerPanel.setLayout( new BorderLayout() );
    containerPanel.setBorder( b );
    containerPanel.add( panel );
    
    updaterPanel.add( containerPanel );

  }

  public void cancelM2() {
    System.out.println("Cancelling Acme update.");
    // Cancelling skips the remaining steps and goes straight to launching the program.
    m2RunProgram();
    
  }
  
  private void m2RunProgram() {
    // Exits in headless mode; otherwise swaps in any staged updater, then launches a Java process
    // with a fixed -Xmx250m and the saved userClasspath, and exits this process.
    if (System.getProperty("m2Headless")!=null && System.getProperty("m2Headless").equals("true"))
    {
      System.exit(0);
    } else {
      System.out.println("m2Headless="+System.getProperty("m2Headless")+","+System.getProperty("proxySet"));
    }
    
    log("updating jexpress-updater....");
    updateUpdater();

    programClass = "com.mym2.m2crm.M2CRMMain";
    programArgs = new String[0];

    userProperties.setProperty("jvmParameters", System.getProperty("m2Memory","-Xmx225m"));
    
    String classpath = userProperties.getProperty("userClasspath");

    // Without m2JavaPath, or when it is the text "null", the executable and a different main class
    // come from ./JExpress/m2Operator.properties.
    String javaPath = System.getProperty("m2JavaPath");

    String classname = "com.mym2.m2crm.M2CRMMain";
    String arg = "";
    
    if (javaPath == null || javaPath.equals("null")) {
      // No java path given; read it from the operator configuration
      Properties props = new Properties();

      // The path is relative to the working directory, not programDir.
      File file = new File("./JExpress","m2Operator.properties");

      try {
        InputStream in = new FileInputStream(file);

        try {
              props.load(in);
        } finally {
              in.close();
        }
      } catch (Exception e) {
        JOptionPane.showMessageDialog(null,"Error - could not load AcmeOperator configuration file.  Please contact Acme for support.");
        // A missing configuration file ends the process with status 1 after a dialog.
        System.exit(1);
      }

      javaPath = props.getProperty("execFilename");
      classname = "com.mym2.m2operator.M2Operator";
      System.out.println("exec prop "+javaPath);
      arg = "m2operator.ini";
    }

    // Runtime.exec passes each element as a separate argument with no shell parsing; in the
    // m2JavaPath case the last argument is an empty string.
    String[] cmd = {javaPath,"-Xmx250m","-cp",classpath,classname,arg};

    for(int i =0; i<cmd.length;i++) {
      System.out.println("cmd["+i+"] = "+cmd[i]);
    }
    
    Runtime rt = null;
    Process proc = null;

    try {
    // Get the Run time object
    rt = Runtime.getRuntime();
    // The child process is not waited on; this process exits right after a successful start.
    proc = rt.exec(cmd);
    } catch (IOException e) {
     System.err.println("Error on exec() method");
     e.printStackTrace();
     // A failed launch is written to both logs, shown in a dialog, and ends the process with
     // status 1.
     logError( getLocalizedString( "UnableToStartProgram" ) + ": " + javaPath, e );
     JOptionPane.showMessageDialog(null, getLocalizedString( "UnableToStartProgram" ));
     System.exit(1);
    }

    updaterPanel.setVisible(false);
    TempFiles.delete();
    exit();
  }
  
  private final Box createWizardBox()
  {
    // The wizard sits inside a lowered-bevel inset panel in a vertical box, and the wizard
    // receives this updater and the error log.
    Box wizardBox = Box.createVerticalBox();

    //
    // Create an inset border for the page area
    //
    JPanel wizInsetPanel = new JPanel();
    wizInsetPanel.setLayout( new BorderLayout() );
    wizInsetPanel.setBorder( BorderFactory.createLoweredBevelBorder() );

    //
    // Add the inset panel to the box
    //
    wizardBox.add( wizInsetPanel );

    //
    // create the wizard GUI panel and set up the wizard pages
    //
    log( "Instantiating wizard panel" );
    updateWizard = new M2UpdateWizard( this, errorLog );
    log( "Done instantiating wizard panel" );

    wizInsetPanel.add( updateWizard, BorderLayout.CENTER );
    
    return wizardBox;
  }
  
  private final JPanel createLogoPanel()
  {
    // An empty BorderLayout panel, exposed through getLogoPanel.
    logoPanel = new JPanel();
    logoPanel.setLayout( new BorderLayout() );
    return logoPanel;
  }

  private final void getWebPageNameAndPassword()
  {
    // Property names userName and password; proxy credentials use proxyUserName and proxyPassword.
    webPageUsername = userProperties.getProperty("userName");
    webPagePassword = userProperties.getProperty("password");
  }

  private final void getProxyNameAndPassword()
  {
    proxyUsername = userProperties.getProperty("proxyUserName");
    proxyPassword = userProperties.getProperty("proxyPassword");
  }

  /**
   * Stages a downloaded JExpressUpdater.jar as NewJExpressUpdater.jar in the program directory.
   *
   */
  private final void copyUpdater()
  {
    // Copies updateDir/JExpress/JExpressUpdater.jar to programDir/JExpress/NewJExpressUpdater.jar,
    // flags newUpdater and deletes the download. Without a download, any stale staged jar is
    // removed so updateUpdater does nothing.
    File programFile  = new File( programDir, "JExpress" );
    File newUpdaterFile = new File( programFile, newUpdaterJarFilename );
    File updaterFile = new File( updateDir, "JExpress" );
    File downloadedUpdaterFile = new File( updaterFile, updaterJarFilename );
    
    if ( downloadedUpdaterFile.exists() )
    {
      log( "copying " + updaterJarFilename );
      try
      {
        // Copy the new one into the program folder with a new name, to be swapped in later
        FileSystem.copyFile( downloadedUpdaterFile, newUpdaterFile );
        updateProperties.setBooleanProperty( "newUpdater", true );
        downloadedUpdaterFile.delete();
      } catch ( Throwable th ) {
        // A failed copy clears fullUpdateOk, but copyUpdatedFilesToProgramDir still goes on to
        // copy the updates tree.
        fullUpdateOk = false;
        setError( "DiskFull" );
        log( th );
      }
    } else {
      newUpdaterFile.delete();
      updateProperties.setBooleanProperty( "newUpdater", false );
    }
  }
  
  private final void removeUpdateDir()
  {
    // Remove the updates subdirectory
    log( "deleting temporary directory " + updateDir );
    // The whole staging tree is removed, including any files that failed verification or copying.
    FileSystem.removeDirectory( new File( updateDir ) );
    log( "temporary directory deleted" );
  }
  
  private final int countNewFiles()
  {
    // This local count shadows the field; compareFiles stores the returned value.
    int totalNewFiles = 0;
    
    Enumeration elements;
    Vector remoteItems;
    String comparing;
    String of;
    int count;
    int totalItems;
    
    remoteItems = remoteManifest.getItems();
    elements = remoteItems.elements();
    if ( elements.hasMoreElements() )
    {
      // Compute the number of new items in the remote manifest
      setStatusAndLog( getLocalizedString( "ComparingFiles" ) );
      
      comparing = getLocalizedString("Comparing");
      of = getLocalizedString("Of");
      totalItems = remoteManifest.getItems().size();
      count = 0;
      
      // The summary bar counts remote items one by one; e.g. 120 items give a maximum of 120,
      // advancing by one per comparison.
      summaryProgressBar.setMaximum( totalItems );
      summaryProgressCount = 0;
      summaryProgressCountUpdates = true;
    
      while( elements.hasMoreElements() )
      {
        if ( isNewFile( (Properties)elements.nextElement() ) )
        {
          totalNewFiles++;
        }
        count++;
        summaryProgressCount++;
        displaySummaryProgress( comparing + ' ' + String.valueOf( count ) + ' ' + of + ' ' + totalItems );
        TimeSharer.yield();
      }
      
      summaryProgressCountUpdates = false;
      
      if ( totalNewFiles > 0 )
      {
        setStatusAndLog( String.valueOf( totalNewFiles ) + ' ' + getLocalizedString( "NewFiles" ) );
      } else {
        // With nothing new, the update already counts as successful, so later steps and
        // finishUpdate report success.
        fullUpdateOk = true;
        setStatusAndLog( getLocalizedString( "NoNewFiles" ) );
      }
    }
  
    return totalNewFiles;
  }

  private final boolean isNewFile( Properties currentItem )
  {
    // Searches the local manifest linearly by Name, so the comparison costs remote items times
    // local items. A null local manifest makes every item not new.
    boolean newFile = false;
    boolean foundMatch;
    
    if ( updatedManifest != null )
    {
      String remoteName, remoteDigest;
      String currentName, currentDigest;
      Enumeration elements;
      
      remoteName = currentItem.getProperty( "Name" );
      remoteDigest = currentItem.getProperty( "SHA-Digest" );
      foundMatch = false;
      elements = updatedManifest.getItems().elements();
      
      log("looking up "+remoteName+" with hash"+remoteDigest);
      while ( elements.hasMoreElements() && !foundMatch )
      {
        Properties localItem = (Properties)elements.nextElement();
        
        currentName = localItem.getProperty( "Name" );
        currentDigest = localItem.getProperty( "SHA-Digest" );
        
        if ( remoteName.equals( currentName ) )
        {
          foundMatch = true;
          // Same name with a different SHA-Digest means changed; such a file is downloaded but not
          // added to newJarFiles, because it is not a new classpath entry.
          newFile = !remoteDigest.equals( currentDigest );
          if (newFile)
            filesToUpdate.addElement( currentItem );
        }
        TimeSharer.yield();
      }
      // A name absent from the local manifest is new; only such names ending in .jar, in any case,
      // go into newJarFiles for the classpath and menu updates.
      if (!foundMatch) {
        newFile = true;
        filesToUpdate.addElement( currentItem );
        if (remoteName.toLowerCase().endsWith(".jar"))
          newJarFiles.addElement(remoteName);
      }

      
    }
    
    return newFile;
  }
  
  private final boolean getFiles()
  {
    Enumeration elements;
    
    // Resets fullUpdateOk to true, then downloads in manifest order and stops at the first file
    // that fails.
    if (totalNewFiles > 0)
    {
      summaryProgressBar.setMaximum( totalNewFiles );
      summaryProgressCount = 0;
      summaryProgressCountUpdates = true;

      elements = filesToUpdate.elements();
      fullUpdateOk = true;
      
      while( fullUpdateOk && elements.hasMoreElements() )
      {
        Properties currentItem = (Properties)elements.nextElement();
        summaryProgressCount++;
        // Counts start at 1, so downloadFile shows "Updating n of total" instead of the connecting
        // message.
        fullUpdateOk = downloadFile( updateUrl, currentItem, summaryProgressCount, totalNewFiles );
        
        String itemName = currentItem.getProperty( "Name" );
        // The "DTL:" prefix marks per-file detail messages sent to the parent; it is sent after
        // each attempt, failed or not.
        displayUpdateMessage("DTL:Retrieving " +itemName+" ["+summaryProgressCount+"/"+filesToUpdate.size()+"]");
        
        TimeSharer.yield();
      }
      summaryProgressCountUpdates = false;
    }
    
    return fullUpdateOk;
  }
  
  /**
   * Downloads the file from the server. Updates the manifest. Updates the file progress display.
   *
   * @param url The url to fetch the data from
   * @param item A manifest section listing the item to fetch
   * @param count The number of this file among the files to update
   * @param totalFiles The number of files to update
   */
  private final boolean downloadFile( String url, Properties item, int count, int totalFiles )
  {
    // Fetches one item into updateDir, rejects paths that resolve outside it, checks the SHA-1
    // digest, and on a match replaces the item's section in the local manifest.
    boolean downloaded;
    URL urlToDownload;
    try
    {
      String message;
      String filename, osFilename, manifestFilename;
      File file, parentFile;
      String parentPath;
      
      filename = item.getProperty( "Name" );
      osFilename = filename.replace( '/', File.separatorChar );
      // osFilename is used for local paths and manifestFilename, with forward slashes, for URLs.
      manifestFilename = filename.replace( '\\', '/' );
      
      message = getLocalizedString( "Updating") + ' ' + String.valueOf( count ) + ' ' + getLocalizedString( "Of" ) + ' ' + totalFiles + ' ' + getLocalizedString( "Files" ) + '.';
      
      if (count > 0) {
        displaySummaryProgress( message );
      }
      // Reset the download counter
      fileProgressCount = 0;
      // Resets the per-file byte counter so the file bar starts from zero for each download.
      fileProgressCountUpdates = true;

      file = new File( updateDir, osFilename );
      // A name such as "../x.jar" resolves outside updateDir and is refused before any directory
      // is created or any data is written.
      if ( !isInsideDir( new File( updateDir ), file ) )
      {
        throw new IOException( "File name outside of the update directory: " + filename );
      }

      // Make sure that all of the directories exist
      parentPath = file.getParent();
      if ( parentPath != null )
      {
        parentFile = new File( parentPath );
        // Subdirectories from the manifest name, e.g. lib/ext for lib/ext/a.jar, are created
        // before the download writes the file.
        parentFile.mkdirs();
      }
      
      if (webUpdate)
      {
        urlToDownload = new URL( extendUrl( url, manifestFilename ) );
        if (count <= 0) {
          displaySummaryProgress( getLocalizedString( "ConnectingTo" ) + ' ' + urlToDownload.getHost() );
        }
        downloaded = downloadWebFile( urlToDownload, file, osFilename );
      } else {
        downloaded = downloadNetworkFile( file, osFilename );
      }

      // A file whose content does not match its manifest digest is dropped, never installed
      if ( downloaded && !getDigest( file ).equals( item.getProperty( "SHA-Digest" ) ) )
      {
        // A mismatched file is removed at once, so it can never reach the program directory.
        file.delete();
        setError( getLocalizedString( "UnableToUpdate" ) + ' ' + filename + ": SHA-Digest does not match" );
        filesUpdatedOk = false;
      }
      else if ( downloaded )
      {
        // Only verified files get their new section in the local manifest, so a later run retries
        // any file that failed.
        updateUpdatedManifest( item );
      }

      fileProgressCountUpdates = false;
      
    } catch( Throwable e ) {
      setError( getLocalizedString( "UnknownError" ) );
      log( e );
      filesUpdatedOk = false;
    } 
    // Returns false once either flag has been cleared, which ends getFiles' loop.
    return ( fullUpdateOk && filesUpdatedOk );
  }
  
  /**
   * @return the Base64 SHA-1 digest of the file's content, as a manifest's SHA-Digest holds it
   */
  private final String getDigest( File file )
    throws Exception
  {
    // Hashes the file in 50000-byte chunks and Base64-encodes the 20-byte SHA-1 result, giving 28
    // characters, the form used for SHA-Digest in manifests.
    MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
    FileInputStream stream = new FileInputStream( file );
    try
    {
      byte data[] = new byte[ 50000 ];
      // read returns -1 only at end of stream, which ends the loop.
      for ( int count = stream.read( data ); count >= 0; count = stream.read( data ) )
      {
        digest.update( data, 0, count );
      }
    } finally {
      stream.close();
    }
    return Base64.getEncoder().encodeToString( digest.digest() );
  }

  private final boolean isInsideDir( File dir, File file )
    throws IOException
  {
    // Canonical paths resolve "..", "." and symbolic links before comparing.
    String dirPath = dir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // The trailing separator stops a sibling with a longer name, e.g. /p/updates2 against
    // /p/updates, from counting as inside; the directory itself also fails the test.
    if ( !dirPath.endsWith( File.separator ) )
      dirPath = dirPath + File.separator;
    return filePath.startsWith( dirPath );
  }

 /**
  * Downloads the file from the web server. Updates the file progress display.
  *
  * @param url The url to fetch the data from
  * @param file The local file to save the data to
  * @param osFilename
  */
  private final boolean downloadWebFile( URL url, File file, String osFilename )
  {
    try
    {
      WebFile downloader = new WebFile(errorLog);
      int mins = 0;
      downloader.setWebFileProgress( this );
      
      // maxMinsToDownloadFile is converted to milliseconds, e.g. 5 becomes 300000; values of 0 or
      // less keep the WebFile's default wait.
      if((mins = userProperties.getIntProperty("maxMinsToDownloadFile")) > 0) {
        downloader.setMaxWait( mins * 1000L * 60L );
        
        log("Max mins to wait for file to download: "+userProperties.getProperty("maxMinsToDownloadFile"));
      }
      
      if (proxyAuthenticating()) {
        downloader.setProxyUsername(proxyUsername);
        downloader.setProxyPassword(proxyPassword);
      }
      if (webPageAuthenticating()) {
        downloader.setUsername(webPageUsername);
        downloader.setPassword(webPagePassword);
      }
      downloader.getFile( url.toString(), file );
      if ( !downloader.isOk() ) 
      {
        setWebStatusAndLog( downloader.getStatus() );
        // A failed HTTP download clears fullUpdateOk and marks the error as reported, so
        // finishUpdate does not add its generic error.
        fullUpdateOk = false;
        System.out.println("Error downloading webfile #1");
        errorReported = true;
      }
    } catch( Throwable e ) {
      setError( getLocalizedString( "UnknownError" ) );
      log( e ); 
      filesUpdatedOk = false;
      System.out.println("Error downloading webfile #2");
      e.printStackTrace();
    } 
    return ( fullUpdateOk && filesUpdatedOk );
  }
  
  /**
   * Copies the file from the network update location.
   *
   * @param file The local file to copy to
   * @param osFilename The file's path relative to the update location
   */
  private final boolean downloadNetworkFile( File file, String osFilename )
  {
    try
    {
      File source = new File( updateUrl, osFilename );
      FileSystem.copyFile( source, file );
    } catch( Throwable e ) {
      setError( getLocalizedString( "UnableToUpdate") + osFilename);
      log( e ); 
      filesUpdatedOk = false;
    } 
    return ( fullUpdateOk && filesUpdatedOk );
  }

  /**
   * Updates the local manifest with the file section information that was downloaded.
   */
  private final void updateUpdatedManifest( Properties item )
  {
    // Rebuilds the manifest section by section, keeping the original order, replacing the section
    // whose Name matches and appending the item when none does.
    JarManifest newManifest;
    String filename;
    Properties currentItem;
    Enumeration elements;
    boolean foundMatch;

    filename = item.getProperty( "Name" );
    
    newManifest = new JarManifest();
    elements = updatedManifest.getItems().elements();
    foundMatch = false;

    while( elements.hasMoreElements() )
    {
      currentItem = (Properties)elements.nextElement();

      if ( filename.equals (currentItem.getProperty( "Name" ) ) )
      {
        newManifest.addSection( item );
        foundMatch = true;
      } else {
        newManifest.addSection( currentItem );
      }
      TimeSharer.yield();
    }
    if ( !foundMatch )
    {
      newManifest.addSection( item );
    }
    // Replace the local manifest
    updatedManifest = newManifest;
  }
  
  private final void updateMenus()
  {
    // Runs only when javaMenus lists menu files and newJarFiles has entries; it adds the new jars
    // to userClasspath and to each listed menu's launch command.
    Enumeration elements;
    String newClassPath;
    int index;
    String arg;
    String javaMenus;
    String jarFile;
    Vector menuNames;
    
    log("updating menus");
    
    javaMenus = userProperties.getProperty("javaMenus", "");
    
    if (javaMenus.length() > 0) {
      elements = newJarFiles.elements();
      if ( elements.hasMoreElements() )
      {
        setStatusAndLog( getLocalizedString( "SettingUpMenus" ) );
        
        // Change <menu1>,<menu2> to a list of menu names
        menuNames = new Vector();
        // Splits the comma list, e.g. "run.lnk,run.sh" gives ["run.lnk", "run.sh"]; the text after
        // the last comma is added after the loop.
        index = javaMenus.indexOf( "," );
        while (index != -1)
        {
          arg = javaMenus.substring( 0, index );
          menuNames.addElement( arg );
          if ( index + 1 < javaMenus.length() )
          {
            javaMenus = javaMenus.substring( index + 1 );
            index = javaMenus.indexOf( "," );
          } else {
            javaMenus = "";
            index = -1;
          }
        }
        menuNames.addElement( javaMenus );
        
        // Build the classpath additions from the new jar files
        newClassPath = "";
        // Every jar is prefixed with the path separator, so the result can be appended to an
        // existing classpath, e.g. on Unix ":lib/a.jar:\"lib/b c.jar\"".
        while (elements.hasMoreElements())
        {
          jarFile = (String)elements.nextElement();
          if ( jarFile.indexOf( Space ) != -1 )
            jarFile = Quote + jarFile + Quote;

          newClassPath += File.pathSeparator;
          newClassPath += jarFile;
        }
        
        // Update the userClasspath to include the files that we just downloaded
        String uClasspath = userProperties.getProperty("userClasspath", "");
        
        // An empty userClasspath is left unchanged and not saved, but the menus are still updated
        // below.
        if (uClasspath.length() > 0) {
          // Outer quotes around the whole classpath are removed, and then each entry containing a
          // space is quoted on its own.
          if (uClasspath.startsWith( Quote ) && uClasspath.endsWith( Quote ) )
          {
            uClasspath = uClasspath.substring(1, uClasspath.lastIndexOf( Quote ) );
          }
          
          String linkClasspath = "";
          String otherClasspath;
          
          // Quote the existing entries that contain spaces
          index = uClasspath.indexOf(File.pathSeparator);
          while (index != -1) {
            otherClasspath = uClasspath.substring(0, index);
            if (otherClasspath.indexOf( Space ) != -1 )
              otherClasspath = Quote + otherClasspath + Quote;
            
            if (linkClasspath.length() > 0)
              linkClasspath = linkClasspath + File.pathSeparator;

            linkClasspath += otherClasspath;

            uClasspath = uClasspath.substring(index+1);
            
            index = uClasspath.indexOf(File.pathSeparator);
          }
          
          // Append the final entry as it is
          if (linkClasspath.length() > 0)
            linkClasspath += File.pathSeparator;
            
          // The last entry is appended without quoting, and the new jars follow, e.g. "a.jar:b
          // c.jar" with ":x.jar" becomes "a.jar:b c.jar:x.jar" after "b c.jar" is quoted only if
          // it is not last.
          linkClasspath += uClasspath;
          uClasspath = linkClasspath + newClassPath;
          
          userProperties.setProperty("userClasspath", uClasspath);
          
          System.out.println("Saving user properties from menu...");
          // The classpath is saved right away instead of waiting for finishUpdate.
          saveUserPropertyList();
          log("updated userClasspath for the auto-updated menus");
        }
        
        elements = menuNames.elements();
        while (elements.hasMoreElements())
        {
          arg = (String)elements.nextElement();
          log("updating menu: "+arg);
          updateMenu( arg, newClassPath );
        }
      }
    }
  }
  
  private final void updateMenu( String menuName, String classPathAdditions )
  {
    // Chooses the menu format by operating system; platforms other than Windows and Mac get the
    // Unix script handling.
    if ( OS.isWindows() )
    {
      updateWindowsMenu( menuName, classPathAdditions );
    } else if ( OS.isMac() ) {
      updateMacMenu( menuName, classPathAdditions );
    } else {
      updateUnixMenu( menuName, classPathAdditions );
    }
  }

  private final void updateWindowsMenu( String menuName, String classPathAdditions )
  {
    // A Windows menu is a property file in programDir whose args value holds the command; only
    // args is rewritten, then the file is saved over itself.
    PropertyList menuList;
    File file;
    FileInputStream fileInputStream = null;
    FileOutputStream fileOutputStream = null;
    String args;
    
    // The menus are in the program directory
    try
    {
      file = new File( programDir, menuName );
      fileInputStream = new FileInputStream( file );
      
      if ( fileInputStream != null )
      {
        menuList = new PropertyList();
        menuList.load( fileInputStream );
        fileInputStream.close();
        
        args = menuList.getProperty( "args", "" );
        args = addJarFileList( args, classPathAdditions );
        menuList.setProperty( "args", args ); 
        
        fileOutputStream = new FileOutputStream( file );
        menuList.save( fileOutputStream, "Menu for " + menuName );
        fileOutputStream.close();
      } else {
        log( "unable to load menu properties from " + menuName );
      }
    } catch( Exception e ) {
      log( "unable to update menu " + menuName );
      log( e );
    } finally {
      close( fileInputStream );
      close( fileOutputStream );
    }
  }
  
  private final void updateMacMenu( String menuName, String classPathAdditions )
  {
    // Names ending in .command are shell scripts and go through the Unix handling; any other name
    // is an application bundle whose Contents/Info.plist is rewritten.
    int index;
    File menuFile, infoPlistFile, infoPlistFileTemp;
    File infoPlistDir;
    FileInputStream fileInputStreamOldPlist = null;
    FileOutputStream fileOutputStreamNewPlist = null;
    PrintWriter printWriter;
    BufferedReader reader;
    String line;
    
    if ( menuName.endsWith( ".command" ) )
    {
      updateUnixMenu( menuName, classPathAdditions );
    } else {
    
    // The menus are in the program directory
    menuFile = new File( programDir, menuName );
    
    infoPlistDir = new File( menuFile, "Contents" );
    
    infoPlistFile = new File( infoPlistDir, "Info.plist" );
    infoPlistFileTemp = new File( infoPlistDir, "Info.plist.bak" );
    
    try
    {
      // Keep a back-up of the info.plist file
      FileSystem.copyFile( infoPlistFile, infoPlistFileTemp );

      fileInputStreamOldPlist = new FileInputStream( infoPlistFileTemp );
      fileOutputStreamNewPlist = new FileOutputStream( infoPlistFile );
      
      printWriter = new PrintWriter( fileOutputStreamNewPlist );
      reader = new BufferedReader( new InputStreamReader( fileInputStreamOldPlist ) );
      line = getLine( reader );
      while (line != null)
      {
        // After the ClassPath key line is written, addJarFiles copies the array and appends the
        // new jars, then returns the line that stopped it, which is written next.
        index = line.indexOf( "<key>ClassPath</key>" );
        if ( index != -1 )
        {
          printWriter.println( line );
          // Copy the classpath array, adding the new jar files
          line = addJarFiles( reader, printWriter );
        }
        printWriter.println( line );
        line = getLine( reader );
      }
      printWriter.close();
      fileOutputStreamNewPlist.close();
      reader.close();
      fileInputStreamOldPlist.close();
      
      // get rid of the temporary file; it was just a back-up in case something happened
      infoPlistFileTemp.delete();
      
    } catch( Exception e ) {
      log( "unable to update menu " + infoPlistFile.getPath() );
      log( e );
    } finally {
      close( fileInputStreamOldPlist );
      close( fileOutputStreamNewPlist );
    }
    }
  }

  private final void updateUnixMenu( String menuName, String classPathAdditions )
  {
    // Copies the script to a .bak file, rewrites every line containing -cp through addJarFileList,
    // makes it executable again, and deletes the backup only on success.
    File menuFile, menuTempFile;
    FileInputStream fileInputStreamOldMenu = null;
    FileOutputStream fileOutputStreamNewMenu = null;
    PrintWriter printWriter;
    BufferedReader reader;
    String line, newLine;
    int index;
    
    menuFile = new File( programDir, menuName );
    menuTempFile = new File( programDir, menuName + ".bak" );
    
    try
    {
      // Keep a back-up of the menu file
      FileSystem.copyFile( menuFile, menuTempFile );

      fileInputStreamOldMenu = new FileInputStream( menuTempFile );
      fileOutputStreamNewMenu = new FileOutputStream( menuFile );
      
      printWriter = new PrintWriter( fileOutputStreamNewMenu );
      reader = new BufferedReader( new InputStreamReader( fileInputStreamOldMenu ) );

      for ( line = getLine( reader ); line != null; line = getLine( reader ) )
      {
        newLine = line;
        index = newLine.indexOf( ClasspathSwitch );
        if ( index != -1 )
        {
          // Append the new jar files to the classpath argument
          newLine = addJarFileList( newLine, classPathAdditions );
        }
        printWriter.println( newLine );
      }
      printWriter.close();
      fileOutputStreamNewMenu.close();
      reader.close();
      fileInputStreamOldMenu.close();
      
      // 0754 gives the owner read, write and execute, the group read and execute, and others read
      // only.
      new UnixOS().chmod( "0754", menuFile.getPath() );
      
      // get rid of the temporary file; it was just a back-up in case something happened
      menuTempFile.delete();
      
    } catch( Exception e ) {
      log( "unable to update menu " + menuName );
      log( e );
    } finally {
      close( fileInputStreamOldMenu );
      close( fileOutputStreamNewMenu );
    }
  }

  /**
   * Closes a menu file's stream that an error left open; a closed one is left as it is.
   */
  private final void close( Closeable stream )
  {
    // Exceptions are logged, not thrown, so both closes in a finally block always run.
    try
    {
      if ( stream != null )
        stream.close();
    } catch( IOException e ) {
      log( e );
    }
  }

  // Adds classPathAdditions which is a list of jars in the correct classpath format
  private final String addJarFileList( String newLine, String classPathAdditions )
  {
    // Parses the line into arguments, takes the token after -cp as the classpath and the next as
    // the main class, then rewrites the raw line with the additions appended, e.g. "java -cp a.jar
    // Main x" with ":b.jar" gives "java -cp a.jar:b.jar Main x".
    String command;
    String classpath;
    String mainClassName; 
    String otherArguments;
    String[] args;
    int index;
    int startIndex;
    int switchIndex;
    int classpathEnd;
    String switchAndAfter;
    
    command = newLine;
    
    if ( newLine.indexOf( ClasspathSwitch ) != -1 )
    {
      classpath = "";
      mainClassName = "";
      otherArguments = "";
      
      try
      {
        args = Exec.getCommandArray( newLine );
        if ( ( args != null )  && ( args.length > 0 ) )
        {
          index = 0;
          startIndex = -1;
          while ( ( index < args.length ) && ( startIndex < 0 ) )
          {
            if (args[index].equals( ClasspathSwitch ) )
              startIndex = index;
            index++;
          }
          // The classpath is taken only when some argument follows -cp; otherwise classpath stays
          // empty and the line is returned unchanged.
          if ( ( startIndex >= 0 ) && ( index < args.length ) )
          {
            // Get the classpath and main class arguments
            classpath = args[index];
            // Get main class file name
            index++;
            if ( index < args.length )
              mainClassName = args[index];
          }
        }
      } catch (Throwable th) {
        log(th);
      }

      if (classpath.length()>0) {
        log("classpath "+classpath);
        // Leave the updater's own menu alone
        if ( (mainClassName.length() > 0) && mainClassName.equals("com.valbeza.JExpress.Updater.JUpdate") )
        {
          log("JExpress Updater menu -- don't modify classpath");
        } else {
          switchIndex = newLine.indexOf( ClasspathSwitch );
        
          if (switchIndex != -1)
          {
            // Find the classpath argument after the switch
            switchAndAfter = newLine.substring( switchIndex );
            // The classpath token is located in the raw text after the switch, so the text before
            // it, including the -cp, is kept exactly as written.
            index = switchAndAfter.indexOf( classpath );
            if ( index != -1 )
            {
              // Position of the classpath argument in the command
              index += switchIndex;
              classpathEnd = index + classpath.length();
              // Get extra arguments to be added to the command after the classpath argument
              if ( classpathEnd < newLine.length() )
              {
                // Everything after the classpath, such as the main class and its arguments, is
                // re-added after the new classpath.
                otherArguments = newLine.substring( classpathEnd );
                otherArguments = otherArguments.trim();
                log("other arguments "+otherArguments);
              }
              // Remove any double quotes
              if (classpath.startsWith( Quote ) && classpath.endsWith( Quote ) )
              {
                classpath = classpath.substring(1, classpath.lastIndexOf(Quote));
              }
              classpath = classpath + classPathAdditions;
              log("classpath "+classpath);
              newLine = newLine.substring( 0, index );
              log("newCommand without classpath "+newLine);
              if ( !newLine.endsWith( Space ) )
                newLine += ' ';
              
              newLine += classpath;
              
              log("newCommand with classpath "+newLine);
              
              if ( !newLine.endsWith( Space ) )
                newLine += ' ';
              newLine += otherArguments;
              log("newCommand in full "+newLine);
            }
          }
        }
          
      } else {
        log("no classpath found in command for menu: "+command);
      }
    }
    // The line is unchanged if the classpath switch isn't present
    return newLine;
  }  
  // Copies the rest of the ClassPath array of an info.plist, then adds the new jar files to it
  private final String addJarFiles( BufferedReader reader, PrintWriter printWriter )
  {
    // Copies lines until one containing a key, </array> or </dict> tag, or until end of input;
    // that stopping line is returned for the caller to write.
    String relativeToDir = "$APP_PACKAGE/..";
    String line;
    String jar;
    boolean noMoreLines;
    boolean arrayDeclFound;
    
    line = null;
    arrayDeclFound = false;
    
    // Copy the lines of the array up to a closing or key tag; that line is
    // returned so the caller can write it, e.g., "</array>"
    noMoreLines = false;
    while (!noMoreLines)
    {
      try
      {
        line = reader.readLine();
        if (line != null)
        {
          if (    ( line.indexOf( "<key>") < 0 )
               && ( line.indexOf( "</key>" ) < 0 )
               && ( line.indexOf( "</array>" ) < 0 )
               && ( line.indexOf( "</dict>" ) < 0 ) )
          {
            printWriter.println( line );
            if ( line.indexOf( "<array>" ) >= 0 )
              arrayDeclFound = true;
          } else {
            noMoreLines = true;
          }
        } else {
          noMoreLines = true;
        }
        
      } catch(Throwable e ) {
        noMoreLines = true;
        line = null;
        log("Unable to readLine of info.plist");
        log(e);
      }
    }
    // New jars are written only when an <array> line was copied and the stopping line closes the
    // array; otherwise the plist is left with its original entries.
    if ( arrayDeclFound && ( line.indexOf( "</array>" ) >= 0 ) )
    {
      // Write the new jar files relative to the application package

      Enumeration elements = newJarFiles.elements();
      while(elements.hasMoreElements()) {
        jar = (String)elements.nextElement();

        // Relative jars are rebased onto "$APP_PACKAGE/..": "./lib/a.jar" and "lib/a.jar" both
        // become "$APP_PACKAGE/../lib/a.jar", and "." becomes "$APP_PACKAGE/..". Absolute paths
        // are kept.
        if (jar.startsWith(".")) {
          if (jar.length() > 1)
          {
            if (jar.startsWith("." + File.separator))
              jar = relativeToDir + jar.substring(1); 
            else
              jar = relativeToDir + File.separator + jar;
          }
          else
            jar = relativeToDir;
        }
        else if (jar.startsWith(File.separator) == false)
          jar = relativeToDir + File.separator + jar;
        
        if ( jar.indexOf( " " ) != -1 )
          jar = Quote + jar + Quote;
        
        printWriter.println( "            <string>" + jar + "</string>" );
      }
    } else {
      log("unable to update the classpath: "+line);
    }
    
    return line;
  }
  

  private final String getLine( BufferedReader reader )
    throws IOException
  {
    String line;
    
    // Returns null once the reader reports it is not ready, which the menu loops treat as end of
    // file.
    if ( reader.ready() )
      line = reader.readLine();
    else
      line = null;
    
    return line;
  }

  void runProgram( String classname )
  {
    // Builds "class arg1 arg2" from programArgs, trimming each argument, quoting those with spaces
    // that are not already quoted and dropping empty ones, e.g. [" a b ", "", "c"] becomes "Main
    // \"a b\" c".
    String commandLine;
    String classpath;
    String jvmOptions;
    try
    {
      // Add program args to the command line
      commandLine = classname;

      for (int i = 0; i < programArgs.length; i++)
      {
        // Remove leading/trailing spaces
        String arg = programArgs[i].trim();
        
        if (    ( arg.indexOf( " " ) != -1 )
             && !arg.startsWith( Quote ) )
        {
          arg = Quote + arg + Quote;
        }
        if ( arg.length() > 0 )
          commandLine += Space + arg;
      }
      
      classpath = userProperties.getProperty("userClasspath");

      jvmOptions = userProperties.getProperty("jvmParameters");

      boolean useConsole = userProperties.getBooleanProperty("useJavaConsole");
        
      log("Running: \""+commandLine+"\" in directory \""+programDir+"\" with classpath of \""+classpath+"\" using jvm parameters \""+jvmOptions+'"');

      // The window is hidden and temp files are deleted before the launch, because the launched
      // program replaces the updater.
      updaterPanel.setVisible(false);
      TempFiles.delete();
      
      File runFromDir = new File( programDir );
      
      log("Classname: "+commandLine);

      if (classpath != null)
      {
        log("Local classpath: "+classpath);
      }
      
      boolean command = true;

      // The program runs from programDir with userClasspath, jvmParameters and the useJavaConsole
      // flag; failures are only logged.
      JRE.execJRE( commandLine, classpath, jvmOptions, runFromDir, useConsole, command );
    } catch( Throwable e ) {
      log( e );
      log( e.getMessage() );
    }
  }
  
  String getMainClassName()
  {
    // Requires programClass to be set; a trailing ".class" is dropped, e.g. "pkg.Main.class"
    // becomes "pkg.Main".
    String mainClassName = programClass;
    
    if ( mainClassName.endsWith( ".class" ) )
    {
      mainClassName = mainClassName.substring( 0, mainClassName.lastIndexOf( '.' )  );
    }
    return mainClassName;
  }

  void centerOnScreen( Container container )
  {
    Dimension screenSize;
    Rectangle bounds;
    int w, h;
    int x, y;
    
    screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    
    bounds = container.getBounds();
    w = bounds.width;
    h = bounds.height;
    // Centers using the current size, e.g. a 600x400 window on a 1920x1080 screen is placed at
    // (660, 340).
    x = ( screenSize.width - w ) / 2;
    y = ( screenSize.height - h ) / 2;
    
    container.setLocation( x, y );

    container.paintAll( container.getGraphics() );
  }
  
  void clearStatusBars()
  {
    // Clears both labels; the bars move only when their count flags are on.
    displaySummaryProgress( "" );
    displayFileProgress( "" );
  }

  void setAction( String message )
  {
    // Truncated like the status labels; a null label is ignored.
    if ( action != null )
    {
      if ( message.length() > MaxMessageWidth )
      {
        message = message.substring( 0, MaxMessageWidth ) + "...";
      }
      UiLayoutUtilities.update( action, message );
    }
  }

  void setHostLabel( String message )
  {
    if ( hostLabel != null )
    {
      if ( message.length() > MaxMessageWidth )
      {
        message = message.substring( 0, MaxMessageWidth ) + "...";
      }
      UiLayoutUtilities.update( hostLabel, message );
    }
  }

  void setStatusAndLog( String message )
  {
    setSummaryStatus( message );
    log( message );
  }
  
  void setError( String message )
  {
    // The user sees only the generic unable-to-update and see-errors text; the detailed message
    // goes to the update log, and errorReported is latched.
    setSummaryStatus( getLocalizedString( "UnableToUpdate" ) );
    setFileStatus( getLocalizedString( "SeeErrorsLog" ) );
    log( message );
    errorReported = true;
  }
  
  void setWebStatusAndLog( String wfileMessage )
  {
    String myMessage,errorMessage;
    boolean error;
    
    myMessage = wfileMessage;
    errorMessage = "";
    error = false;

    // Maps WebFile status prefixes to localized messages; the order matters because "Unknown host
    // (DNS error)" must be tested before "Unknown host", and 401 and 404 before the generic "Bad
    // HTTP return code: ".
    if ( wfileMessage.startsWith( "Ok" ) ) // returnStatusOk
    {
      myMessage = getLocalizedString( "" );
    } else if( wfileMessage.startsWith( "Timed out" ) ) {
      myMessage = getLocalizedString( "TimedOut" );
    } else if ( wfileMessage.startsWith( "Data incomplete" ) ) { 
       // returnStatusDataIncomplete
      myMessage = getLocalizedString( "ErrorGettingData" );
    } else if ( wfileMessage.startsWith( "Error receiving data" ) ) { 
      // returnStatusRecvError
      myMessage = getLocalizedString( "ErrorGettingData" );
    } else if( wfileMessage.startsWith( "Unknown host (DNS error)" ) ) {
      myMessage = getLocalizedString( "DnsError" );
    } else if( wfileMessage.startsWith( "Unknown host" ) ) {
      myMessage = getLocalizedString( "UnknownHost" );
    } else if( wfileMessage.startsWith( "Unknown local host" ) ) {
      myMessage = getLocalizedString( "UnknownLocalHost" );
    } else if( wfileMessage.startsWith( "Bad HTTP return code: " )
        && ( wfileMessage.indexOf("401") != -1) ) {
      // 401 and 404 are treated as errors and written to the error log as well; other statuses,
      // including unrecognized ones shown as is, only go to the summary label and update log.
      myMessage = getLocalizedString( "NeedAuthorization" );
      errorMessage = getLocalizedString( "MissingControlFile" );
      error = true;
    } else if( wfileMessage.startsWith( "Bad HTTP return code: " )
        && ( wfileMessage.indexOf("404") != -1) ) {
      myMessage = getLocalizedString( "FileNotFound" );
      errorMessage = getLocalizedString( "GetTechSupport" );
      error = true;
    } else if( wfileMessage.startsWith( "Unable to create HTTP stream" )
        || wfileMessage.startsWith( "HTTP server not available" )
        || wfileMessage.startsWith( "Bad HTTP return code: " )
        || wfileMessage.startsWith( "HTTP header incomplete" )
        || wfileMessage.startsWith( "Got invalid HTTP status: " )
        || wfileMessage.startsWith( "Bad HTTP header" )
        || wfileMessage.startsWith( "Unable to create socket" ) ) {
      myMessage = getLocalizedString("HttpError") + ' ' + programDir;
    }
    
    if (error)
    {
      setSummaryStatus( getLocalizedString( "UnableToUpdate" ) );
      setFileStatus( myMessage );
      logError( errorMessage );
    } else {
      setStatusAndLog( myMessage );
    }
    
  }
  
  void displaySummaryProgress( String message )
  {
    // The summary bar moves to summaryProgressCount only while counting is enabled; the label is
    // updated either way.
    if ( summaryProgressBar != null )
    {
      if ( summaryProgressCountUpdates )
        UiLayoutUtilities.update( summaryProgressBar, summaryProgressCount );
    
    }
    setSummaryStatus( message );
  }
  
  void displayFileProgress( String message )
  {
    // fileProgressCount is a long narrowed to int for the progress bar.
    if ( fileProgressBar != null )
    {
      if ( fileProgressCountUpdates )
        UiLayoutUtilities.update( fileProgressBar, (int)fileProgressCount );
    
    }
    setFileStatus( message );
  }
  
  String getLocalizedString( String stringId )
  {
    // Strings come from the LocaleTranslator built over ".resources" in the constructor.
    return locale.getString( stringId );
  }
  
  String extendUrl( String url, String extension )
  {
    String URL_Prefix = "http://";
    String newUrl;
    String substr1, substr2;
    int i;
    
    newUrl = url;
    
    if ( !newUrl.startsWith( URL_Prefix ) && !newUrl.startsWith( "https://" ) )
      newUrl = URL_Prefix + newUrl;
    
    if ( !newUrl.endsWith( "/" ) )
      newUrl = newUrl + '/';
    
    newUrl = newUrl + extension;
    
    // Replace all of the spaces with %20
    i = newUrl.indexOf( ' ' );
    while ( i != -1 )
    {
      substr1 = newUrl.substring( 0, i );
      substr2 = newUrl.substring( i + 1 );
      newUrl = substr1 + "%20" + substr2;
      i = newUrl.indexOf( ' ' );
    }
    
    return newUrl;
  } 
  
  void log( String message )
  {
    // log writes only to the update log; the logError variants also write to the error log.
    updateLog.write( message );
  }
  
  void log( Throwable e )
  {
    updateLog.write( e );
  }

  void log( String message, Throwable e )
  {
    log( message );
    log( e );
  }
  
  void logError( String message ) 
  {
    updateLog.write( message );
    errorLog.write( message );
  }
    
  void logError( Throwable e )
  {
    updateLog.write( e );
    errorLog.write( e );
  }

  void logError( String message, Throwable e )
  {
    updateLog.write( message );
    updateLog.write( e );
    errorLog.write( message );
    errorLog.write( e );
  }

  private final boolean loadUpdatePropertyList()
  {
    boolean ok;
    String filename;
    InputStream stream;
    
    // Reads the jex.control resource through the line-ending filter; a missing or unreadable
    // resource logs an error and returns false, but updateProperties is always a new list, empty
    // if nothing loaded.
    ok = true;
    setSummaryStatus( getLocalizedString( "LoadProperties" ) );
    
    filename = updatePropertiesFilename();
    updateProperties = new PropertyList();
    try
    {
      stream = getFileStream( filename );
      if ( stream != null ) 
        try
        {
          log( "got properties stream" );
              
          // Load the property list from the input stream
          updateProperties.load( stream );
          log( "loaded properties stream" );
          stream.close();
        } catch( Throwable e ) {
          logError( "Error loading update properties" ); 
          log( e );
          ok = false;
        }      
      else
      {
        logError( "Unable to load update properties" ); 
        ok = false;
      }
    } catch( Exception e ) {
      log( e );
      ok = false;
    }
    
    return ok;
  }

  private final boolean loadUserPropertyList()
  {
    boolean ok;
    FileInputStream stream;
    
    ok = true;
    setSummaryStatus( getLocalizedString( "LoadProperties" ) );
    
    // A missing update.control leaves an empty list; configUpdaterProperties then needs
    // downloadUrl, which such a list does not hold.
    userProperties = new PropertyList();
    
    try
    {
      stream = new FileInputStream( userPropertiesFilename() );
      if ( stream != null )
      {
        userProperties.load( stream );
        stream.close();
      } else {
        ok = false;
        log( "unable to load user properties" );
      }
    } catch ( Exception e ) {
      ok = false;
      log( "unable to load user properties" );
      log( e );
    }
    
    return ok;
  }
  
  private final String updatePropertiesFilename()
  {
    return "jex.control";
  }
  
  private final String userPropertiesFilename()
  {
    // The path is built from tempDirFile on first use and cached, so configTempDir must run before
    // it.
    if ( ( userPropertiesName == null ) || ( userPropertiesName.length() <= 0 ) )
    {
      userPropertiesName = new File( tempDirFile, "update.control" ).getPath();
      log("userPropertiesName "+userPropertiesName);
    }
    return userPropertiesName;
  }
  
  boolean webPageAuthenticating()
  {
    // Both name and password must be non-empty; one without the other disables authentication.
    return ( (webPageUsername != null) && (webPageUsername.length() > 0) ) && ((webPagePassword != null) && (webPagePassword.length() > 0) );
  }
  
  boolean proxyAuthenticating()
  {
    return ( (proxyUsername != null) && (proxyUsername.length() > 0) ) && ((proxyPassword != null) && (proxyPassword.length() > 0) );
  }

///////////////////////////////////////////////////////////////////////////////
//////// Used for file progress updating
///////////////////////////////////////////////////////////////////////////////
  public void setUrl( URL url )
  {
    int index;
    
    // Keeps only the last path segment for display, e.g. a URL ending in "/lib/a.jar" gives
    // "a.jar".
    filename = url.toString();
    index = filename.lastIndexOf( "/" );
    if ( index >= 0 )
    {
      filename = filename.substring( index + 1 );
    }
  }
  
  public void setBytesReceived( long bytesReceived )
  {
    // The percentage is bytesReceived over totalBytes, e.g. 250 of 1000 shows "a.jar (25%,   250
    // of 1000)"; with an unknown total only the name is shown.
    fileProgressCount = bytesReceived;
    if ( totalBytes > 0 )
    {
      int percent;
      
      percent = (int)( ( (float)bytesReceived / totalBytes ) * 100.0f );
        
      displayFileProgress( filename + " (" + String.valueOf( percent ) + "%,   " + String.valueOf( (int)bytesReceived ) + ' ' + getLocalizedString( "Of" ) + ' ' + String.valueOf( (int)totalBytes ) + ')' );
    } else {
      displayFileProgress( filename );
    }
  }
  
  public void setTotalBytes( long totalBytes )
  {
    // The bar maximum is the byte count narrowed to int, so setBytesReceived values fill it
    // proportionally.
    this.totalBytes = totalBytes;
    if ( fileProgressBar != null ) 
      fileProgressBar.setMaximum( (int)totalBytes );
  }
  
  public void setDone( boolean ok )
  {
    int value;
    // Fills the bar to its maximum whether or not the download succeeded.
    if ( fileProgressBar != null ) 
    {
      value = fileProgressBar.getMaximum();
      UiLayoutUtilities.update( fileProgressBar, value );
    }
  }
  
///////////////////////////////////////////////////////////////////////////////
  // Accessors
///////////////////////////////////////////////////////////////////////////////
  public boolean getFullUpdateOk()
  {
    return fullUpdateOk;
  }

  public boolean updateDone()
  {
    return finishedUpdate;
  }
  
  public boolean needToUpdateUpdater()
  {
    // True once copyUpdater has staged a new updater jar during this run.
    return updateProperties.getBooleanProperty( "newUpdater", false );
  }
  
  public JPanel getLogoPanel()
  {
    return logoPanel;
  }
  
  public void setStatusPanel( JLabel status, JProgressBar summaryProgress )
  {
    // Must be called before getManifestFiles and compareFiles, which use summaryProgressBar
    // directly, e.g. for setMaximum.
    this.status = status;
    this.summaryProgressBar = summaryProgress;
  }
  
  public void setFilePanel( JLabel status, JProgressBar fileProgress )
  {
    this.fileStatus = status;
    this.fileProgressBar = fileProgress;
  }
  
  public void setActionPanel( JLabel action )
  {
    this.action = action;
  }
  
  public void setHostLabel( JLabel hostLabel )
  {
    this.hostLabel = hostLabel;
  }
  
  public JPanel getUpdaterPanel()
  {
    return updaterPanel;
  }
  
  private final void initDefaults()
  {
    finishedUpdate = false;
    fullUpdateOk = false;
    filesUpdatedOk = true;
    updatedManifestFile = null;
    remoteManifestFile = null;
    
    summaryProgressBar = null;
    summaryProgressCountUpdates = false;
    summaryProgressCount = 0;
    
    fileProgressBar = null;
    fileProgressCountUpdates = false;
    fileProgressCount = 0;
    
    totalNewFiles = 0;
    
    updatePropertiesName = null;
    userPropertiesName = null;
    
    filesToUpdate = null;
    newJarFiles = null;
    
    webUpdate = true;
    errorReported = false;
  }
  
  /**
   * Sets up logs, locale and the temp directory, then, if the temp directory is valid, loads
   * properties, applies the look and feel before building panels, derives URLs and records the
   * program arguments.
   */
  public JExpressUpdater(Container parent, String restartApp, String[] args)
  {
    initDefaults();
    
    this.parent = parent;
    updater = this;
    
    updaterPanel = new JPanel();
    programDir = new File( System.getProperty( "user.dir", "." ) ).getPath();
    
    // The temp directory must be set before the Log objects are made, because logs are told to
    // live in the temp directory.
    TempFiles.setDefaultDirectory( new File( programDir, "JExpress" ) );
    Log.setUseTempDirectory( true );

    errorLog = new Log( "errors" );
    errorLog.setLogging( true );
    updateLog = new Log( "jupdate" );
    
    locale = new LocaleTranslator( ".resources" );
    
    programArgs = args;
    
    // restartApp is trimmed and one pair of outer quotes removed.
    if ( null != restartApp) 
    {
      programClass = restartApp;
      programClass = stripDoubleQuotes( programClass.trim() );
    }

    if (configTempDir()) 
    {
      // Get the update data, e.g., languages, package names, urls, etc.
      loadUpdaterProperties();

      // Set up the look and feel of the update window
      setLookAndFeel();

      createPanel();

      configUpdaterProperties();

      log( "Host name " + hostName);

      if ( webUpdate )
        log( "Update URL " + updateUrl );
      else
        log( "Update from " + updateUrl );

      log( "Update dir " + updateDir );
      log( "Program dir " + programDir );
      if ( programClass != null )
        log( "Program main class: " + programClass );
      else
        log( "Update on-demand" );

      log( "about to parse program args");
      if (args != null) {

        // Each argument is unquoted and stored as programArg0, programArg1 and so on; the loop
        // stops at the first null element.
        for ( int i = 0; i < this.programArgs.length && this.programArgs[i] != null; ++i )
        {
          this.programArgs[i] = stripDoubleQuotes( this.programArgs[i] );
          log( "Arg [" + i + "] is " + this.programArgs[i] );
          updateProperties.setProperty( "programArg" + String.valueOf( i ), this.programArgs[i] );
        }
      }
    }
  }

}
