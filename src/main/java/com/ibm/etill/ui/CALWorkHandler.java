package com.ibm.etill.ui;

import com.ibm.etill.framework.log.Trace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a unit of work which relates to CAL operations. Each
 * CALWorkItem is handed to its own thread from a thread pool so that the
 * individual CAL commands run concurrently instead of one at a time; the
 * results are collected as the threads finish.
 */
public class CALWorkHandler extends Thread {
    
    private static final String COPYRIGHT = " Licensed Materials - Property of Sample Vendor (c) Copyright Sample Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";
    
    private ThreadPoolManager threadPoolManager;
    private Vector calWorkItems = null;         // contains CALWorkItems
    private ThreadPool threadPool = null;
    private Hashtable results = null;
    private CALWorkHandlerResults cwhResults;

    /**
     * The results table is shared with cwhResults, so the results object sees entries as they
     * arrive.
     */
    public CALWorkHandler(Vector calWorkItems, ThreadPoolManager threadPoolManager) throws Exception {
        this.calWorkItems = calWorkItems;
        this.threadPoolManager = threadPoolManager;
        this.threadPool = threadPoolManager.getThreadPool();
        results = new Hashtable(); // responses or exceptions, keyed by CALWorkItem
        cwhResults = new CALWorkHandlerResults(calWorkItems.size(), results);
    }
    
    /**
     * Called from the worker threads. It stores the result, returns the thread to the pool and
     * wakes anyone in waitForAllResults.
     */
    public synchronized void setResult(CALWorkItem calWorkItem, Object result, CALThread calThread) {
        results.put(calWorkItem, result);
        threadPool.releaseThread(calThread);
        notifyAll();
    }

    private synchronized boolean waitForAllResults() {
        // Finished means one result per item. Results are keyed by the item object, so the same
        // item listed twice yields one entry and this count is never reached.
        while (results.size() < calWorkItems.size()) {
            try {
                wait();
            } catch(InterruptedException ie) {
                // On interrupt it gives up waiting and returns false. In run the pool is then
                // released anyway.
                return false;
            }
        }
        return true;
    }

    public void run() {
        // hand each work item to a thread from the pool
        Enumeration workItemEnum = calWorkItems.elements();
        while (workItemEnum.hasMoreElements()) {
            CALThread thread = threadPool.getThread();
            CALWorkItem workItem = (CALWorkItem) workItemEnum.nextElement();
            thread.doWork(workItem, this);
        }
        waitForAllResults();
        // The pool goes back to the manager only after all results are in.
        threadPoolManager.releaseThreadPool(threadPool);
    }

    public CALWorkHandlerResults getResults( boolean isBlocking ) {
        if (Trace.isAnyoneTracing())
            Trace.traceDebug("MPFUI", "CALWorkHandler: about to block.");
        // A non-blocking call may return results that are still partial; isOperationFinished tells
        // whether all items are done.
        if (isBlocking)
           waitForAllResults();
        if (Trace.isAnyoneTracing())
           Trace.traceDebug("MPFUI", "CALWorkHandler: finished blocking");
        return cwhResults;
    }
    
    public String toString() {
        return "CALWorkHandler containing "+calWorkItems.size()+" CALWorkItems and "+results.size()+" results";
    }
}
