/*
 * Stand-in for a class of Fiji's AnalyzeSkeleton plug-in, which no Maven registry serves; written
 * from this project's calls, with only the members they use.
 */
package sc.fiji.analyzeSkeleton;

import java.util.ArrayList;

/** One connected skeleton: its vertices and edges. */
public class Graph {
	private final ArrayList<Vertex> vertices = new ArrayList<Vertex>();
	private final ArrayList<Edge> edges = new ArrayList<Edge>();

	public ArrayList<Vertex> getVertices() {
		return vertices;
	}

	public ArrayList<Edge> getEdges() {
		return edges;
	}

	/** The first vertex added, from which the analysis walked the skeleton. */
	public Vertex getRoot() {
		return vertices.isEmpty() ? null : vertices.get(0);
	}

	public void addEdge(Edge e) {
		edges.add(e);
	}

	public void addVertex(Vertex v) {
		vertices.add(v);
	}
}
