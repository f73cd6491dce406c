/*
 * Stand-in for Fiji's AnalyzeSkeleton_ plug-in, which no Maven registry serves: a small analysis of
 * 2D skeletons written from this project's calls, with only the members they use.
 */
package sc.fiji.analyzeSkeleton;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.PriorityQueue;

/**
 * Analyses a 2D skeleton of pixels of 255, 8-connected: a pixel with one neighbour or none is an
 * end point, one with two a slab, one with more a junction; touching junction pixels form one
 * vertex, and the slabs between two vertices one edge. A closed ring without a vertex gets one at
 * its first pixel.
 */
public class AnalyzeSkeleton_ {
	public static final int NONE = 0;
	static final byte END_POINT = 30;
	static final byte JUNCTION = 70;
	static final byte SLAB = 127;

	private int width;
	private int height;
	private Calibration cal;
	private byte[] tags;
	private Vertex[] owner;
	private boolean[] visited;
	private ImageStack taggedImage;

	/** The image is analysed as run hands it in. */
	public void setup(String arg, ImagePlus imp) {
	}

	public SkeletonResult run(int pruneIndex, boolean pruneEnds, boolean shortPath,
			ImagePlus origIP, boolean silent, boolean verbose) {
		ImageProcessor ip = origIP.getProcessor();
		width = ip.getWidth();
		height = ip.getHeight();
		cal = origIP.getCalibration();
		tags = new byte[width * height];
		owner = new Vertex[tags.length];
		visited = new boolean[tags.length];
		for (int p = 0; p < tags.length; p++) {
			tags[p] = ip.get(p % width, p / width) == 255 ? SLAB : 0;
		}
		for (int p = 0; p < tags.length; p++) {
			if (tags[p] != 0) {
				int n = neighbours(p).size();
				tags[p] = n < 2 ? END_POINT : n == 2 ? SLAB : JUNCTION;
			}
		}
		ArrayList<Vertex> vertices = new ArrayList<Vertex>();
		for (int p = 0; p < tags.length; p++) {
			if ((tags[p] == END_POINT || tags[p] == JUNCTION) && owner[p] == null) {
				Vertex v = new Vertex();
				vertices.add(v);
				owner[p] = v;
				ArrayList<Integer> cluster = new ArrayList<Integer>();
				cluster.add(p);
				for (int i = 0; i < cluster.size(); i++) {
					int q = cluster.get(i);
					v.points.add(point(q));
					for (int r : neighbours(q)) {
						if (tags[q] == JUNCTION && tags[r] == JUNCTION && owner[r] == null) {
							owner[r] = v;
							cluster.add(r);
						}
					}
				}
			}
		}
		// a vertex touching another is joined to it from the one met first
		HashSet<Vertex> met = new HashSet<Vertex>();
		for (Vertex v : vertices) {
			met.add(v);
			for (Point vp : v.points) {
				int p = vp.y * width + vp.x;
				for (int n : neighbours(p)) {
					if (owner[n] == null && !visited[n]) {
						trace(v, p, n);
					} else if (owner[n] != null && !met.contains(owner[n])) {
						connect(v, owner[n], new ArrayList<Point>(), step(p, n));
					}
				}
			}
		}
		for (int p = 0; p < tags.length; p++) {
			if (tags[p] == SLAB && !visited[p]) {
				Vertex v = new Vertex();
				vertices.add(v);
				owner[p] = v;
				tags[p] = JUNCTION;
				v.points.add(point(p));
				trace(v, p, neighbours(p).get(0));
			}
		}
		ArrayList<Graph> graphs = new ArrayList<Graph>();
		HashSet<Object> taken = new HashSet<Object>();
		for (Vertex v : vertices) {
			if (taken.add(v)) {
				Graph g = new Graph();
				g.addVertex(v);
				for (int i = 0; i < g.getVertices().size(); i++) {
					Vertex u = g.getVertices().get(i);
					for (Edge e : u.getBranches()) {
						if (taken.add(e)) {
							g.addEdge(e);
						}
						if (taken.add(e.getOppositeVertex(u))) {
							g.addVertex(e.getOppositeVertex(u));
						}
					}
				}
				graphs.add(g);
			}
		}
		SkeletonResult result = new SkeletonResult(graphs.size());
		if (!graphs.isEmpty()) {
			result.setGraph(graphs.toArray(new Graph[0]));
		}
		if (shortPath) {
			result.shortestPathList = new ArrayList<Double>();
			for (Graph g : graphs) {
				result.shortestPathList.add(longestShortestPath(g));
			}
		}
		taggedImage = new ImageStack(width, height);
		taggedImage.addSlice(new ByteProcessor(width, height, tags));
		return result;
	}

	/** The skeleton tagged: end points 30, junctions 70, slabs 127. */
	public ImageStack getResultImage(boolean shortPath) {
		return taggedImage;
	}

	/** Follows the slabs from vertex pixel p through its neighbour n to the next vertex. */
	private void trace(Vertex v, int p, int n) {
		ArrayList<Point> slabs = new ArrayList<Point>();
		double length = 0;
		int previous = p;
		int current = n;
		while (owner[current] == null) {
			visited[current] = true;
			slabs.add(point(current));
			length += step(previous, current);
			int next = current;
			for (int q : neighbours(current)) {
				if (q != previous) {
					next = q;
				}
			}
			previous = current;
			current = next;
		}
		connect(v, owner[current], slabs, length + step(previous, current));
	}

	private void connect(Vertex v1, Vertex v2, ArrayList<Point> slabs, double length) {
		Edge e = new Edge(v1, v2, slabs, length);
		v1.branches.add(e);
		v2.branches.add(e);
	}

	private ArrayList<Integer> neighbours(int p) {
		ArrayList<Integer> found = new ArrayList<Integer>();
		int x = p % width;
		int y = p / width;
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				int nx = x + dx;
				int ny = y + dy;
				if ((dx != 0 || dy != 0) && nx >= 0 && ny >= 0 && nx < width && ny < height
						&& tags[ny * width + nx] != 0) {
					found.add(ny * width + nx);
				}
			}
		}
		return found;
	}

	private double step(int p, int q) {
		double dx = (p % width - q % width) * cal.pixelWidth;
		double dy = (p / width - q / width) * cal.pixelHeight;
		return Math.sqrt(dx * dx + dy * dy);
	}

	private Point point(int p) {
		return new Point(p % width, p / width, 0);
	}

	/** The greatest distance along the edges between two vertices of the graph. */
	private static double longestShortestPath(Graph g) {
		ArrayList<Vertex> vs = g.getVertices();
		HashMap<Vertex, Integer> index = new HashMap<Vertex, Integer>();
		for (int i = 0; i < vs.size(); i++) {
			index.put(vs.get(i), i);
		}
		double longest = 0;
		for (int s = 0; s < vs.size(); s++) {
			double[] dist = new double[vs.size()];
			Arrays.fill(dist, Double.POSITIVE_INFINITY);
			dist[s] = 0;
			PriorityQueue<double[]> queue = new PriorityQueue<double[]>((a, b) -> Double.compare(a[0], b[0]));
			queue.add(new double[] { 0, s });
			while (!queue.isEmpty()) {
				double[] head = queue.poll();
				int u = (int) head[1];
				if (head[0] > dist[u]) {
					continue;
				}
				longest = Math.max(longest, dist[u]);
				for (Edge e : vs.get(u).getBranches()) {
					int w = index.get(e.getOppositeVertex(vs.get(u)));
					if (dist[u] + e.getLength() < dist[w]) {
						dist[w] = dist[u] + e.getLength();
						queue.add(new double[] { dist[w], w });
					}
				}
			}
		}
		return longest;
	}
}
