/*
 * Holds a surface and a count; TSImgProc's native analyses return it.
 */
package gardadex.tsimgproc;

public class ObjectInfo {
    public int surface;
    public int count;
}
