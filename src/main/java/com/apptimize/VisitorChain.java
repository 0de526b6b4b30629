package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * A visitor that hands each record to the {@link StateStack}s registered via
 *  {@link VisitorChain#add(StateStack)}, lets the record accept the context visitor,
 *  visits the record's children with itself, and finally notifies the
 *  {@link StateStack}s again.
 */
public class VisitorChain extends BaseVisitor {
    private final RecordVisitor context;
    private final List<StateStack<?, ?>> visitors = new ArrayList<>();

    public VisitorChain(RecordVisitor context) {
        this.context = context;
    }

    public VisitorChain add(StateStack<?, ?> visitor) {
        visitors.add(visitor);
        return this;
    }

    @Override
    public void visit(ConfigNode record) {
        int flag = StateStack.flag;

        //run the records through all of our state stacks
        for (StateStack visitor: visitors) {
            visitor.push(record);
            if (flag != 0) {
                break;
            }
        }

        //mark off the record before hitting the original context...
        record.accept(context);

        //then let all of the children through
        for (ConfigNode child : record.getChildren()) {
            child.accept(this);
            if (flag != 0) {
                break;
            }
        }
        
        //run one last check...
        for (StateStack visitor : visitors) {
            visitor.pop(record);
            if (flag != 0) {
                break;
            }
        }

        if (DebugFlags.countFlag) {
            flag++;
            StateStack.flag = flag;
        }
    }

}
