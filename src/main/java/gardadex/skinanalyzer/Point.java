package gardadex.skinanalyzer;

/**
 * A point with fractional coordinates (the skin-tone graph position and the graph views' label
 * and marker positions).
 */
public class Point {
    public double x;
    public double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
