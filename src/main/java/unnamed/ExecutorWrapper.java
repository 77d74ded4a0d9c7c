package unnamed;

import java.util.concurrent.ExecutorService;

/** An executor service that its owner shuts down when closed (see ApiCompat.shutdownIfNotTerminated). */
public interface ExecutorWrapper extends ExecutorService {
}
