/*
 * Stand-in for a class of Fiji's AnalyzeSkeleton plug-in, which no Maven registry serves; written
 * from this project's calls, with only the members they use.
 */
package sc.fiji.analyzeSkeleton;

import java.util.ArrayList;

/** A branch between two vertices: its slab pixels in order from V1 to V2 and its calibrated length. */
public class Edge {
	private final Vertex v1;
	private final Vertex v2;
	private final ArrayList<Point> slabs;
	private final double length;

	Edge(Vertex v1, Vertex v2, ArrayList<Point> slabs, double length) {
		this.v1 = v1;
		this.v2 = v2;
		this.slabs = slabs;
		this.length = length;
	}

	public Vertex getV1() {
		return v1;
	}

	public Vertex getV2() {
		return v2;
	}

	public Vertex getOppositeVertex(Vertex v) {
		return v == v1 ? v2 : v == v2 ? v1 : null;
	}

	public ArrayList<Point> getSlabs() {
		return slabs;
	}

	public double getLength() {
		return length;
	}
}
