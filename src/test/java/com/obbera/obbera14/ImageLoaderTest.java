/*
 * Checks ImageLoader against a local HTTP server that serves generated PNGs. A placeholder shows
 * at once, the picture replaces it after settle, a failed url keeps the placeholder, and pictures
 * stay in memory up to an eighth of the app's memory class. Memory hits are detected by displaying
 * again after the server stops, or without settling, so only an immediate result can pass.
 */
package com.obbera.obbera14;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

public class ImageLoaderTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer pictures;

    /** Serves a blank PNG of the given size at /<name>.png on loopback and returns its url. */
    private String serve(String name, int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        if (pictures == null) {
            // Created once per test on loopback with port 0, so the system picks a free port. Each
            // served name adds its own path.
            pictures = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            pictures.start();
        }
        pictures.createContext("/" + name + ".png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        return "http://localhost:" + pictures.getAddress().getPort() + "/" + name + ".png";
    }

    @After
    public void stopPictures() {
        if (pictures != null)
            pictures.stop(0);
    }

    @Test
    public void placeholderThenTheLoadedPictureKeptInMemoryAndAFailedUrlKeepsThePlaceholder() throws Exception {
        String anna = serve("anna", 3, 5);
        ImageLoader loader = new ImageLoader(app);
        ImageView picture = new ImageView(app);
        ImageView missing = new ImageView(app);
        loader.displayImage(anna, picture);
        // No path is registered for missing, so the server answers 404.
        loader.displayImage(anna.replace("anna", "missing"), missing);
        assertEquals(R.drawable.blank_profilepicture, shadowOf(picture.getDrawable()).getCreatedFromResId());
        settle();
        assertEquals(3, bitmap(picture).getWidth());
        assertEquals(5, bitmap(picture).getHeight());
        assertEquals(R.drawable.blank_profilepicture, shadowOf(missing.getDrawable()).getCreatedFromResId());

        // With the server stopped, the same url can only be served from memory.
        pictures.stop(0);
        ImageView again = new ImageView(app);
        loader.displayImage(anna, again);
        assertEquals(bitmap(picture), bitmap(again));
    }

    @Test
    public void memoryHoldsPicturesUpToAnEighthOfTheAppsMemoryInBytes() throws Exception {
        // The memory class is in megabytes. For a class of 16, this comes to 2,097,152 bytes.
        int eighth = 1024 * 1024 * ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() / 8;
        // In that example, 2,097,152 × 0.6 / 4 = 314,572.8 pixels, giving a side of 560. Each
        // picture then takes 1,254,400 bytes, and the two together, 2,508,800, exceed the limit.
        int side = (int) Math.sqrt(eighth * 0.6 / 4); // each picture takes 60% of that at 4 bytes a pixel
        String first = serve("first", side, side);
        String second = serve("second", side, side);
        ImageLoader loader = new ImageLoader(app);
        ImageView firstView = new ImageView(app);
        ImageView secondView = new ImageView(app);
        loader.displayImage(first, firstView);
        settle();
        loader.displayImage(second, secondView);
        settle();
        assertEquals(4L * side * side, bitmap(secondView).getByteCount());

        ImageView again = new ImageView(app);
        loader.displayImage(second, again);
        assertEquals(bitmap(secondView), bitmap(again));
        // first was pushed out to make room for second, so without settle only the placeholder
        // shows.
        loader.displayImage(first, again);
        assertEquals(R.drawable.blank_profilepicture, shadowOf(again.getDrawable()).getCreatedFromResId());
    }

    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
