package com.raltaria.animator.videocreator.canvas.history;

import android.text.TextUtils;

import java.util.LinkedHashMap;

/**
 * Double linked list with unique items.
 * Tail and head might be empty.
 */
public final class HistoryList {
    /**
     * Index by history id; the prev and next links decide order, not the map's insertion order.
     */
    public final LinkedHashMap<String, HistoryNode> nodesByKey;
    public HistoryNode head;
    public HistoryNode tail;

    public final class HistoryNode {
        public String id;
        public HistoryStack payload;
        public HistoryNode prev;
        public HistoryNode next;

        @Override
        public final String toString() {
            return new StringBuilder()
                    .append("historyId=").append(id)
                    .append(" prev=").append(prev != null)
                    .append(" next=").append(next != null)
                    .toString();
        }
    }

    /**
     * Builds an empty history list.
     */
    public HistoryList() {
        nodesByKey = new LinkedHashMap<String, HistoryNode>();
    }

    /**
     * totals needs at least two slots: totals[0] is the sum of the stack counts, totals[1] is the
     * number of events. Example: stacks with undo/redo sizes 3/1 and 2/0 give totals[1] = 6.
     */
    public final void computeTotals(final int[] totals) {
        HistoryNode node = head;

        totals[0] = 0;
        totals[1] = 0;

        while (node != null) {
            totals[0] += node.payload.count;

            final HistoryStack stack = node.payload;
            totals[1] += (stack.undoStack.size() + stack.redoStack.size());

            node = node.next;
        }
    }

    /**
     * @param historyId the history id (used to get the item by LRU).
     * @param moveToTail to move the found item to the end of the list.
     *
     * @return a stack or NULL.
     */
    public final HistoryStack find(String historyId, boolean moveToTail) {
        HistoryNode node;

        if (nodesByKey.containsKey(historyId)) {
            node = nodesByKey.get(historyId);

            // Reaching this requires tail to be non-null, which holds whenever the map has an
            // entry and the list is kept in step with it.
            if (moveToTail && !TextUtils.equals(node.id, tail.id)) {
                // inline swap
                unlink(node);

                // make this node last
                node.next = null;
                // unlink() may have changed tail, so the node is attached to the tail as it is
                // after unlinking.
                node.prev = tail;
                tail.next = node;
                tail = node;
            }

            return node.payload;
        } else {
            return null;
        }
    }

    /**
     * Removes the given node from the chain.
     *
     * @param node the node to unlink
     */
    public void unlink(final HistoryNode node) {
        // The node's own prev and next are left unchanged; callers must reset them.
        HistoryNode next = node.next;
        HistoryNode prev = node.prev;

        // link the next node to this node previous
        if (prev != null) {
            prev.next = next;
        } else {
            // Unlinking the first node moves head forward, and unlinking the only node leaves both
            // head and tail null.
            head = next;
        }

        // link previous to this node next
        if (next != null) {
            next.prev = prev;
        } else {
            tail = prev;
        }
    }
}
