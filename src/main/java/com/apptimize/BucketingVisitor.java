/*
 * Computes a hash bucket from its key and value whenever the walk reaches a HashBucketConfig. It
 * keeps that bucket in matchId only while the children below that config are visited, so readers
 * such as BucketRangeEvaluator see the bucket of the nearest enclosing config. Event items and
 * experiment records pass through with no work.
 */
package com.apptimize;

class BucketingVisitor extends VisitorChain {
    private final String key;

    private final String value;

    /**
     * Null outside a HashBucketConfig visit, and also null when the config gives no bucket.
     */
    Integer matchId = null;

    public BucketingVisitor(String key, String value, RecordVisitor recordVisitor) {
        super(recordVisitor);
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean visit(EventItem item) {
        return true;
    }

    @Override
    public boolean visit(ExperimentRecord experiment) {
        return true;
    }

    @Override
    public boolean visit(HashBucketConfig hashBucket) {
        // The earlier value is restored in finally, so a nested config's bucket never leaks to its
        // siblings, even if a child visit throws.
        Integer previous = this.matchId;
        try {
            this.matchId = hashBucket.bucket(this.key, this.value);
            if (this.matchId == null) {
                ApptimizeLog.debugForced(EventQueueRunner.tag, MESSAGE);
                // With no bucket, the children are not visited and the method returns false
                // instead of descending.
                return false;
            }
            super.visit(hashBucket);
        } finally {
            this.matchId = previous;
        }
        return true;
    }


    /**
     * Built once at class load by XOR-ing each character with a key that cycles every five
     * positions; it is logged when no bucket is found.
     */
    private static final String MESSAGE;

    // Decodes the XOR-obfuscated message.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        MESSAGE = new String(chars).intern();
    }

}
