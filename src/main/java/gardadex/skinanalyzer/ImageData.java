/*
 * Holds an image path and a name taken from between its last '_' and last '.', with spaces turned
 * into line breaks.
 */
package gardadex.skinanalyzer;

public class ImageData {
    String mPath;
    String mName;
    int mNum = 0;
    ImageData(String path) {
        mPath = path;
        int start = mPath.lastIndexOf('_');
        int end = mPath.lastIndexOf('.');
        if(start > 0 && end > start) {
            mName = mPath.substring(start+1, end).replace(' ', '\n');
        }
    }
}
