package app.task.graph;

import java.util.LinkedList;
import java.util.List;

/**
 * Edges are kept in both directions so removal and readiness checks need no scan of the whole
 * graph.
 */
public class Node<T> {
    //the dependencies
    public final List<Node<T>> prerequisites = new LinkedList<>();

    //the nodes that depend on this one
    public final List<Node<T>> dependents = new LinkedList<>();

    //the value
    public final T value;

    /**
     * The graph argument is not kept; a node does not record which graph owns it.
     */
    public Node(Graph<T> graph, T value) {
        this.value = value;
    }

    public int getPrerequisiteCount() {
        return this.prerequisites.size();
    }
}
