/*
 * Implements an intrusive doubly linked list in which one node type serves both as list header
 * (firstChild, lastChild, childCount) and as element (previous, next, parent, values). insertFirst
 * and insertLast add elements and record the owning list in parent. unlink and removeFirst use
 * that parent to adjust the header. From firstChild, following previous reaches lastChild, and
 * next runs the other way.
 */
package unnamed;

public final class DataNode {
	public DataNode firstChild;
	public DataNode lastChild;
	public int childCount = 0;
	public DataNode parent;
	public int[] values;
	public DataNode previous;
	public DataNode next;

	/**
	 * Clears only the header; nodes that were in the list keep their parent and links.
	 */
	public static final void reset(DataNode list) {
		list.firstChild = null;
		list.lastChild = null;
		list.childCount = 0;
	}

	public static final DataNode removeFirst(DataNode list) {
		// On an empty list firstChild is null, unlink ignores null, and null is returned.
		DataNode first = list.firstChild;
		unlink(first);
		return first;
	}

	public static final void insertFirst(DataNode list, DataNode node, int[] values) {
		linkAfter(list, list.firstChild, node, values);
	}

	private static void linkAfter(DataNode list, DataNode anchor, DataNode node, int[] values) {
		// With an anchor, the node takes the anchor's next side and replaces it as firstChild when
		// the anchor was first. Inserting B first into a list holding only A leaves B.previous =
		// A, A.next = B, firstChild B and lastChild A.
		node.values = values;
		if (anchor != null) {
			node.previous = anchor;
			node.next = anchor.next;
			if (node.next != null) {
				node.next.previous = node;
			}

			if (list.firstChild == anchor) {
				list.firstChild = node;
			}
		} else {
			// The anchor is null only when the list is empty, so the node becomes both first and
			// last.
			node.previous = list.firstChild;
			node.next = null;
			list.firstChild = node;
		}

		if (node.previous != null) {
			node.previous.next = node;
		}

		if (list.lastChild == null) {
			list.lastChild = node;
		}

		++list.childCount;
		node.parent = list;
	}

	private static void linkBefore(DataNode list, DataNode anchor, DataNode node, int[] values) {
		node.values = values;
		if (anchor != null) {
			node.next = anchor;
			node.previous = anchor.previous;
			if (node.previous != null) {
				node.previous.next = node;
			}

			if (list.lastChild == anchor) {
				list.lastChild = node;
			}
		} else {
			node.next = list.lastChild;
			node.previous = null;
			list.lastChild = node;
		}

		if (node.next != null) {
			node.next.previous = node;
		}

		if (list.firstChild == null) {
			list.firstChild = node;
		}

		++list.childCount;
		node.parent = list;
	}

	public static final void insertLast(DataNode list, DataNode node, int[] values) {
		linkBefore(list, list.lastChild, node, values);
	}

	public static final void unlink(DataNode node) {
		if (node != null) {
			DataNode list = node.parent;
			// Header count and ends are adjusted only when the node has a parent; the node's own
			// links are cleared either way.
			if (list != null) {
				--list.childCount;
				if (node == list.firstChild) {
					list.firstChild = node.previous;
				}

				if (node == list.lastChild) {
					list.lastChild = node.next;
				}

				if (node.previous != null) {
					node.previous.next = node.next;
				}

				if (node.next != null) {
					node.next.previous = node.previous;
				}

				node.parent = null;
			}

			node.next = null;
			node.previous = null;
		}
	}
}
