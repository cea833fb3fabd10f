package unnamed;

/**
 * Following prev from first walks toward last, and following next from last walks toward first. A
 * node takes the list role (first, last, size) or the entry role (owner, key, prev, next).
 */
public class ListNode {

	public ListNode first; // list head
	public ListNode last; // list tail
	public int size = 0; // node count
	public ListNode owner; // owning list
	public Frog key; // lookup key
	public ListNode prev; // previous sibling
	public ListNode next;

	/**
	 * Empty a list (head, tail and count).
	 */
	public static final void clear(ListNode node) {
		// Only the list is emptied; the nodes keep their owner and links.
		node.first = null;
		node.last = null;
		node.size = 0;
	}

	public static final ListNode popFirst(ListNode node) {
		// On an empty list this returns null and changes nothing.
		ListNode result = node.first;
		unlink(result);
		return result;
	}

	public static final void addFirst(ListNode node, ListNode newNode, Frog key) {
		insertAfter(node, node.first, newNode, key);
	}

	/**
	 * Insert a new node after the specified reference node.
	 */
	public static final void insertAfter(ListNode node, ListNode ref, ListNode newNode, Frog key) {
		newNode.key = key;

		if (ref != null) {
			newNode.prev = ref;
			newNode.next = ref.next;
			if (newNode.next != null) {
				newNode.next.prev = newNode;
			}
			if (node.first == ref) {
				node.first = newNode;
			}
		} else {
			// With no reference node the new node becomes first, and its prev points to the old
			// first.
			newNode.prev = node.first;
			newNode.next = null;
			node.first = newNode;
		}

		if (newNode.prev != null) {
			newNode.prev.next = newNode;
		}
		if (node.last == null) {
			node.last = newNode;
		}
		node.size++;
		newNode.owner = node;
	}

	/**
	 * Add a node to the end of a doubly-linked list with the given key.
	 */
	public static final void addLast(ListNode node, ListNode newNode, Frog key) {
		insertBefore(node, node.last, newNode, key);
	}

	/**
	 * Insert a new node before the specified reference node in a doubly-linked list with key.
	 */
	public static final void insertBefore(ListNode node, ListNode ref, ListNode newNode, Frog key) {
		newNode.key = key;

		if (ref != null) {
			newNode.next = ref;
			newNode.prev = ref.prev;
			if (newNode.prev != null) {
				newNode.prev.next = newNode;
			}
			if (node.last == ref) {
				node.last = newNode;
			}
		} else {
			newNode.next = node.last;
			newNode.prev = null;
			node.last = newNode;
		}

		if (newNode.next != null) {
			newNode.next.prev = newNode;
		}
		if (node.first == null) {
			node.first = newNode;
		}
		node.size++;
		newNode.owner = node;
	}

	/**
	 * Find a node in a linked list by its key.
	 */
	public static final ListNode findNode(ListNode list, ListNode startNode, Frog key, Frog targetKey) {
		// Start searching from provided start node, or from list head if null
		ListNode current;
		if (startNode != null) {
			current = startNode;
		} else {
			current = list.first;
		}

		// Walk backward (prev) until key match or end of list
		while (current != null && targetKey != current.key) {
			current = current.prev;
		}

		return current;
	}

	/**
	 * Remove a node from its linked list, updating head/tail and neighbor links.
	 */
	public static final void unlink(ListNode node) {
		// A node without an owner only has its links cleared; its neighbours are not touched.
		if (node == null) {
			return;
		}
		ListNode owner = node.owner;
		if (owner != null) {
			owner.size--;

			if (node == owner.first) {
				owner.first = node.prev;
			}
			if (node == owner.last) {
				owner.last = node.next;
			}

			if (node.prev != null) {
				node.prev.next = node.next;
			}

			if (node.next != null) {
				node.next.prev = node.prev;
			}
			node.owner = null;
		}
		node.next = null;
		node.prev = null;
	}

	public static final void reset(ListNode node) {
		// Neighbours and the owner's size are not updated, so this is only for a node already out
		// of any list.
		node.owner = null;
		node.key = null;
		node.next = null;
		node.prev = null;
	}
}
