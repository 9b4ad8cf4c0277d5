/*
 * Makes threads wait until data initialization has finished. ensureInitialized returns at once
 * when markInitialized has already run or when the caller is inside asInitThread. Otherwise it
 * loads a class by name and blocks on the DataInit class monitor until markInitialized sets the
 * shared flag and wakes all waiters.
 */
package com.fensavio.platform.fcdata;

public class DataInit {
    // Loading FCFS starts the initialization; other threads wait until it is marked done.
    
    static void ensureInitialized() {
        if (!isInitialized())
            if (!inInitThread())
                try {
                    Class.forName("com.fensavio.platform.fcfs.FCFS");
                    awaitInitialized();
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
    }
    
    /**
     * Per-thread flag that is true only while asInitThread runs its Runnable, so code run by the
     * initializer can call ensureInitialized without waiting on itself.
     */
    private static ThreadLocal<Boolean> inInitThread = new ThreadLocal<>();
    
    public static void asInitThread(Runnable r) {
        try {
            inInitThread.set(true);
            r.run();
        } finally {
            // Cleared in finally, so an exception thrown by r does not leave this thread marked.
            inInitThread.set(false);
        }
    }
    
    private static boolean inInitThread() {
        // equals treats the null of a thread that never called asInitThread as false.
        return Boolean.TRUE.equals(inInitThread.get());
    }
    
    private static boolean initialized = false;
    
    private static synchronized boolean isInitialized() {
        return initialized;
    }
    
    public static synchronized void markInitialized() {
        initialized = true;
        DataInit.class.notifyAll();
    }
    
    private static synchronized void awaitInitialized() throws InterruptedException {
        // Re-checked in a loop so that a spurious wakeup does not return early.
        while (!initialized)
            DataInit.class.wait();
    }
    
}
