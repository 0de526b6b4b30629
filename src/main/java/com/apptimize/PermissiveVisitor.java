package com.apptimize;

/**
 * A VisitorChain that skips gesture, transition and error records.
 */
final class PermissiveVisitor extends VisitorChain {
    PermissiveVisitor(RecordVisitor context) {
        super(context);
    }

    @Override
    public boolean visit(GestureRecord gestureRecord) {
       return true;
    }

    @Override
    public boolean visit(TransitionRecord transitionRecord) {
         return true;
    }

    @Override
    public boolean visit(ErrorRecord error) {
        return true;
    }

}
