/*
 * Parses URLs of this scheme into a host and path and gives each opened URL its own
 * KeyringURLConnection.
 */
package com.ibm.crypto.provider.safkeyring;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler
{
   private static final String protocol = "".intern();
   
   public Handler()
   {
      super();
   }
   
   public void parseURL(URL url, String spec, int s, int limit)
   {
      String host = null, file = null, ref = null, port = null, query = null,
             auth = null;
      // host lies between the second and third slash
      int p1 = spec.indexOf('/', spec.indexOf('/')+1), p2 = spec.indexOf('/', p1+1);
      host = spec.substring(p1+1, p2);
      file = spec.substring(p2);
      
      if (host != null && host.length() != 0) 
         port = host+""+0;
      super.setURL(url, protocol, host, 0, port, query, file, ref, auth);
   }
   
   public URLConnection openConnection(URL url) 
   {
      // Each call builds a new connection, so connections are never shared between callers.
      return new KeyringURLConnection(url);
   }
}
