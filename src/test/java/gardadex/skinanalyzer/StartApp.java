package gardadex.skinanalyzer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The start: launches MainActivity with the host's part done (see Host), runs until the unit is
 * connected or 60 s pass, and saves a picture of the screen to target/start-screen.png.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        boolean connected = Host.waitFor(() -> main.mWifiCheck.isChecked() && main.mCurBatteryIndex >= 0, 60000);

        View root = main.getWindow().getDecorView();
        // Ends the views' state animations (the check box) before the picture.
        root.jumpDrawablesToCurrentState();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main menu shown; unit connected: " + connected
                + "; Wi-Fi box checked: " + main.mWifiCheck.isChecked()
                + "; battery level: " + main.mCurBatteryIndex
                + "; screen saved to target/start-screen.png");
        Host.stop();
    }
}
