/*
 * Stand-in for a class of Fiji's AnalyzeSkeleton plug-in, which no Maven registry serves; written
 * from this project's calls, with only the members they use.
 */
package sc.fiji.analyzeSkeleton;

import java.util.ArrayList;

/** The graphs of an analysed skeleton, one per connected skeleton. */
public class SkeletonResult {
	private Graph[] graph;
	ArrayList<Double> shortestPathList;

	/** The number of trees is told by the graphs that setGraph hands in. */
	public SkeletonResult(int numOfTrees) {
	}

	public Graph[] getGraph() {
		return graph;
	}

	public void setGraph(Graph[] graph) {
		this.graph = graph;
	}

	/** Per graph, the longest of the shortest paths between its vertices, in calibrated units. */
	public ArrayList<Double> getShortestPathList() {
		return shortestPathList;
	}
}
