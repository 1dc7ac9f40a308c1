/*
 * Robolectric tests that drive ImageLoader.instance against a local HTTP server, which serves a
 * generated PNG for paths ending in .png, a two-frame GIF for .gif, and a 404 for anything else.
 * Each test starts a load from a Context, an Activity or a support Fragment. The load targets an
 * ImageView or an ImageListener, and await then runs the main looper until the view holds a
 * drawable or the listener has a result. The server and its hits counter are set up before each
 * test and stopped after it.
 */
package com.lorvalix.image;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lorvalix.image.exception.ImageException;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    /**
     * Counts every request the server answers, of any path; JUnit makes a fresh test instance per
     * method, so each test starts at zero.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private Context context;
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        context = RuntimeEnvironment.getApplication();
        byte[] png = png();
        byte[] gif = gif();
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // A path matching neither suffix, such as "/missing", leaves body null and turns into
            // a 404.
            byte[] body = path.endsWith(".png") ? png : path.endsWith(".gif") ? gif : null;
            // A length of -1 tells HttpServer no body follows; otherwise the exact byte count is
            // announced.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // Closing the response stream ends the exchange, so it must happen on the 404 path
            // too.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once, without waiting for exchanges still in flight.
        server.stop(0);
    }

    @Test
    public void displaysWebImage() throws Exception {
        ImageView view = view();
        ImageLoader.instance.displayImage(activity(), url("/photo.png"), view);
        await(() -> view.getDrawable() != null);
    }

    @Test
    public void showsPlaceholderThenErrorImage() throws Exception {
        ImageView view = view();
        ImageLoader.instance.displayImage(context, url("/missing"), view,
                android.R.drawable.ic_menu_add, android.R.drawable.ic_delete);
        // The placeholder is checked before the looper has run, so it must be set synchronously by
        // displayImage.
        assertTrue(shows(view, android.R.drawable.ic_menu_add));
        await(() -> shows(view, android.R.drawable.ic_delete));
    }

    @Test
    public void loadsWebImageForListener() throws Exception {
        Result result = new Result();
        ImageLoader.instance.loadImage(fragment(), url("/photo.png"), result);
        await(result::done);
        assertNull(result.failure);
        // 40 is the width png() draws, so this shows the original size arrived rather than one
        // fitted to a view.
        assertEquals(40, result.drawable.getIntrinsicWidth());
    }

    @Test
    public void failedLoadReachesListenerAsNetworkDenied() throws Exception {
        Result result = new Result();
        ImageLoader.instance.loadImage(activity(), url("/missing"), result);
        await(result::done);
        // A 404 from the server is expected to surface as NETWORK_DENIED wrapping an IOException.
        assertEquals(ImageException.ErrorType.NETWORK_DENIED, result.failure.getType());
        assertTrue(result.failure.getCause() instanceof IOException);
    }

    @Test
    public void nullListenerStillStartsLoad() throws Exception {
        ImageLoader.instance.loadImage(context, url("/photo.png"), null);
        // With no listener to poll, the server's request count is the only sign the load ran;
        // exactly 1 shows one request.
        await(() -> hits.get() == 1);
    }

    @Test
    public void displaysDrawableResource() throws Exception {
        // Glide reads framework drawables through the package "android", which the device has.
        PackageInfo framework = new PackageInfo();
        framework.packageName = "android";
        shadowOf(context.getPackageManager()).installPackage(framework);
        ImageView view = view();
        ImageLoader.instance.displayImage(activity(), android.R.drawable.ic_menu_add, view);
        await(() -> view.getDrawable() != null);
    }

    @Test
    public void displaysImageFile() throws Exception {
        File file = pngFile();
        ImageView view = view();
        ImageLoader.instance.displayImage(fragment(), file, view);
        await(() -> view.getDrawable() != null);
    }

    @Test
    public void handleStopsAndStartsAnimation() throws Exception {
        ImageView view = view();
        ImageLifecycleListener handle = ImageLoader.instance.displayImage(context, url("/anim.gif"), view);
        await(() -> view.getDrawable() instanceof Animatable);
        // The view is never attached to a window, so the drawable is made visible here, with
        // restart requested, before running is asserted.
        view.getDrawable().setVisible(true, true);
        Animatable gif = (Animatable) view.getDrawable();
        assertTrue(gif.isRunning());
        // The returned handle is expected to pause the animation on onStop and resume it on
        // onStart.
        handle.onStop();
        assertFalse(gif.isRunning());
        handle.onStart();
        assertTrue(gif.isRunning());
    }

    @Test
    public void onlyHttpUrlsKeepTheirSourceOnDisk() throws Exception {
        File file = pngFile();
        String[] models = {url("/photo.png"), file.getPath()};
        for (String model : models) {
            ImageView view = view();
            ImageLoader.instance.displayImage(context, model, view);
            await(() -> view.getDrawable() != null);
        }
        // With the server gone and the file deleted, a second load can only succeed from Glide's
        // disk cache; clearing memory rules out the memory cache.
        server.stop(0);
        assertTrue(file.delete());
        Glide.get(context).clearMemory();
        // loadImage asks for the original size, which neither display cached as a result.
        Result web = new Result();
        Result local = new Result();
        ImageLoader.instance.loadImage(context, models[0], web);
        ImageLoader.instance.loadImage(context, models[1], local);
        await(() -> web.done() && local.done());
        assertNotNull(web.drawable);
        // The local file was not kept on disk, so its reload must fail once the file is deleted.
        assertNotNull(local.failure);
    }

    /**
     * Records whichever callback fires; done() turns true after either one, and a test reads
     * drawable or failure to tell which.
     */
    private static class Result implements ImageListener {
        Drawable drawable;
        ImageException failure;

        @Override
        public void onLoadingFailed(ImageException e) {
            failure = e;
        }

        @Override
        public void onLoadingComplete(Drawable drawable) {
            this.drawable = drawable;
        }

        boolean done() {
            return drawable != null || failure != null;
        }
    }

    private String url(String path) {
        // Built on each call because the port is only known once startServer has bound the server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ImageView view() {
        ImageView view = new ImageView(context);
        // Fixed 100 by 100 layout params give the view a concrete size without a layout pass.
        view.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        return view;
    }

    private boolean shows(ImageView view, int drawableId) {
        // Both drawables are assumed to be BitmapDrawable; sameAs compares pixel content, not
        // identity.
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return shown.sameAs(((BitmapDrawable) context.getDrawable(drawableId)).getBitmap());
    }

    private static Activity activity() {
        // setup() takes the activity through create, start and resume, so it is in a started
        // state.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static Fragment fragment() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "host").commit();
        // Runs the commit now, so the fragment is attached to its activity when returned.
        activity.getSupportFragmentManager().executePendingTransactions();
        return fragment;
    }

    /** Runs the main looper, where Glide posts its results, until done or about ten seconds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round, so a finished load exits at once; sleeping
        // between idles gives Glide's background threads time to post.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 40 by 20 RGB image; its width is what loadsWebImageForListener checks.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static File pngFile() throws IOException {
        // Each call makes a new temporary file holding the same PNG bytes.
        File file = File.createTempFile("photo", ".png");
        Files.write(file.toPath(), png());
        return file;
    }

    /** A two-frame GIF, so that Glide animates it. */
    private static byte[] gif() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses the first GIF writer ImageIO offers; prepareWriteSequence lets it take several
        // frames into one file.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            for (int rgb : new int[] {0xff0000, 0x0000ff}) {
                BufferedImage frame = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
                // Only the corner pixel is set, which is enough for the two frames to differ.
                frame.setRGB(0, 0, rgb);
                writer.writeToSequence(new IIOImage(frame, null, null), null);
            }
            writer.endWriteSequence();
        }
        return out.toByteArray();
    }
}
