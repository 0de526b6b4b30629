/*
 * Moves work onto the dispatcher's executor. Running this wrapper does not run the wrapped task
 * directly; it submits a WrappedRunnable built around this object through
 * ThreadHelper.runOnExecutor, labelled with a fixed tag.
 */
package com.apptimize;

class RunnableWrapper extends DebugFlags {
    private static final String taskTag;

    // XOR-decodes the obfuscated tag
    static {
        // The tag is built by XORing character i with the key chosen by i % 5 and then interning
        // the result.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        taskTag = new String(chars).intern();
    }

    final Dispatcher dispatcher;
    final DebugFlags runnable;

    RunnableWrapper(Dispatcher dispatcher, DebugFlags runnable) {
        this.dispatcher = dispatcher;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        ThreadHelper.runOnExecutor(dispatcher.executor, new WrappedRunnable(this), taskTag);
    }
}
