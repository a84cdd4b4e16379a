package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The executors the playback code hands its work to: one off the main thread, one on it.
 */
public class ThreadPools {
    private static volatile ThreadPools instance;

    public static ThreadPools getInstance() {
        if (instance == null) {
            synchronized (ThreadPools.class) {
                if (instance == null) {
                    instance = new ThreadPools();
                }
            }
        }
        return instance;
    }

    // Daemon threads, so idle workers never keep the process alive.
    private final ExecutorService background = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ThreadPools-background");
        thread.setDaemon(true);
        return thread;
    });

    private final Executor main = command -> new Handler(Looper.getMainLooper()).post(command);

    private ThreadPools() {
    }

    public Executor backgroundExecutor() {
        return background;
    }

    /**
     * Posts each task to the main looper.
     */
    public Executor mainExecutor() {
        return main;
    }
}
