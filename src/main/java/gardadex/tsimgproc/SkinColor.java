/*
 * Holds red, green, blue and L, a, b values; analyzeBrightness returns it.
 */
package gardadex.tsimgproc;

public class SkinColor {
    public int red;
    public int green;
    public int blue;
    public double L;
    public double a;
    public double b;
}
