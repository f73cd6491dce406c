/*
 * Stand-in for a class of Fiji's AnalyzeSkeleton plug-in, which no Maven registry serves; written
 * from this project's calls, with only the members they use.
 */
package sc.fiji.analyzeSkeleton;

/** A skeleton pixel. */
public class Point {
	public int x;
	public int y;
	public int z;

	public Point(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
