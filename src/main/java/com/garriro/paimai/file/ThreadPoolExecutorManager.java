/*
 * One shared pool of two threads with an unbounded queue, so extra tasks wait instead of being
 * rejected.
 */
package com.garriro.paimai.file;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolExecutorManager {
    private static ExecutorService pool = new ThreadPoolExecutor(2,2,30L, TimeUnit.SECONDS,new LinkedBlockingDeque<Runnable>());

    public static ExecutorService getPool(){
        return pool;
    }
}
