/*
 * Starts the local server, builds the launcher screen, and lets it run for the time in the
 * start.wait system property, in milliseconds, 6000 by default. It then draws the window into a
 * bitmap, which needs native graphics mode for real pixels. The image and the shown texts are
 * written to files, and the server is stopped even if a step fails.
 */
package com.ralvevex.ChartPro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralvevex.ChartProCommon.SymbolView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.MarketDataServer;

/**
 * The start command (see the README): starts the market-data stand-in, creates the app from the manifest,
 * launches the launcher activity as a device would, lets it load, and writes target/start/screen.png and
 * target/start/screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class StartApp {
    @Test
    public void start() throws Exception {
        MarketDataServer server = AppRun.startServer();
        try {
            ActivityController<SymbolView> controller = Robolectric.buildActivity(SymbolView.class).setup();
            SymbolView activity = controller.get();
            // The condition is never true, so this only runs the looper for the whole time; its
            // false result is ignored.
            AppRun.waitFor(() -> false, Long.getLong("start.wait", 6000));
            View root = activity.getWindow().getDecorView();
            // By now the decor view has its laid-out size from the qualifiers; a zero size would
            // make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/start");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
                // PNG is lossless, so the quality value of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Files.write(new File(dir, "screen.txt").toPath(),
                    String.join("\n", AppRun.texts(activity)).getBytes(StandardCharsets.UTF_8));
            System.out.println("screen written to " + dir.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
