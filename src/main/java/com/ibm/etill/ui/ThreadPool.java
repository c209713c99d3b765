package com.ibm.etill.ui;

import java.util.Properties;
import java.util.Vector;

//=============================================================================
//== CLASS ThreadPool
//=============================================================================

public class ThreadPool {

    private static final String COPYRIGHT = " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";


    //----------------------------------------------------------------------------
    //--
    //-- Description:
    //--
    //--    An instance of this class holds a fixed set of started CALThreads
    //--    that are handed out and returned.
    //--
    //-----------------------------------------------------------------------------


  //=============================================================================
  //== ATTRIBUTES
  //=============================================================================

    Vector availableThreads;
    //== ThreadPool holds a list of Threads which can be used over and over again.

    private static final int THREADS_PER_POOL = 5;

  //=============================================================================
  //== CONSTRUCTORS
  //=============================================================================

  //----------------------------------------------------------------------------
  //-- PURPOSE
  //--
  //--   Creates and starts THREADS_PER_POOL CALThreads.
  //--
  //-----------------------------------------------------------------------------

  public ThreadPool( Properties properties ) throws Exception {
    super( );

    CALThread calThread;

    availableThreads = new Vector( );
    //== Creates a Vector to hold the Threads


   for (int i = 0; i < THREADS_PER_POOL; i++){
        // All five threads are created and started up front. An exception from any of them
        // propagates out of the constructor.
        calThread = new CALThread(properties);
        //== Creates a new Thread, passes down the properties

        calThread.start();
        //== Run this Thread.

        availableThreads.addElement(calThread);
        //== Adds this Thread to this ThreadPool
      }

  }
 /** * Description:
  *    Get a thread from this Pool, waiting until one is available.
  *
  */
  public synchronized CALThread getThread() {
  //== Get one CALThread from this ThreadPool

    while (availableThreads.size() == 0) {
     //== If there are no CALThreads available

        try {
            // wait() releases the pool's monitor. An interrupt is swallowed and the loop checks
            // again, so getThread returns only once it holds a thread.
            this.wait();
        } catch (InterruptedException e) {
            // NOP
        }
       //== The calling thread waits until another thread releases a
       //== CALThread and calls notifyAll( ).
    }

    // Threads are taken from the front while releaseThread appends to the end, so idle threads are
    // handed out in FIFO order.
    CALThread calThread = (CALThread)availableThreads.firstElement();
    //== Get the first CALThread from this ThreadPool

    availableThreads.removeElement(calThread);
    //== Remove this CALThread from the ThreadPool

    return calThread;
  }
/** * Description:
  *    Release a CALThread to the pool.
  *
  */

  public synchronized void releaseThread(CALThread calThread) {
    // A thread belongs to its caller from getThread until it is passed back here. notifyAll wakes
    // every waiter, and each one rechecks the size, so only as many proceed as there are threads.
    availableThreads.addElement(calThread);
    //== Add this CALThread to this ThreadPool
    this.notifyAll();
    //== Wakes up all threads waiting in getThread( ).
  }

}
