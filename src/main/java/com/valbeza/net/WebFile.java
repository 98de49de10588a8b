/*
 * Fetches one URL into a local file with HttpURLConnection and reports the outcome as a status
 * string, where "Ok" means success. getFile resets the status, sets timeouts and Basic
 * credentials, and hands a 200 response to receive, which streams the body to the file and reports
 * progress. Each failure path only replaces the status; getFile then notifies the progress
 * listener, logs any failure and returns isOk().
 */
package com.valbeza.net;

import com.valbeza.io.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Downloads a URL into a file over HTTP, with Basic and proxy credentials,
 * progress callbacks and a status text.
 */
public class WebFile
{
  static final String returnStatusOk = "Ok";
  static final String BadReturnCode = "Bad HTTP return code: ";

  Log errorLog;
  WebFileProgress progress;
  String username;
  String password;
  String proxyUsername;
  String proxyPassword;
  /**
   * Zero or less means no limit; a positive value bounds the connect, each read, and the whole
   * body transfer.
   */
  long maxWait = 0;
  String status = returnStatusOk;

  public void setWebFileProgress( WebFileProgress progress )
  {
    this.progress = progress;
  }

  public void setUsername( String username )
  {
    this.username = username;
  }

  public void setPassword( String password )
  {
    this.password = password;
  }

  public void setProxyUsername( String proxyUsername )
  {
    this.proxyUsername = proxyUsername;
  }

  public void setProxyPassword( String proxyPassword )
  {
    this.proxyPassword = proxyPassword;
  }

  /**
   * Limits the time to connect and to download, in milliseconds.
   */
  public void setMaxWait( long maxWait )
  {
    this.maxWait = maxWait;
  }

  public boolean isOk()
  {
    return status.equals( returnStatusOk );
  }

  public String getStatus()
  {
    return status;
  }

  public boolean getFile( String url, String filename )
  {
    return getFile( url, new File( filename ) );
  }

  /**
   * Downloads url into file; the file is written only when the server answers.
   */
  public boolean getFile( String url, File file )
  {
    // Reset so the status reflects only this call.
    status = returnStatusOk;
    HttpURLConnection connection = null;
    try
    {
      URL webUrl = new URL( url );
      if ( progress != null )
      {
        progress.setUrl( webUrl );
      }
      connection = (HttpURLConnection)webUrl.openConnection();
      if ( maxWait > 0 )
      {
        connection.setConnectTimeout( (int)maxWait );
        connection.setReadTimeout( (int)maxWait );
      }
      if ( username != null )
      {
        // Credentials are sent up front as name:password in Base64, with a null password sent as
        // empty.
        connection.setRequestProperty( "Authorization", "Basic " + encode( username, password ) );
      }
      if ( proxyUsername != null )
      {
        connection.setRequestProperty( "Proxy-Authorization", "Basic " + encode( proxyUsername, proxyPassword ) );
      }
      int code = connection.getResponseCode();
      // Any code but 200, e.g. 404, sets the status to "Bad HTTP return code: 404" and leaves the
      // file unwritten.
      if ( code != HttpURLConnection.HTTP_OK )
      {
        status = BadReturnCode + code;
      } else {
        receive( connection, file );
      }
    } catch( UnknownHostException e ) {
      status = "Unknown host";
    } catch( SocketTimeoutException e ) {
      status = "Timed out";
    } catch( ConnectException e ) {
      status = "HTTP server not available";
    } catch( Throwable e ) {
      // Anything else ends here, including a file that receive cannot open for writing.
      status = "Unable to create HTTP stream";
    } finally {
      if ( connection != null )
      {
        connection.disconnect();
      }
    }
    // The listener hears the result on success and on every failure.
    if ( progress != null )
    {
      progress.setDone( isOk() );
    }
    if ( !isOk() && errorLog != null )
    {
      errorLog.write( "Unable to get " + url + ": " + status );
    }
    return isOk();
  }

  void receive( HttpURLConnection connection, File file ) throws IOException
  {
    // getContentLength() is -1 when the server sends no length, which turns off the completeness
    // check below.
    long total = connection.getContentLength();
    if ( progress != null )
    {
      progress.setTotalBytes( total );
    }
    long start = System.currentTimeMillis();
    long received = 0;
    InputStream in = connection.getInputStream();
    OutputStream out = new FileOutputStream( file );
    try
    {
      byte[] buffer = new byte[ 50000 ];
      int count = in.read( buffer );
      while ( count >= 0 )
      {
        out.write( buffer, 0, count );
        received += count;
        if ( progress != null )
        {
          progress.setBytesReceived( received );
        }
        // The overall limit is checked only after each chunk, so a slow but steady download is
        // stopped once it has run longer than maxWait.
        if ( maxWait > 0 && System.currentTimeMillis() - start > maxWait )
        {
          status = "Timed out";
          return;
        }
        count = in.read( buffer );
      }
    } catch( SocketTimeoutException e ) {
      status = "Timed out";
      return;
    } catch( IOException e ) {
      status = "Error receiving data";
      return;
    } finally {
      out.close();
      in.close();
    }
    // E.g. a length of 1000 with 800 bytes received sets "Data incomplete"; the early returns skip
    // this check, so their status stands.
    if ( total >= 0 && received < total )
    {
      status = "Data incomplete";
    }
  }

  static String encode( String name, String password )
  {
    // E.g. name "user" with a null password becomes "user:" before encoding.
    String credentials = name + ':' + ( password == null ? "" : password );
    try
    {
      return java.util.Base64.getEncoder().encodeToString( credentials.getBytes( "UTF-8" ) );
    } catch( IOException e ) {
      return "";
    }
  }

  public WebFile( Log errorLog )
  {
    this.errorLog = errorLog;
  }
}
