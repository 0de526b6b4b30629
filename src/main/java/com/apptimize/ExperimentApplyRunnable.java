/*
 * Applies pending experiment state once its images are ready: it reads the client's active
 * experiments, stops with a forced info log if the tracker's images are not loaded for them, and
 * otherwise updates the id generator with the same list. Only when applyImmediately is true does
 * it go on to dispatch an ExperimentApplyTask to the activity through the tracker's dispatcher.
 * The log text is built once in the static initializer by a per-character XOR pass.
 */
package com.apptimize;

import java.util.List;

class ExperimentApplyRunnable extends DebugFlags
{
    final VisualChangeTracker tracker;
    final boolean applyImmediately;
    private static final String LOG_MESSAGE;

    // Decodes the XOR-obfuscated string constant.
    static
    {
        // Keys cycle 113, 42, 97, 117, 100 by index % 5; for example index 6 gives 6 % 5 = 1 and
        // key 42. Each outer pass rewrites exactly one character until index reaches the array
        // length.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        int phase;
        if (length == 1) {
            phase = 0;
        } else {
            phase = 1;
        }
        while (true) {
            if (phase == 0) {
                char[] target = buffer;
                int position = index;
                while (true) {
                    char ch = target[position];
                    int key;
                    switch (index % 5) {
                        case 0:
                            key = 113;
                            break;
                        case 1:
                            key = 42;
                            break;
                        case 2:
                            key = 97;
                            break;
                        case 3:
                            key = 117;
                            break;
                        default:
                            key = 100;
                            break;
                    }
                    target[position] = (char) (ch ^ key);
                    index++;
                    if (limit != 0) {
                        break;
                    }
                    target = buffer;
                    position = limit;
                }
                phase = 1;
                continue;
            }
            // The interned text is assigned only after every character has been rewritten.
            if (limit <= index) {
                String decoded = new String(buffer).intern();
                LOG_MESSAGE = decoded;
                break;
            }
            phase = 0;
        }
    }

    ExperimentApplyRunnable(VisualChangeTracker tracker, boolean applyImmediately)
    {

        this.tracker = tracker;
        this.applyImmediately = applyImmediately;
    }

    @Override
    public void run()
    {
        // The list is read once and used for both the load check and the id update, so both steps
        // work from the same reference.
        List activeExperiments = tracker.client.getActiveExperiments();
        if (!tracker.images.isLoaded(activeExperiments)) {
            /*
             * We aren't applying the pending experiment.
             */
            ApptimizeLog.infoForced(VisualChangeTracker.logTag, LOG_MESSAGE);
            return;
        }

        // Runs whether or not applyImmediately is set; only the dispatch below depends on that
        // flag.
        tracker.idGenerator.update(activeExperiments);

        if (applyImmediately) {
            // The task receives this runnable as its argument, which carries the tracker and the
            // flag.
            tracker.dispatcher.dispatchToActivity(new ExperimentApplyTask(this));
        }
    }
}
