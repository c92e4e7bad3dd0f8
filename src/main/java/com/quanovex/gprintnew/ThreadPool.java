package com.quanovex.gprintnew;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread that runs the connect and print tasks in the order they are added.
 */
public class ThreadPool {
    private static ThreadPool instantiation;
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized ThreadPool getInstantiation() {
        if (instantiation == null) {
            instantiation = new ThreadPool();
        }
        return instantiation;
    }

    public void addTask(Runnable task) {
        executor.execute(task);
    }
}
