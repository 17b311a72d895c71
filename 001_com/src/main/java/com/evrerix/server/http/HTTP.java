package com.evrerix.server.http;

import com.evrerix.server.BufferDataSource;
import com.evrerix.server.DataSource;
import com.evrerix.server.FileDataSource;
import com.evrerix.server.TransferObserver;
import com.evrerix.util.InterruptedOperationException;
import com.evrerix.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

/**
 * An HTTP server that is capable of serving {@link DataSource DataSources} to
 * clients.
 *
 */
public class HTTP extends Thread {
    private static Logger logger = Logger.getLogger(Utils.thisClassName());

    public static final int D_MIN_POOL_SIZE = 3;
    public static final int D_MAX_POOL_SIZE = 25;
    /**
     * Idle threads above the core size end after this many milliseconds.
     */
    public static final long D_KEEPALIVE = 30 * 1000; // 30 seconds

    /**
     * Upper bound on each select() wait. run() rechecks running at least this often, so close()
     * can wait about this long before the loop ends.
     */
    private static final long CYCLE_TIME = 3000; // 3 seconds
    /**
     * Progress is reported in blocks of this size; transferProgress counts KiB because it is 1024.
     */
    private static final int BLOCK_SIZE = 1024; // 1 KiB

    /**
     * Hashtable methods are synchronized, so pool threads can look up sources while other threads
     * add or remove them. Keys are looked up by readRequest without a leading slash.
     */
    private Hashtable<String, DataSource> files;

    private volatile boolean running = true;
    private ServerSocketChannel serverChannel;
    private Selector selector;
    private ThreadPoolExecutor executor;

    /**
     * Construct a new {@code HTTP} instance.
     * 
     * @param socketAddress
     *            The socket address (IP and port) to open on.
     * @param socketBacklog
     *            The number of socket connections to queue when we receive them
     *            faster than we can accept them.
     * @param queueCapacity
     *            The maximum number of HTTP hits that can be waiting on a
     *            thread from the thread pool before we start turning new HTTP
     *            hits away.
     * 
     * @throws IOException
     *             If the server socket cannot be opened or otherwise set up.
     */
    public HTTP(InetSocketAddress socketAddress, int socketBacklog,
            int queueCapacity) throws IOException {
        super("HTTP Server on " + socketAddress.toString());
        // A daemon thread does not keep the JVM alive, so the process can exit without calling
        // close().
        setDaemon(true);

        files = new Hashtable<String, DataSource>();

        // ThreadPoolExecutor grows past the core size only when this queue is full. It rejects a
        // connection only when the queue is full and D_MAX_POOL_SIZE threads are busy. With the
        // defaults, 3 threads serve until queueCapacity connections are waiting.
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(
                queueCapacity);

        // Start the core threads right away
        executor = new ThreadPoolExecutor(D_MIN_POOL_SIZE, D_MAX_POOL_SIZE,
                D_KEEPALIVE, TimeUnit.MILLISECONDS, queue, r -> {
                    // Daemon threads too, or the idle core threads would keep the JVM alive
                    Thread t = new Thread(r);
                    t.setDaemon(true);
                    return t;
                });
        executor.prestartAllCoreThreads();

        // First set up the server socket
        serverChannel = ServerSocketChannel.open();
        // A channel must be non-blocking before register() with a selector, or register() throws
        // IllegalBlockingModeException.
        serverChannel.configureBlocking(false);
        // socketBacklog limits connections pending in the OS before accept(); it is separate from
        // queueCapacity, which limits accepted connections waiting for a pool thread.
        serverChannel.socket().bind(socketAddress, socketBacklog);

        // Create a selector for it
        selector = Selector.open();
        // Only the server channel is registered, so every selected key should be an accept; run()
        // logs anything else.
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);
    }

    /**
     * Get the minimum thread pool size.
     * 
     * @see java.util.concurrent.ThreadPoolExecutor#getCorePoolSize()
     */
    public int getMinPoolSize() {
        return executor.getCorePoolSize();
    }

    /**
     * Set the minimum thread pool size.
     * 
     * @see java.util.concurrent.ThreadPoolExecutor#setCorePoolSize(int)
     */
    public void setMinPoolSize(int size) {
        executor.setCorePoolSize(size);
    }

    /**
     * Get the maximum thread pool size.
     * 
     * @see java.util.concurrent.ThreadPoolExecutor#getMaximumPoolSize()
     */
    public int getMaxPoolSize() {
        return executor.getMaximumPoolSize();
    }

    /**
     * Set the maximum thread pool size.
     * 
     * @see java.util.concurrent.ThreadPoolExecutor#setMaximumPoolSize(int)
     */
    public void setMaxPoolSize(int size) {
        executor.setMaximumPoolSize(size);
    }

    /**
     * Get the thread keep-alive time.
     * 
     * @return The keep-alive time, in milliseconds.
     * 
     * @see java.util.concurrent.ThreadPoolExecutor#getKeepAliveTime(java.util.concurrent.TimeUnit)
     */
    public long getThreadKeepalive() {
        return executor.getKeepAliveTime(TimeUnit.MILLISECONDS);
    }

    /**
     * Set the thread keep-alive time.
     * 
     * @param keepalive
     *            The keep-alive time, in milliseconds.
     * 
     * @see java.util.concurrent.ThreadPoolExecutor#setKeepAliveTime(long,
     *      java.util.concurrent.TimeUnit)
     */
    public void setThreadKeepalive(long keepalive) {
        executor.setKeepAliveTime(keepalive, TimeUnit.MILLISECONDS);
    }

    /**
     * Add a file to be shared under a particular name.
     * 
     * @param filename
     *            The name it will have in the shared files hashtable.
     * @param file
     *            The file to share.
     */
    public void addFile(String filename, File file) {
        if (!file.isFile()) {
            throw new IllegalArgumentException("File '" +
                    file.getAbsolutePath() + "' does not exist or is not a " +
                    "file");
        }

        // Only regular files are accepted; directories and missing paths fail here rather than on
        // the first request.
        addFile(filename, new FileDataSource(filename, file));
    }

    /**
     * Add a file to shared files under a particular name.
     * 
     * @param filename
     *            The name it will have in the shared files hashtable.
     * @param data
     *            The file contents to share.
     */
    public void addFile(String filename, byte[] data) {
        addFile(filename, new BufferDataSource(filename, data));
    }

    /**
     * Add a data source to be shared under a particular name.
     * 
     * @param filename
     *            The name it will have in the shared files hashtable.
     * @param source
     *            The {@link DataSource} to share.
     */
    public void addFile(String filename, DataSource source) {
        // Replaces any source already shared under this name. Observers registered on the old
        // source stay with that old object.
        files.put(filename, source);
        logger.info(String.format("Now sharing '%s' (%,d bytes)", filename,
                Integer.valueOf(source.getSize())));
    }

    /**
     * Remove a file from the shared files hashtable.
     * 
     * @param filename
     *            The name to remove.
     */
    public void removeFile(String filename) {
        files.remove(filename);
        logger.info(String.format("No longer sharing '%s'", filename));
    }

    /**
     * Remove all files from the shared files hashtable.
     */
    public void removeAll() {
        files.clear();
        logger.info("No longer sharing any files");
    }

    /**
     * Determine if a particular path maps to a shared file.
     * 
     * @param filename
     *            The path to check.
     * 
     * @return True if the path maps to a shared file, false if not.
     */
    public boolean fileExists(String filename) {
        return files.get(filename) != null;
    }

    /**
     * Determine how many bytes are in a file that is currently being shared
     * with this server.
     * 
     * @param filename
     *            The path of the shared file to look for. It must already exist
     *            in the server, or an exception will be thrown.
     * 
     * @return The number of bytes in that file.
     */
    public int getFileSize(String filename) {
        // Throws NullPointerException if filename is not shared.
        return files.get(filename).getSize();
    }

    /**
     * Add an observer for transfers of a particular file.
     * 
     * @param filename
     *            The file to observe transfers of.
     * @param observer
     *            The observer for events related to transfers of that file.
     */
    public void addObserver(String filename, TransferObserver observer) {
        // You need to call addFile() before you can add an observer
        files.get(filename).addObserver(observer);
    }

    /**
     * Remove an observer for transfers of a particular file.
     * 
     * @param filename
     *            The file to stop observing transfers of.
     * @param observer
     *            The observer to remove.
     */
    public void removeObserver(String filename, TransferObserver observer) {
        DataSource source = files.get(filename);
        if (source == null) {
            // Source not found
            return;
        }

        source.removeObserver(observer);
    }

    @Override
    public void run() {
        running = true;

        // Keep checking for connections until we are shut down
        while (running) {
            int nready;

            // Wait for one or more services to return
            try {
                logger.debug("Waiting for a connection...");
                nready = selector.select(CYCLE_TIME);
            }
            catch (IOException ex) {
                logger.error("Failure in select", ex);
                // A failed select is logged and retried on the next pass; the loop ends only when
                // running is false.
                continue;
            }

            logger.debug("Connections received on " + nready + " channels");

            // If we timed out, then nready == 0
            if (nready == 0) continue;

            Set<SelectionKey> ready = selector.selectedKeys();
            Iterator<SelectionKey> iter = ready.iterator();

            while (iter.hasNext()) {
                SelectionKey key = iter.next();
                // The selector never clears its selected-key set itself; without this remove the
                // same key would be handled again after the next select.
                iter.remove();

                // Start a new HTTP handler to manage just this one connection
                HTTPConnection conn;

                try {
                    SelectableChannel channel = key.channel();

                    if (channel != serverChannel) {
                        // This should never happen
                        logger.error("Unexpected source of selector exit: " +
                                channel.getClass().getName());
                        continue;
                    }

                    SocketChannel sock = serverChannel.accept();
                    // Socket streams need a blocking channel; accept() returns one in blocking
                    // mode whatever the server channel's mode.
                    conn = new HTTPConnection(sock);
                }
                catch (IOException ex) {
                    logger.error("Unable to accept connection", ex);
                    continue;
                }

                try {
                    // Each connection is handled on a pool thread so one slow client does not hold
                    // up accepting others.
                    executor.execute(conn);
                }
                catch (RejectedExecutionException ex) {
                    // Drop the connection
                    logger.warn(
                            "Unable to schedule to handle HTTP connection", ex);
                    try {
                        conn.channel.close();
                    }
                    catch (IOException closeEx) {
                        logger.warn("Unable to close the channel", closeEx);
                    }
                    continue;
                }
            }
        }

        // Once we're done...
        executor.shutdown();
        try {
            serverChannel.close();
        }
        catch (IOException ex) {
            logger.warn("Unable to close the server channel", ex);
        }
        try {
            selector.close();
        }
        catch (IOException ex) {
            logger.warn("Unable to close the selector", ex);
        }
    }

    /**
     * Shut the server down, gracefully. Will not return until the server has
     * been fully shut down. Leaves the data source list untouched.
     */
    public void close() {
        logger.info("Shutting down...");

        running = false;

        try {
            // join() waits for run() to leave its loop and close the server channel, which can
            // take up to about CYCLE_TIME. Connections already handed to the pool are not waited
            // for.
            join();
        }
        catch (InterruptedException ex) {
            // An interrupt while waiting is rethrown unchecked; the server thread may still be
            // running when that happens.
            throw new InterruptedOperationException(ex);
        }

        logger.info("HTTP server shut down");
    }

    /**
     * This class manages a single HTTP connection from a client.
     *
     */
    private class HTTPConnection implements Runnable {
        /**
         * One request per connection: run() always closes the channel when it finishes.
         */
        private SocketChannel channel;

        private InputStream sockIn;
        private OutputStream sockOut;

        /**
         * Both are set by readRequest; sendResponse and the transfer-ended event rely on them
         * being non-null.
         */
        private DataSource file;
        private InputStream fileIn;

        private List<HTTPHeader> requestHeaders;

        /**
         * Construct a new {@code HTTPConnection} to handle a socket connection.
         * The HTTP request and corresponding response will be sent over this
         * connection, and then the connection will be closed.
         * 
         * @param channel
         *            The client's channel.
         * 
         * @throws IOException
         *             If the socket cannot be properly prepared for
         *             transmitting HTTP requests.
         */
        public HTTPConnection(SocketChannel channel) throws IOException {
            requestHeaders = new LinkedList<HTTPHeader>();

            this.channel = channel;

            // Both streams belong to the channel's socket; closing the channel closes them too.
            sockIn = channel.socket().getInputStream();
            sockOut = channel.socket().getOutputStream();

            logger.debug("New HTTP connection from " +
                    channel.socket().getRemoteSocketAddress().toString());
        }

        /**
         * Send the status line and headers of a response.
         * 
         * @param statusCode
         *            The status code to be sent in the response.
         * @param headers
         *            The list of headers to send in the response.
         * 
         * @throws IOException
         *             If the headers cannot be sent for any reason.
         */
        private void sendHeader(StatusCode statusCode, List<HTTPHeader> headers)
                throws IOException {
            StringBuilder sb = new StringBuilder();

            // Write the status line first
            sb.append(String.format("HTTP/1.1 %s\r\n",
                    statusCode.getResponseString()));

            // Write each of the headers
            for (HTTPHeader header : headers) {
                sb.append(header.toString());
                sb.append("\r\n");
            }

            // Finish it off
            sb.append("\r\n");

            logger.debug("Sending HTTP headers:\n" + sb.toString());

            // Convert it to bytes and send it off
            byte[] b = sb.toString().getBytes();
            // Encoded with the platform default charset, so header text outside ASCII depends on
            // that setting.
            sockOut.write(b);
            // Flushed at once so the headers reach the client before the body, which may go
            // through a GZIPOutputStream wrapped around this stream.
            sockOut.flush();
        }

        /**
         * Send an error response to the client and then close the socket.
         * 
         * @param statusCode
         *            The status code to send.
         * 
         * @throws IOException
         *             Always thrown, to indicate that the connection failed.
         */
        private void error(StatusCode statusCode) throws IOException {
            logger.error("HTTP error: " + statusCode.getResponseString());

            // Send an appropriate error
            if (sockOut != null) {
                List<HTTPHeader> headers = new LinkedList<HTTPHeader>();
                // Content-Length 0 tells the client the error response has no body.
                headers.add(new HTTPHeader("Content-Length", "0"));

                // Let sendHeader deal with any exception
                sendHeader(statusCode, headers);

                channel.close();
            }

            // This never returns normally
            throw new IOException("Connection error: " + statusCode.toString());
        }

        /**
         * Read an HTTP request from a client and set up to send the response.
         * 
         * @throws IOException
         *             If the request is malformed or unsupported, the file
         *             cannot be found, or a read fails.
         */
        private void readRequest() throws IOException {
            // Read the request line
            String headerLine = Utils.returnUntil(sockIn, "\n").trim();

            // trim() removes surrounding whitespace, including a \r left before the \n.
            logger.debug("HTTP request line: '" + headerLine + "'");

            // Break up the header line into its components
            StringTokenizer strtok = new StringTokenizer(headerLine, " ");

            String command;
            String path;
            String protocol;

            // Any tokens after the third are ignored; fewer than three is a bad request.
            try {
                command = strtok.nextToken();
                path = strtok.nextToken();
                protocol = strtok.nextToken();
            }
            catch (NoSuchElementException ex) {
                // Bad request
                error(StatusCode.BadRequest);

                // This line will never be executed, as error() will always
                // throw an exception
                return;
            }

            // Method and protocol are compared case-insensitively; only GET over HTTP/1.0 or
            // HTTP/1.1 is served.
            if (!command.equalsIgnoreCase("GET")) {
                // Method not allowed
                error(StatusCode.MethodNotAllowed);
            }

            if (!protocol.equalsIgnoreCase("HTTP/1.0") &&
                    !protocol.equalsIgnoreCase("HTTP/1.1")) {
                // HTTP version not supported
                error(StatusCode.HTTPVersionNotSupported);
            }

            // Determine what filename they're asking for
            URI uri;
            try {
                // getPath() decodes %-escapes and drops any query, so "/fw%20a.bin?x=1" looks up
                // "fw a.bin".
                uri = new URI(path);
            }
            catch (URISyntaxException ex) {
                logger.warn("Bad URI from client", ex);
                error(StatusCode.BadRequest);

                // This line will never be executed, as error() will always
                // throw an exception
                return;
            }
            path = uri.getPath();

            // error() always throws, so the code after each error() call runs only when that check
            // passed; path is non-null below.
            if (path == null) {
                logger.debug("No file name found in URI");
                error(StatusCode.BadRequest);
            }

            // Only one leading slash is removed: "/a" maps to key "a", "//a" to "/a".
            if (path.startsWith("/")) {
                path = path.substring(1);
            }

            file = files.get(path);

            if (file == null) {
                logger.debug("Unable to locate file '" + path + "'");
                error(StatusCode.NotFound);
            }

            try {
                // The stream is opened before the headers are read, so a source that cannot be
                // read is answered with 500 before more input is consumed.
                fileIn = file.getInputStream();
            }
            catch (IOException ex) {
                logger.error("Unable to read from data source", ex);
                error(StatusCode.InternalServerError);
            }

            // Read and store each of the headers
            do {
                // Headers end at the first empty line; lines that HTTPHeader rejects with
                // IllegalArgumentException are skipped.
                headerLine = Utils.returnUntil(sockIn, "\n").trim();

                if (headerLine.length() > 0) {
                    try {
                        logger.debug("HTTP header: '" + headerLine + "'");
                        requestHeaders.add(new HTTPHeader(headerLine));
                    }
                    catch (IllegalArgumentException ex) {
                        // Ignore
                    }
                }
            } while (headerLine.length() > 0);

            // Signal that the transfer has started
            file.fireTransferStarted(channel.socket().getInetAddress());
        }

        /**
         * Determine whether the client can accept GZip-encoded responses.
         * 
         * @return True if the client can accept GZip-encoded responses, false
         *         if not.
         * 
         * @throws IOException
         *             If the client has prevented us from either GZip-encoding
         *             or sending the response 'unencoded'.
         */
        private boolean acceptsGZip() throws IOException {
            HTTPHeader encodingHeader = null;

            // Retrieve the right header
            for (HTTPHeader requestHeader : requestHeaders) {
                if (requestHeader.equals("Accept-Encoding")) {
                    encodingHeader = requestHeader;
                    break;
                }
            }

            // Parse the encodings
            List<HTTPEncoding> encodings;

            if (encodingHeader != null) {
                encodings = HTTPEncoding.parseEncodings(encodingHeader
                        .getValue());
            }
            else {
                // With no Accept-Encoding header the parsed list holds only identity, so the
                // response is sent unencoded.
                encodings = HTTPEncoding.parseEncodings("");
            }

            // Check for an explicit 'gzip' encoding
            boolean identAllowed = false;

            // gzip is chosen whenever gzip or * has a positive q-value, whatever q-value identity
            // has.
            for (HTTPEncoding encoding : encodings) {
                // Favor gzip unless it has a q-value of 0
                if (encoding.getName().equals("gzip") &&
                        (encoding.getQValue() > 0)) {
                    return true;
                }

                // Wildcard catches all
                if (encoding.getName().equals("*") &&
                        (encoding.getQValue() > 0)) {
                    return true;
                }

                // Also check to see if the identity encoding is allowed
                if (encoding.getName().equals("identity") &&
                        (encoding.getQValue() > 0)) {
                    identAllowed = true;
                }
            }

            if (identAllowed) {
                // We can send them 'unencoded'
                return false;
            }

            // If we get this far, then they don't allow any common encodings
            logger
                    .debug("The client does not support gzip or identity "
                            + "transfer encodings");
            // Reached only when neither gzip, * nor identity has a positive q-value; the client
            // gets 412.
            error(StatusCode.PreconditionFailed);

            // Never reached, because error() always throws an exception
            return false;
        }

        /**
         * Create and send the response to the client.
         * 
         * @throws IOException
         *             If the response cannot be successfully sent.
         */
        private void sendResponse() throws IOException {
            List<HTTPHeader> responseHeaders = new LinkedList<HTTPHeader>();

            // Determine if the client will accept a GZip transfer
            boolean clientGZip = acceptsGZip();

            if (clientGZip) {
                // Use explicit GZip
                logger.debug("Using 'gzip' transfer encoding");

                // No Content-Length with gzip: the compressed size is not known until the body is
                // written, so the client detects the end of the body when the connection closes.
                responseHeaders.add(new HTTPHeader("Content-Encoding", "gzip"));
            }
            else {
                // Use no encoding
                logger.debug("Using 'identity' transfer encoding");

                // The source size matches the body only because it is sent unencoded.
                responseHeaders.add(new HTTPHeader("Content-Length", ""
                        + file.getSize()));

                responseHeaders.add(new HTTPHeader("Content-Encoding",
                        "identity"));
            }

            // Send the response
            sendHeader(StatusCode.OK, responseHeaders);

            // Write the body out
            OutputStream sockOut = this.sockOut;

            if (clientGZip) {
                sockOut = new GZIPOutputStream(this.sockOut);
            }

            // Ceiling division: 2500 bytes gives 2 + 1 = 3 blocks; exactly 2048 gives 2.
            int totalBlocks = (file.getSize() / BLOCK_SIZE) +
                    ((file.getSize() % BLOCK_SIZE) == 0 ? 0 : 1);
            InetAddress client = channel.socket().getInetAddress();

            byte[] buffer = new byte[1024]; // 1 KiB
            int len;

            int current = 0;

            // Progress counts whole KiB sent so far, rounded down. After 2500 of 2500 bytes it
            // reports 2 of 3, and the call after the loop reports 3 of 3. With gzip these are
            // source bytes, not bytes on the wire.
            while ((len = fileIn.read(buffer)) != -1) {
                sockOut.write(buffer, 0, len);
                current += len;

                // Signal progress
                file.fireTransferProgress(client, current / BLOCK_SIZE,
                        totalBlocks);
            }

            // finish() writes the gzip trailer without closing the socket stream; the client needs
            // the trailer to decode the full body.
            if (clientGZip) {
                ((GZIPOutputStream) sockOut).finish();
            }

            sockOut.flush();

            // Signal completion
            file.fireTransferProgress(client, totalBlocks, totalBlocks);
        }

        @Override
        public void run() {
            boolean success = false;

            try {
                // Read the entire request
                try {
                    // transferStarted fires only at the end of a successful readRequest.
                    // transferEnded fires only from the finally below, which is reached only after
                    // readRequest returns. So every started event gets exactly one ended event,
                    // and a failed request produces neither.
                    readRequest();
                }
                catch (IOException ex) {
                    // Wrapped so request failures and response failures are distinguished in the
                    // log; the cause is kept.
                    throw new IOException("HTTP request failed: " +
                            ex.getMessage(), ex);
                }

                // Send the response
                try {
                    sendResponse();

                    success = true;
                }
                catch (IOException ex) {
                    throw new IOException("HTTP response failed: " +
                            ex.getMessage(), ex);
                }
                finally {
                    // success stays false if sendResponse throws, including a 412 raised by
                    // acceptsGZip.
                    file.fireTransferEnded(channel.socket().getInetAddress(),
                            success);
                }
            }
            catch (IOException ex) {
                logger.error("HTTP transfer failed", ex);
            }
            finally {
                // Be sure to close the channel at the end
                try {
                    // Runs on every path, including after error() already closed the channel;
                    // closing a closed channel returns immediately.
                    channel.close();
                }
                catch (IOException ex) {
                    logger.warn("Unable to close the channel", ex);
                }
                if (fileIn != null) {
                    try {
                        fileIn.close();
                    }
                    catch (IOException ex) {
                        logger.warn("Unable to close the data source stream", ex);
                    }
                }
            }
        }
    }
}
