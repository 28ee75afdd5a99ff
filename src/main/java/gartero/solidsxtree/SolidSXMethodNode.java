/*
 * A Method-typed node that records whether the given recoder method is static or final; with a
 * null method both flags stay false.
 */
package gartero.solidsxtree;

import recoder.abstraction.Method;

public class SolidSXMethodNode extends SolidSXNode
{
    private boolean isStatic = false;
    private boolean isFinal = false;

    public SolidSXMethodNode(String name, long revision, Method m)
    {
        super(name, revision, NodeType.Method);

        if(m != null)
        {
            isStatic = m.isStatic();
            isFinal = m.isFinal();
        }
    }
}
