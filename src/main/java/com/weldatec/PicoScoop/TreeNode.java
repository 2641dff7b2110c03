package com.weldatec.PicoScoop;

import java.util.Vector;

final class TreeNode
{
    protected int     id;
    protected String  action;
    protected Vector  children;
    protected boolean post;

    public TreeNode()
    {
        // Each node takes the next PicoScoop.nodeCount value as its id.
        this.id = PicoScoop.nodeCount++;
        this.action = null;
        this.children = new Vector();
        this.post = false;
    }
} // TreeNode
