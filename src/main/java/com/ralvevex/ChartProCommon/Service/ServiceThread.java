/*
 * Runs the subclass's processLoop on one background thread between start and stop, guarded by a
 * running flag the loop is expected to poll; stop clears the flag, calls wakeUp, then interrupts
 * the thread.
 */
package com.ralvevex.ChartProCommon.Service;

public abstract class ServiceThread {
	private Thread thread;
    private boolean running;
    
    
    protected ServiceThread() {
    	super();
    }

    protected abstract void processLoop();
    
    protected Thread getThread() {
    	return thread;
    }
    
    public boolean isRunning() {
    	return running;
    }

    public synchronized void start() {
        if (running)
        	// already started
            return;

        // start
        running = true;
        thread = new Thread(
            new Runnable() {
                @Override
                public void run() {
                	processLoop();
                    synchronized (ServiceThread.this) {
                        // Only the thread still stored in the field clears the flag, so an old
                        // loop that ends after a restart cannot mark the new one stopped.
                        if (thread == Thread.currentThread())
                            running = false;
                    }
                }
            });

        thread.start();
    }

    public synchronized void stop() {
        if (!running)
        	// already stopped
            return;
        
        // tell the loop to stop
        running = false;
        wakeUp();
        
        try {
			thread.interrupt();
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }
    
    protected abstract void wakeUp();
}
