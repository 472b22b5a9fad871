/*
 * Builds a URL string either from scheme, host, port and path, or from a whole base URL given to
 * setUrl, then appends query parameters. Setters return this for chaining. Changing any of the
 * four parts clears a stored base URL, so whichever was set last decides which form buildUrl uses.
 * Query parameters are kept apart and are appended in both forms.
 */
package com.ralrevio.connector.util.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class UrlBuilder {
    private String scheme = "http";
    private String host;
    private int port = 80;
    private String path;
    
    private String url;

    /**
     * HashMap gives no defined order for parameters in the output, and adding an existing key
     * replaces its value.
     */
    private Map<String,String> queryParams = new HashMap<String,String>();
    
    public UrlBuilder setScheme(String scheme) {
        this.scheme = scheme;
        this.url = null;
        return this;
    }
    
    public UrlBuilder setHost(String host) {
        this.host = host;
        this.url = null;
        return this;
    }
    
    public UrlBuilder setPort(int port) {
        this.port = port;
        this.url = null;
        return this;
    }
    
    public UrlBuilder setPath(String path) {
        this.path = path;
        this.url = null;
        return this;
    }
    
    public UrlBuilder addQuery(String key, String val) {
        this.queryParams.put(key, val);
        return this;
    }
    
    public UrlBuilder removeQuery(String key) {
        this.queryParams.remove(key);
        return this;
    }
    
    /**
     * Does not clear query parameters; buildUrl appends them after this string.
     */
    public UrlBuilder setUrl(String url) {
        this.url = url;
        return this;
    }
    
    
    
    public String buildUrl() {
        StringBuilder sb = new StringBuilder();
        
        if (url != null) {
            sb.append(url);
        }
        else {
            sb.append(scheme);
            sb.append("://");
            sb.append(host);

            // The port belongs to the authority, before the path
            if (port != 80) {
                sb.append(":");
                sb.append(port);
            }   

            sb.append("/");

            sb.append(path);
        }
            
        // Each pair is encoded and followed by "&", e.g. {q: "a b"} gives "?q=a+b&" before the
        // final trim.
        if (!queryParams.isEmpty()) {
            sb.append("?");
            Set<Entry<String,String>> mapSet = queryParams.entrySet();
            for (Entry<String,String> entry : mapSet) {
                sb.append(urlEncode(entry.getKey()));
                sb.append("=");
                sb.append(urlEncode(entry.getValue()));
                // The "&" after the last pair is stripped by the regex on return.
                sb.append("&");
            }
        }
        
        // Remove trailing '&'
        return sb.toString().replaceAll("&$", "");
    }

    private static String urlEncode(String s) {
        String result;
        try {
            // Form encoding turns a space into "+" and percent-escapes reserved characters; every
            // Java platform supports UTF-8.
            result = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Clears parameters only; scheme, host, port, path and any stored URL stay.
     */
    public UrlBuilder resetQuery() {
        this.queryParams.clear();
        return this;
    }
}
