package com.obbera.obbera14;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

public class ImageLoaderTest extends AppTestBase {

    @Test
    public void placeholderThenTheLoadedPictureKeptInMemoryAndAFailedUrlKeepsThePlaceholder() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer pictures = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pictures.createContext("/anna.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        pictures.start();
        String base = "http://localhost:" + pictures.getAddress().getPort();
        try {
            Application app = RuntimeEnvironment.getApplication();
            ImageLoader loader = new ImageLoader(app);
            ImageView picture = new ImageView(app);
            ImageView missing = new ImageView(app);
            loader.displayImage(base + "/anna.png", picture);
            loader.displayImage(base + "/missing.png", missing);
            assertEquals(R.drawable.blank_profilepicture, shadowOf(picture.getDrawable()).getCreatedFromResId());
            settle();
            assertEquals(3, bitmap(picture).getWidth());
            assertEquals(5, bitmap(picture).getHeight());
            assertEquals(R.drawable.blank_profilepicture, shadowOf(missing.getDrawable()).getCreatedFromResId());

            pictures.stop(0);
            ImageView again = new ImageView(app);
            loader.displayImage(base + "/anna.png", again);
            assertEquals(bitmap(picture), bitmap(again));
        } finally {
            pictures.stop(0);
        }
    }

    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
