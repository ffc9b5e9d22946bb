/*
 * Stores nodes whose prerequisite and dependent lists addEdge and removeNode keep in step.
 * getRoots yields the nodes without prerequisites, which TaskManager scans for runnable tasks.
 */
package app.task.graph;

import java.util.HashSet;
import java.util.Set;

//all access to the graph is synchronized
public class Graph<T> {

    public Set<Node<T>> nodes = new HashSet<>();

    public synchronized Node<T> addNode(T node) {
        Node<T> n = new Node<>(this, node);
        this.nodes.add(n);
        return n;
    }

    public synchronized void addEdge(Node<T> from, Node<T> to) {
        // Both ends must already be in the graph.
        if (!this.nodes.contains(from) || !this.nodes.contains(to)) {
            throw new IllegalArgumentException("The node is not in the graph");
        }

        from.dependents.add(to);
        to.prerequisites.add(from);
    }

    /**
     * Unlinks both directions, so former dependents may become roots; the node's own lists are
     * left as they were.
     */
    public synchronized void removeNode(Node<T> node) {
        //remove links
        for (Node<T> n1 : node.prerequisites) {
            n1.dependents.remove(node);
        }

        for (Node<T> n2 : node.dependents) {
            n2.prerequisites.remove(node);
        }

        //remove the node
        this.nodes.remove(node);

    }

    // get all the nodes that with no prerequisites
    public synchronized Set<Node<T>> getRoots() {
        // Returns a fresh set, so callers can iterate over it while the graph changes.
        final Set<Node<T>> roots = new HashSet<>();
        for (Node<T> n : this.nodes) {
            if (n.prerequisites.size() == 0) {
                roots.add(n);
            }
        }
        return roots;
    }


}
