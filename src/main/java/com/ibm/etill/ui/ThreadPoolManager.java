package com.ibm.etill.ui;

import java.util.Properties;
import java.util.Vector;

//=============================================================================
//== CLASS ThreadPoolManager
//=============================================================================

public class ThreadPoolManager  {

    private static final String COPYRIGHT = " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";


    //----------------------------------------------------------------------------
    //--
    //-- Description:
    //--
    //--    ThreadPoolManager maintains and controls access to the ThreadPools
    //-- whose CALThreads perform PM requests. It hands out unused ThreadPools
    //-- on request and creates a new one when none is available.
    //--
    //-----------------------------------------------------------------------------


  //=============================================================================
  //== ATTRIBUTES
  //=============================================================================

    Vector availableThreadPools;

    /**
     * Two pools of five started threads each are created at construction.
     */
    private static final int INITIAL_THREADPOOLS = 2;

    private Properties properties;
    //== Passed down to the ThreadPool Constructor



  //=============================================================================
  //== CONSTRUCTORS
  //=============================================================================

  //----------------------------------------------------------------------------
  //-- PURPOSE
  //--
  //--   Creates INITIAL_THREADPOOLS ThreadPools.
  //--
  //-----------------------------------------------------------------------------


  public ThreadPoolManager( Properties properties ) throws Exception {
    super( );

    ThreadPool threadPool;

    // The properties are kept so that extra pools can be built later in getThreadPool.
    this.properties = properties;

    availableThreadPools = new Vector( );

    for (int i = 0; i < INITIAL_THREADPOOLS; i++) {
        threadPool = new ThreadPool(properties);
        //== Create a new ThreadPool with these properties

        availableThreadPools.addElement(threadPool);
    }
  }

/** * Description:
  *    Get an available ThreadPool, or a new one if none is available.
  *
  */
  public synchronized ThreadPool getThreadPool() throws Exception {
    //== Gets the next available thread pool

    ThreadPool threadPool = null;

    // Idle pools are reused in FIFO order. When none is idle, a new pool with five more started
    // threads is built while the manager's lock is held. Pools are never discarded here, so their
    // number only grows.
    if (availableThreadPools.size() >= 1) {
      // FIFO
      threadPool = (ThreadPool)availableThreadPools.firstElement();
      //== Get the first ThreadPool
      availableThreadPools.removeElement(threadPool);
      //== Remove this ThreadPool from the available ones

    } else {

      threadPool = new ThreadPool(properties);
    }

    return threadPool;
  }


  // All threadpools must be released back into the pool when complete.
  public synchronized void releaseThreadPool(ThreadPool threadPool) {
    // The caller has sole use of a pool until it is released here, and it is then appended to the
    // end of the idle list.
    availableThreadPools.addElement(threadPool);
  }


}
