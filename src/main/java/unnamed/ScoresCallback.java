package unnamed;

import java.util.List;

/**
 * Outcome of CustomProgramScoresTask, delivered on the main thread: the loaded
 * CustomProgramSimpleScore list, or a failure.
 */
public interface ScoresCallback {
    void onScoresLoaded(List scores);

    void onFailure();
}
