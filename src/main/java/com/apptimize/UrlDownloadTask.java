/*
 * Starts a URL fetch on the downloader's executor, reached through the batch-sync listener. run
 * submits a UrlFetchRunnable built on this task, which carries the URL and callback, under a fixed
 * tag. The static initializer below sets that tag when the class loads, before run can be called.
 */
package com.apptimize;

class UrlDownloadTask extends DebugFlags {
    private static final String urlTag;
    final BatchSyncListener batchSyncListener;
    final String url;
    final FetchCallback callback;

    UrlDownloadTask(BatchSyncListener batchSyncListener, String url, FetchCallback callback) {
        this.batchSyncListener = batchSyncListener;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        ThreadHelper.runOnExecutor(batchSyncListener.downloader.executor, new UrlFetchRunnable(this), urlTag);
    }

    // XOR-decodes the obfuscated tag
    static {
        // Character i is XORed with the key chosen by i % 5, and the string is then interned.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        urlTag = new String(chars).intern();
    }
}
