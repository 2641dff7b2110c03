package com.weldatec.PicoScoop;

import java.util.Vector;

final class TreeNode
{
    protected int     id;
    protected String  label;
    protected Vector  children;
    protected boolean selected;

    public TreeNode()
    {
        // Each node takes the next PicoScoop.processedCount value as its id.
        this.id = PicoScoop.processedCount++;
        this.label = null;
        this.children = new Vector();
        this.selected = false;
    }
} // TreeNode
