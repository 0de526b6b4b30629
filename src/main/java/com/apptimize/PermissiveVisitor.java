package com.apptimize;

/**
 * A VisitorChain that skips gesture, transition and error records.
 */
final class PermissiveVisitor extends VisitorChain {
    PermissiveVisitor(RecordVisitor context) {
        super(context);
    }

    @Override
    public boolean visit(HashBucketConfig gestureRecord) {
       return true;
    }

    @Override
    public boolean visit(AppConfig transitionRecord) {
         return true;
    }

    @Override
    public boolean visit(Rule error) {
        return true;
    }

}
