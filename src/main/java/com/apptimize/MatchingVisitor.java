/*
 * Searches a ConfigNode tree for a node that the wrapped matcher accepts. It checks each node
 * before its children, takes the children in order, and stops at the first true result.
 */
package com.apptimize;

public class MatchingVisitor extends RecordVisitorAdapter
{
    private final RecordVisitor matcher;

    public MatchingVisitor(RecordVisitor matcher)
    {
        this.matcher = matcher;
    }

    @Override
    public boolean visit(ConfigNode node)
    {
        if (node.accept(matcher))
        {
            return true;
        }

        for (ConfigNode child : node.getChildren())
        {
            if (child.accept(this))
            {
                return true;
            }
        }

        return false;
    }
}
