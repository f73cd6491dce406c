/*
 * Stand-in for a class of Fiji's AnalyzeSkeleton plug-in, which no Maven registry serves; written
 * from this project's calls, with only the members they use.
 */
package sc.fiji.analyzeSkeleton;

import java.util.ArrayList;

/** An end point, or a cluster of touching junction pixels, with the edges that meet it. */
public class Vertex {
	final ArrayList<Point> points = new ArrayList<Point>();
	final ArrayList<Edge> branches = new ArrayList<Edge>();

	public ArrayList<Point> getPoints() {
		return points;
	}

	public ArrayList<Edge> getBranches() {
		return branches;
	}

	/** This stand-in's analysis marks no vertex as visited. */
	public boolean isVisited() {
		return false;
	}
}
