package fm.file.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app on its host, Robolectric, as a device would: java fm.file.manager.AppStart [volume folder].
 * Not a test: the README's start command runs it by name. It prints the texts the screen shows and
 * saves a PNG of the screen.
 */
public class AppStart {

    public static void main(String[] args) {
        File volume = new File(args.length > 0 ? args[0] : "target/start-volume");
        System.setProperty("start.volume", volume.getAbsolutePath());
        // Robolectric's native graphics, which draws the screenshot, has no library for Linux on Arm.
        boolean linuxArm = "Linux".equals(System.getProperty("os.name")) && "aarch64".equals(System.getProperty("os.arch"));
        System.setProperty("robolectric.graphicsMode", linuxArm ? "LEGACY" : "NATIVE");
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Device {
        @Test
        public void start() throws Exception {
            Host.mountVolume(new File(System.getProperty("start.volume")));
            Host.grantAllFilesAccess();
            Activity activity = Host.startLauncher();
            View screen = activity.getWindow().getDecorView();
            System.out.println("Screen texts:");
            for (String text : Host.texts(screen)) System.out.println("  " + text);
            if ("LEGACY".equals(System.getProperty("robolectric.graphicsMode"))) {
                System.out.println("No screenshot: no native graphics on this machine");
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start/screen.png").getAbsoluteFile();
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png);
        }
    }
}
