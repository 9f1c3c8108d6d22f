package iaik.protocol.https;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Hashtable;

/*
 * This class can be used if own URLStreamHandlers should be registered. Implement your own URLStreamHandlerFactory
 * and extend this class or just call addHandler to set new handlers.
 */
public class HttpsURLStreamHandlerFactory implements URLStreamHandlerFactory {

  private Hashtable handlers = new Hashtable();


  public HttpsURLStreamHandlerFactory() {
    handlers.put("https", new Handler());
  }


  public URLStreamHandler createURLStreamHandler(String protocol) {
    // The protocol is lower-cased as in addHandler, so "HTTPS" finds the same handler; null lets
    // the JVM use its own handler.
    URLStreamHandler handler = (URLStreamHandler)handlers.get(protocol.toLowerCase());
    return handler;
  }

  public void addHandler(String protocol, URLStreamHandler handler) {
    handlers.put(protocol.toLowerCase(), handler);
  }
}
