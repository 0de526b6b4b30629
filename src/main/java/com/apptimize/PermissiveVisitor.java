package com.apptimize;

/**
 * A VisitorChain that skips hash-bucket, app-config and rule nodes, and what lies under them.
 */
final class PermissiveVisitor extends VisitorChain {
    PermissiveVisitor(RecordVisitor context) {
        super(context);
    }

    @Override
    public boolean visit(HashBucketConfig hashBucket) {
       return true;
    }

    @Override
    public boolean visit(AppConfig appConfig) {
         return true;
    }

    @Override
    public boolean visit(Rule rule) {
        return true;
    }

}
