/*
 * Builds and carries a binary tree of search conditions. Leaves come from the public constructor;
 * inner nodes come only from and/or, which put the receiver on the left and the argument on the
 * right under a new root. cloneTree and getLeafSet walk the tree recursively. writeToParcel and
 * CREATOR write and read it in the same preorder: the operator ordinal, then either the condition
 * or the left and right subtrees. All fields are public, so callers can rewire any node.
 */
package com.melletix.k9.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.melletix.k9.search.SearchSpecification.SearchCondition;

import java.util.HashSet;
import java.util.Set;

/**
 * A tree of search conditions: a leaf holds one condition, an inner node joins its two children
 * with AND or OR.
 */
public class ConditionsTreeNode implements Parcelable {

    /**
     * Ordinals are written into the parcel, so reordering or inserting constants changes how an
     * already parceled tree reads back.
     */
    public enum Operator {
        AND, OR, CONDITION
    }

    public ConditionsTreeNode left;
    public ConditionsTreeNode right;
    public Operator operator;
    /**
     * Set only on leaves; inner nodes built through and/or leave it null.
     */
    public SearchCondition condition;

    public ConditionsTreeNode(SearchCondition condition) {
        this.operator = Operator.CONDITION;
        this.condition = condition;
    }

    private ConditionsTreeNode(ConditionsTreeNode left, ConditionsTreeNode right, Operator operator) {
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    /** A new root joining this tree and the other with AND. */
    public ConditionsTreeNode and(ConditionsTreeNode other) {
        return new ConditionsTreeNode(this, other, Operator.AND);
    }

    /** A new root joining this tree and the other with OR. */
    public ConditionsTreeNode or(ConditionsTreeNode other) {
        return new ConditionsTreeNode(this, other, Operator.OR);
    }

    /** A copy of the tree below this node, conditions included. */
    public ConditionsTreeNode cloneTree() {
        if (operator == Operator.CONDITION) {
            return new ConditionsTreeNode(condition.clone());
        }
        // An inner node is expected to have both children, since both are cloned without a null
        // check.
        return new ConditionsTreeNode(left.cloneTree(), right.cloneTree(), operator);
    }

    /** The leaves below this node. */
    public HashSet<ConditionsTreeNode> getLeafSet() {
        // Nodes keep Object's identity equality, so two leaves with equal conditions are both
        // kept; iteration order is the set's, not the tree's left-to-right order.
        HashSet<ConditionsTreeNode> leaves = new HashSet<ConditionsTreeNode>();
        collectLeaves(leaves);
        return leaves;
    }

    private void collectLeaves(Set<ConditionsTreeNode> leaves) {
        // Leaves are found by their child links, not by the operator; a node from the public
        // constructor has both links null.
        if (left == null && right == null) {
            leaves.add(this);
        } else {
            left.collectLeaves(leaves);
            right.collectLeaves(leaves);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ordinal goes first so the reader knows whether a condition or two subtrees follow.
        dest.writeInt(operator.ordinal());
        if (operator == Operator.CONDITION) {
            dest.writeParcelable(condition, flags);
        } else {
            dest.writeParcelable(left, flags);
            dest.writeParcelable(right, flags);
        }
    }

    public static final Parcelable.Creator<ConditionsTreeNode> CREATOR = new Parcelable.Creator<ConditionsTreeNode>() {
        @Override
        public ConditionsTreeNode createFromParcel(Parcel in) {
            // Must read in exactly the order writeToParcel writes: ordinal, then condition or left
            // then right.
            Operator operator = Operator.values()[in.readInt()];
            // This class's loader is used to find both ConditionsTreeNode and SearchCondition
            // while unparceling nested entries.
            ClassLoader loader = ConditionsTreeNode.class.getClassLoader();
            if (operator == Operator.CONDITION) {
                return new ConditionsTreeNode((SearchCondition) in.readParcelable(loader));
            }
            ConditionsTreeNode left = in.readParcelable(loader);
            ConditionsTreeNode right = in.readParcelable(loader);
            return new ConditionsTreeNode(left, right, operator);
        }

        @Override
        public ConditionsTreeNode[] newArray(int size) {
            return new ConditionsTreeNode[size];
        }
    };
}
