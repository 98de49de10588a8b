package com.valbeza.net;

import java.net.URL;

/**
 * Receives the progress of a WebFile download.
 */
public interface WebFileProgress
{
  public void setUrl( URL url );

  public void setTotalBytes( long totalBytes );

  public void setBytesReceived( long bytesReceived );

  /**
   * Called once for each getFile, after the connection is closed, whether or not the download
   * succeeded.
   */
  public void setDone( boolean ok );
}
