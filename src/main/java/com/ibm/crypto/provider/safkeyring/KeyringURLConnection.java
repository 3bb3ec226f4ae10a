package com.ibm.crypto.provider.safkeyring;

import com.ibm.crypto.provider.RACFInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A connection to a RACF key ring named by a safkeyring URL: the host is the ring's owner and the path,
 * without its leading slash, the ring's name. Its input is the ring in the key store stream format.
 */
public class KeyringURLConnection extends URLConnection {

    public KeyringURLConnection(URL url) {
        super(url);
    }

    public void connect() {
        connected = true;
    }

    public InputStream getInputStream() throws IOException {
        connect();
        String ring = url.getPath().startsWith("/") ? url.getPath().substring(1) : url.getPath();
        return new RACFInputStream(url.getHost(), ring, null);
    }
}
