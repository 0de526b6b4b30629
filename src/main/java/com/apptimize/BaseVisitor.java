package com.apptimize;

/**
 * A helper base class for {@link RecordVisitor}s.
 * <p>
 * Defines all the {@link RecordVisitor#visit} methods to call
 *  {@link BaseVisitor#visit(TypedRecord)} and return <code>true</code>.
 */
public abstract class BaseVisitor implements RecordVisitor {
    public abstract void visit(TypedRecord record);
    
    @Override
    public boolean visit(ViewChangeRecord changeRecord) {
        visit((TypedRecord) changeRecord);
        return true;
    }

    @Override
    public boolean visit(ScrollRecord scrollRecord) {
        visit((TypedRecord) scrollRecord);
        return true;
    }

    @Override
    public boolean visit(GestureRecord gestureRecord) {
        visit((TypedRecord) gestureRecord);
        return true;
    }

    @Override
    public boolean visit(TransitionRecord transitionRecord) {
        visit((TypedRecord) transitionRecord);
        return true;
    }

    @Override
    public boolean visit(NetworkRecord networkRecord) {
        visit((TypedRecord) networkRecord);
        return true;
    }

    @Override
    public boolean visit(LayoutRecord conditionRecord) {
        visit((TypedRecord) conditionRecord);
        return true;
    }

    @Override
    public boolean visit(ScreenRecord screenRecord) {
        visit((TypedRecord) screenRecord);
        return true;
    }

    @Override
    public boolean visit(ErrorRecord error) {
        visit((TypedRecord) error);
        return true;
    }
}
