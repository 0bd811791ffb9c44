/*
 * Reads a long-lived HTTP response on a service thread and feeds the growing text to a LineParser,
 * keeping only the part the parser has not consumed. processLoop first lets an optional
 * HeaderModifier rewrite the headers and then opens the connection through NetworkUtils. It calls
 * onStreamStart even when opening failed, reads until the thread stops or the stream ends, then
 * disconnects and calls onStreamEnd. Two DelayedTaskSchedulers act as watchdogs: the heartbeat
 * task ends the stream and calls the CloseCallback, and the timeout task restarts the reader.
 * Listener callbacks and setters synchronize on this object.
 */
package com.ralvevex.ChartProCommon.Service;

import app.market.MarketService;
import com.ralvevex.ChartProCommon.Misc.DelayedTaskScheduler;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.TimerTask;

public class StreamReader extends ServiceThread {
    private String url;
    private Hashtable headers;
    private Hashtable formParams;
    private boolean followRedirects;
    private StreamListener streamListener;
    private LineParser lineParser;
    private CloseCallback closeListener;
    private Throwable error;
    private Object tag;
    private HttpURLConnection httpConnection;
    private boolean running;
    private HeaderModifier headerModifier;
    private MarketService connectionSource;

    /**
     * Armed only by startHeartbeat. If 300000 ms pass with no cancel from stopHeartbeat, start or
     * wakeUp, the task stops or wakes the thread and calls the close callback, but unlike the
     * timeout task it does not start the thread again. The running check turns a late firing after
     * stopHeartbeat into a no-op.
     */
    private DelayedTaskScheduler heartbeatTimer = new DelayedTaskScheduler(300000, new DelayedTaskScheduler.TaskFactory() {
        @Override
        public TimerTask createTask() {
            return new TimerTask() {
                @Override
                public void run() {
                    if (!running) return;

                    try {
                        if (isRunning()) {
                            stop();
                        } else {
                            wakeUp();
                        }
                        notifyCloseListener();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            };
        }
    });
    /**
     * This task runs from timeoutTimer, which is built with 600000 ms (10 min). It stops or wakes
     * the thread and then starts it again through start.
     */
    private DelayedTaskScheduler timeoutTimer = new DelayedTaskScheduler(600000, new DelayedTaskScheduler.TaskFactory() {
        @Override
        public TimerTask createTask() {
            return new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (isRunning()) {
                            stop();
                        } else {
                            wakeUp();
                        }
                        start();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            };
        }
    });

    /**
     * Only stores its arguments; nothing connects until processLoop runs.
     */
    public StreamReader(MarketService connectionSource, String url, Hashtable headers, Hashtable formParams, boolean followRedirects, LineParser parser, HeaderModifier modifier) {
        this.connectionSource = connectionSource;
        this.url = url;
        this.headers = headers;
        this.formParams = formParams;
        this.followRedirects = followRedirects;
        this.lineParser = parser;
        this.headerModifier = modifier;
    }

    /**
     * The listener is read into a local before the call, and because the method is synchronized,
     * setStreamListener waits until the callback returns.
     */
    protected synchronized void notifyStreamStart() {
        StreamListener listener = streamListener;

        if (listener != null) {
            listener.onStreamStart();
        }
    }

    protected synchronized void notifyCloseListener() {
        CloseCallback listener = closeListener;

        if (listener != null) {
            listener.onClose();
        }
    }

    public void stopHeartbeat() {
        if (!running) return;

        running = false;

        heartbeatTimer.cancel();
    }

    public synchronized void setStreamListener(StreamListener listener) {
        streamListener = listener;
    }

    public synchronized void setCloseListener(CloseCallback listener) {
        closeListener = listener;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * running tracks only the heartbeat and is separate from the thread's isRunning, so repeated
     * calls reschedule the timer just once.
     */
    public void startHeartbeat() {
        if (running) return;

        running = true;

        heartbeatTimer.reschedule();
    }

    @Override
    protected void processLoop() {
        try {
            if (headerModifier != null) {
                // The result replaces the stored headers, so each later run passes the previous
                // result back into the modifier; if the modifier throws, the old headers are kept.
                headers = headerModifier.modify(headers);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        error = null;
        try {
            httpConnection = NetworkUtils.openConnection(connectionSource, url, headers, followRedirects, true, formParams, false);
        } catch (Throwable ex) {
            ex.printStackTrace();
            httpConnection = null;
            error = ex;
        }

        // Called whether or not the connection opened, so a listener can check getError;
        // onStreamEnd follows only when a connection exists.
        notifyStreamStart();

        // The loop and the finally block work on this local, so both act on the connection opened
        // in this run.
        HttpURLConnection connection = httpConnection;
        if (connection != null) {
            StringBuilder data = new StringBuilder();

            try {
                InputStream stream = connection.getInputStream();
                InputStreamReader reader = new InputStreamReader(stream);
                // Each read fills at most 1 Mi characters.
                int MAXBUFFERSIZE = 1024 * 1024;
                char buffer[] = new char[MAXBUFFERSIZE];
                int read;

                while (isRunning()) {
                    read = reader.read(buffer);
                    if (read < 0) {
                        break;
                    } else if (read > 0) {
                        data.append(buffer, 0, read);

                        String currentData = data.toString();
                        // The parser receives everything buffered so far, including the unconsumed
                        // tail of earlier reads, and returns how many leading characters it used.
                        // Example: with "a\nb" buffered and a return of 2, only "b" stays and is
                        // extended by the next read.
                        int skip = lineParser.parse(currentData);

                        // drop what the parser has consumed
                        if (skip > 0) {
                            data.delete(0, skip);
                        }

                        // discard unparsed data once it grows past 32 MB
                        if (data.length() > MAXBUFFERSIZE << 5) {
                            data = new StringBuilder();
                        }
                    } else {
                        Thread.sleep(100);
                    }
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } catch (Throwable ex) {
                ex.printStackTrace();
                // Any failure other than an interrupt, while still running, reschedules the timeout
                // task, which restarts the reader.
                if (isRunning()) {
                    timeoutTimer.reschedule();
                }
            } finally {
                connection.disconnect();
            }
            notifyStreamEnd();
        }
    }

    /**
     * Both watchdogs are cancelled after the thread starts, so a restart by the timeout task
     * leaves neither timer pending.
     */
    @Override
    public void start() {
        super.start();
        try {
            timeoutTimer.cancel();
            heartbeatTimer.cancel();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Disconnecting closes the stream the reading loop is blocked on; errors here are printed
     * rather than passed to the caller.
     */
    @Override
    protected void wakeUp() {
        try {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            timeoutTimer.cancel();
            heartbeatTimer.cancel();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public Throwable getError() {
        return error;
    }

    public Object getTag() {
        return tag;
    }

    protected synchronized void notifyStreamEnd() {
        StreamListener listener = streamListener;

        if (listener != null) {
            listener.onStreamEnd();
        }
    }

    public interface StreamListener {
        void onStreamStart();
        void onStreamEnd();
    }

    public interface LineParser {
        int parse(String data);
    }

    public interface CloseCallback {
        void onClose();
    }

    public interface HeaderModifier {
        Hashtable modify(Hashtable headers);
    }

}
