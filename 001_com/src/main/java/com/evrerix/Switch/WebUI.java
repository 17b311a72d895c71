package com.evrerix.Switch;

import com.evrerix.util.InterruptedOperationException;
import com.evrerix.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * WebUI provides mechanisms for getting information about Sixnet switches via
 * the switch's web server, that is the CGI scripts.
 *
 */
public class WebUI {
    /**
     * Download the configuration from the switch's web interface.
     *
     * @param address  The address to connect to.
     * @param username The username to authenticate with.
     * @param password The password to authenticate with.
     * @return The switch's configuration.
     * @throws IOException If there are problems communicating with the switch.
     */
    public static SwitchConfig readSwitchConfig(String address,
                                                String username, String password)
            throws IOException {
        URI postURI;
        try {
            postURI = new URI("http://" + address + "/cgi-bin/cfgcommit.cgi");
        } catch (URISyntaxException use) {
            throw new IOException("Bad switch address '" + address + "': " +
                    use.getMessage(), use);
        }
        
        HttpURLConnection post;

        // This is the value to use with cfgtype to retrieve a file
        final int TGZ = 1;

        String postdoc = "savenw=1&cfgtype=" + TGZ +
                         "&cfgtime=2000-1-1+12%3A0%3A0";
        
        post = (HttpURLConnection) postURI.toURL().openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setFixedLengthStreamingMode(postdoc.length());
        setupAuthorization(post, username, password);
        
        post.connect();
        
        // Write the parameters
        post.getOutputStream().write(postdoc.getBytes());
        
        // Read in the response
        if (post.getResponseCode() != 200) {
            post.disconnect();
            throw new IOException("Cannot access web server on switch " +
                    "with address " + address + ", response was \"" +
                    post.getResponseMessage() + "\"");
        }
        
        // The response body itself is not needed
        Utils.readToEOF(post.getInputStream());
        post.disconnect();
        
        // TODO: Wait while the config is being built

        // Download the config
        URI getURI;
        try {
            getURI = new URI("http://" + address + "/cgi-bin/cfgdl.cgi");
        } catch (URISyntaxException use) {
            throw new IOException("Bad switch address '" + address + "': " +
                    use.getMessage(), use);
        }

        HttpURLConnection get = (HttpURLConnection)
                getURI.toURL().openConnection();
        setupAuthorization(get, username, password);
        get.connect();
        
        if (get.getResponseCode() != 200) {
            get.disconnect();
            throw new IOException("Cannot access web server on switch " +
                    "with address " + address + ", response was \"" +
                    get.getResponseMessage() + "\"");
        }

        // The SwitchConfig constructor decodes the configuration
        InputStream in = get.getInputStream();
        SwitchConfig newConfig = new SwitchConfig(in);
        Utils.readToEOF(in);
        get.disconnect();
        
        return newConfig;
    }

    /**
     * Upload the configuration to the switch's web interface.
     *
     * @param config The configuration to upload.
     * @param address The address to connect to.
     * @param username The username to authenticate with.
     * @param password The password to authenticate with.
     * @throws IOException If there are problems communicating with the
     * switch.
     */
    public static void writeSwitchConfig(SwitchConfig config, String address,
                                         String username, String password)
            throws IOException {
        URI postURI;
        try {
            postURI = new URI("http://" + address + "/cgi-bin/cfgul.cgi");
        } catch (URISyntaxException use) {
            throw new IOException("Bad switch address '" + address + "': " +
                    use.getMessage(), use);
        }

        HttpURLConnection post = (HttpURLConnection)
                postURI.toURL().openConnection();
        post.setRequestMethod("POST");
        String boundary = "----------------" + System.currentTimeMillis();

        post.setRequestProperty("Content-Type",
                                "multipart/form-data; boundary=" + boundary);
        
        String prefix =
            "--" + boundary + "\r\n" +
            "Content-Disposition: form-data; name=\"upload\"; " +
                "filename=\"switchcfg.tgz\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n";
        
        String inner =
            "\r\n--" + boundary + "\r\n" +
            "Content-Disposition: form-data; name=\"cfgtype\"\r\n\r\n" +
            "SubmitType\r\n";
        
        String postfix = "--" + boundary + "--";

        byte[] data = config.getData();

        post.setFixedLengthStreamingMode(prefix.length() + data.length +
                                         inner.length() + postfix.length());
        post.setDoOutput(true);
        setupAuthorization(post, username, password);
        post.connect();
        
        OutputStream out = post.getOutputStream();
        out.write(prefix.getBytes());
        out.write(data);
        out.write(inner.getBytes());
        out.write(postfix.getBytes());
        
        // Wait for the switch to finish processing
        if (post.getResponseCode() != 200) {
            post.disconnect();
            throw new IOException("Cannot access web server on switch " +
                    "with address " + address + ", response was \"" +
                    post.getResponseMessage() + "\"");
        }
        
        Utils.readToEOF(post.getInputStream());
        post.disconnect();
        
        // Tell the switch to move the uploaded config to flash
        URI postURI2;
        try {
            postURI2 = new URI("http://" + address + "/cgi-bin/cfgcommit.cgi");
        } catch (URISyntaxException use) {
            throw new IOException("Bad switch address '" + address + "': " +
                    use.getMessage(), use);
        }
        
        URL url = postURI2.toURL();
        
        int timeout = 60000;
        
        // Retry with a longer read timeout each time the switch does not answer
        while (true) {
            try {
                post = (HttpURLConnection) url.openConnection();
                post.setReadTimeout(timeout);
                
                String postprefix = "savenw=1&cfgtype=2&cfgtime=2000-1-1+12%3A0%3A0";
                
                post.setRequestMethod("POST");
                post.setDoOutput(true);
                post.setFixedLengthStreamingMode(postprefix.length());
                setupAuthorization(post, username, password);
                
                post.connect();
                
                // Write the parameters
                post.getOutputStream().write(postprefix.getBytes());
                // TODO: Verify this shouldn't be tested during read
                
                // Wait for the switch to commit the config
                if (post.getResponseCode() != 200) {
                    post.disconnect();
                    throw new IOException("Cannot access web server on switch " +
                            "with address " + address + ", response was \"" +
                            post.getResponseMessage() + "\"");
                }
                
                String response = Utils.returnToEOF(post.getInputStream());
                post.disconnect();
                
                int alert = response.toLowerCase().indexOf("alert");
                
                if (alert > -1) {
                    // Something went wrong, find out what
                    String goodRest = response.substring(alert + "alert".length());
                    
                    int apos1 = goodRest.indexOf('\'');
                    int apos2 = goodRest.indexOf('"');
                    int quote;
                    char usedQuote;
                    
                    if (apos1 == -1) {
                        quote = apos2;
                        usedQuote = '"';
                    } else if (apos2 == -1) {
                        quote = apos1;
                        usedQuote = '\'';
                    } else if (apos1 < apos2) {
                        quote = apos1;
                        usedQuote = '\'';
                    } else {
                        quote = apos2;
                        usedQuote = '"';
                    }
                    
                    String message =
                        goodRest.substring(quote + 1,
                                           goodRest.indexOf(usedQuote, quote + 1));
                    
                    // Report the failure
                    throw new IOException("Bad response from server: " + message);
                } else {
                    // No alert box came up, the world is good
                    break;
                }
            } catch (SocketTimeoutException ste) {
                post.disconnect();
                
                if (timeout < 90000) {
                    timeout += 30000;
                    continue;
                } else {
                    throw new IOException("No HTTP response");
                }
            }
        }
    }

    /**
     * Get the number of ports that a switch has. This scans the port status
     * page for references to successive ports, starting at port 1, and stops
     * at the first port that is not found.
     *
     * @param address The address to connect to.
     * @param username The username to authenticate with.
     * @param password The password to authenticate with.
     * @return The maximum valid port number.
     * @throws IOException If there are communication problems.
     */
    public static int getPortCount(String address, String username,
                                   String password)
            throws IOException {
        URI getURI;
        try {
            getURI = new URI("http://" + address + "/cgi-bin/portstat.cgi");
        } catch (URISyntaxException use) {
            throw new IOException("Bad switch address '" + address + "': " +
                    use.getMessage(), use);
        }
        
        HttpURLConnection get = (HttpURLConnection)
                getURI.toURL().openConnection();
        setupAuthorization(get, username, password);
        get.connect();
        
        if (get.getResponseCode() != 200) {
            get.disconnect();
            throw new IOException("Cannot access web server on switch " +
                    "with address " + address + ", response was \"" +
                    get.getResponseMessage() + "\"");
        }

        // Skip text until we find a reference to the next port, giving up
        //   when we get an exception
        InputStream in = get.getInputStream();
        int portNum = 1;

        try {
            while (true) {
                Utils.readUntil(in, "port_" + portNum);
                portNum++;
            }
        } catch (IOException ioe) {
            // We have all of the data on the inputstream, clean up
            portNum--; // We never found this one

            Utils.readToEOF(in);
            get.disconnect();

            return portNum;
        }
    }
    
    /**
     * Get the current firmware version running on the switch, as shown on the
     * system information page.
     *
     * @param address The address to connect to.
     * @param username The username to authenticate with.
     * @param password The password to authenticate with.
     * @return The switch's firmware version.
     * @throws IOException If there are communication problems.
     */
    public static String getFirmwareVersion(String address, String username,
                                            String password)
            throws IOException {
        URI getURI;
        try {
            getURI = new URI("http://" + address + "/cgi-bin/sysinfo.cgi");
        } catch (URISyntaxException use) {
            throw new IOException("Bad switch address '" + address + "': " +
                    use.getMessage(), use);
        }
        
        HttpURLConnection get = (HttpURLConnection)
            getURI.toURL().openConnection();
        get.setReadTimeout(30000);
        setupAuthorization(get, username, password);
        
        try {
            get.connect();
            
            if (get.getResponseCode() != 200) {
                get.disconnect();
                throw new IOException("Cannot access web server on switch " +
                        "with address " + address + ", response was \"" +
                        get.getResponseMessage() + "\"");
            }
        } catch (SocketTimeoutException ste) {
            throw new IOException("The switch did not respond after 30 seconds",
                                  ste);
        }
        
        String page = "Firmware revision";
        
        InputStream in = get.getInputStream();
        Utils.readUntil(in, page);
        Utils.readUntil(in, "<td>");
        
        String firmVer = Utils.returnUntil(in, "</td>");
        Utils.readToEOF(in);
        get.disconnect();
        
        return firmVer;
    }
    
    /**
     * Fetch a bunch of information about the switch at the given IP address.
     *
     * @param ip The IP address to connect to.
     * @param username The username to authenticate with.
     * @param password The password to authenticate with.
     * @return The switch's current version information.
     * @throws IOException If there are communication problems.
     */
    public static SwitchInfo getSwitchInfo(String ip, String username,
                                           String password) throws IOException {
        URI getURI;
        try {
            getURI = new URI("http://" + ip + "/cgi-bin/getinfo.cgi");
        } catch (URISyntaxException use) {
            throw new IOException("Bad switch address '" + ip + "': " +
                    use.getMessage(), use);
        }

        HttpURLConnection get = (HttpURLConnection)
            getURI.toURL().openConnection();
        get.setReadTimeout(30000);
        setupAuthorization(get, username, password);
        
        try {
            get.connect();

            if (get.getResponseCode() != 200) {
                get.disconnect();
                throw new IOException("Cannot access web server on switch " +
                    "with address " + ip + ", response was \"" +
                    get.getResponseMessage() + "\"");
            }
        } catch (SocketTimeoutException ste) {
            throw new IOException("The switch did not respond after 30 seconds");
        }

        String contents = Utils.returnToEOF(get.getInputStream());
        
        if (Thread.interrupted()) { throw new InterruptedOperationException(); }

        StringTokenizer st = new StringTokenizer(contents, "&");

        String archName = null;
        String rev = null;
        String letter = null;
        String type = null;

        while (st.hasMoreTokens()) {
            if (Thread.interrupted()) { throw new InterruptedOperationException(); }

            // Parse (foo) (=bar)
            StringTokenizer innerST =
                new StringTokenizer(st.nextToken(), "=");

            String name = innerST.nextToken();
            String value = null;

            if (innerST.hasMoreTokens()) {
                value = innerST.nextToken();

                if (name.equalsIgnoreCase("sxid")) {
                    if (innerST.hasMoreTokens()) {
                        // The value itself contains an '='; use the part
                        // after it
                        value = innerST.nextToken();
                    }

                    if (value.equalsIgnoreCase("Unknown")) {
                        // The switch could not report its architecture
                        archName = "Unknown";
                    } else {
                        // If the value is not "UNKNOWN", we have the good
                        // stuff
                        archName = value.substring(value.indexOf("_") + 1);
                        if (archName.indexOf(".") != -1) {
                            archName = archName.substring(0, archName.indexOf("."));
                            letter = value.substring(value.indexOf(".") + 1);
                        } else {
                            letter = "";
                        }
                    }
                } else if (name.equalsIgnoreCase("fwRev")) {
                    rev = value;
                } else if (name.equalsIgnoreCase("boardId")) {
                    String tmp = value.toLowerCase();
                    type = tmp.substring(tmp.indexOf("sxni"));
                }
            }
        }

        SwitchInfo info = new SwitchInfo(archName, rev, letter, type);
        get.disconnect();

        if (info.architecture == null) {
            throw new IOException("Unable to determine architecture of switch");
        }

        // Try to get the arch tag
        info.getArchTag();
        return info;
    }
    
    /**
     * Ask a switch to download and apply a patch from a TFTP server. The switch
     * will stay connected to this connection, and the call will not terminate,
     * until the process has completed.
     *
     * @param address The IP address of the switch.
     * @param tftpServer The IP address of the TFTP server.
     * @param fileName The name of the patch file on the server.
     * @param username The username to authenticate with.
     * @param password The password to authenticate with.
     * @throws IOException If there is no connection to the switch, or if the
     * patch cannot successfully be applied.
     */
    public static void applyTFTPPatch(String address, String tftpServer,
                                      String fileName, String username,
                                      String password)
            throws IOException {
        URI postURI;
        try {
            postURI = new URI("http://" + address + "/cgi-bin/updcommit.cgi");
        } catch (URISyntaxException use) {
            throw new IOException("Bad switch address '" + address + "': " +
                    use.getMessage(), use);
        }
        
        HttpURLConnection post = (HttpURLConnection)
            postURI.toURL().openConnection();
        
        String params = String.format("tftp=%s&file=%s", tftpServer,
                                      URLEncoder.encode(fileName, "UTF-8"));
        
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setFixedLengthStreamingMode(params.length());
        post.setReadTimeout(60000);
        setupAuthorization(post, username, password);
        
        try {
            post.connect();
            
            post.getOutputStream().write(params.getBytes());
            
            if (post.getResponseCode() != 200) {
                post.disconnect();
                throw new IOException("Cannot access web server on switch " +
                                      "with address " + address + ", response was \"" +
                                      post.getResponseMessage() + "\"");
            }
        } catch (SocketTimeoutException ste) {
            throw new IOException("The switch did not respond after one minute.");
        }
        
        Utils.readToEOF(post.getInputStream());
        post.disconnect();
    }

    private static void setupAuthorization(HttpURLConnection con,
                                           String username,
                                           String password) {
        con.setRequestProperty("Authorization",
                               "Basic " +
                               Utils.encode64(
                                       (username + ":" + password).getBytes()));
    }
}
