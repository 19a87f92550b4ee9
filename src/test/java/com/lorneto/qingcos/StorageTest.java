/*
 * Tests ImageCacheManager and LocalFileManager against the local HTTP server that the base class
 * exposes as served, contentTypes, server and serverUrl. download() turns the callback API into a
 * CompletableFuture and waits at most 10 seconds, so a callback that never fires fails the test
 * instead of hanging it. The cache tests cover key naming, the choice of extension, byte size and
 * clearing, and that failed downloads leave nothing cached. The file tests cover the format of
 * saved names and how LocalFilePathHandler maps /localfile/ paths to MIME types or refuses them.
 */
package com.lorneto.qingcos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Job 25, ImageCacheManager, and the rules of the local file store behind job 3 and job 19. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private File download(ImageCacheManager cache, String url) throws Exception {
        // onError completes the future exceptionally, so get() throws ExecutionException with the
        // reported error as its cause, which the failure test inspects.
        CompletableFuture<File> done = new CompletableFuture<>();
        cache.downloadAsync(url, new ImageCacheManager.DownloadCallback() {
            public void onSuccess(File file) {
                done.complete(file);
            }

            public void onError(Exception e) {
                done.completeExceptionally(e);
            }
        });
        return done.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void downloadKeepsTheImageUnderItsKeyUntilTheCacheIsCleared() throws Exception {
        // Three served bytes give a cache size of 3, so the size counts bytes of stored files. The
        // file is named by the key plus an extension taken from image/png.
        served.put("/img/a", new byte[] {1, 2, 3});
        contentTypes.put("/img/a", "image/png");
        ImageCacheManager cache = new ImageCacheManager(context);
        String url = serverUrl() + "/img/a";
        assertFalse(cache.isCached(url));

        File file = download(cache, url);
        assertEquals(cache.getCacheKey(url) + ".png", file.getName());
        assertTrue(cache.isCached(url));
        assertEquals(file, cache.getCachedFile(cache.getCacheKey(url)));
        assertEquals(3, cache.getCacheSize());

        cache.clearCache();
        assertFalse(cache.isCached(url));
        assertEquals(0, cache.getCacheSize());
    }

    @Test
    public void keysAreMd5AndExtensionsComeFromTheTypeThenTheUrl() throws Exception {
        ImageCacheManager cache = new ImageCacheManager(context);
        // The key is the lowercase hex MD5 of the URL string; "abc" is the common MD5 test input.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", cache.getCacheKey("abc"));

        // The extension is traced case by case. octet-stream gives nothing, so the URL's .webp is
        // used. image/jpeg, even with a parameter, beats the URL's .gif and gives .jpg. text/plain
        // with no extension in the URL falls back to .jpg.
        served.put("/b.webp", new byte[] {1});
        contentTypes.put("/b.webp", "application/octet-stream");
        assertTrue(download(cache, serverUrl() + "/b.webp").getName().endsWith(".webp"));
        served.put("/c.gif", new byte[] {1});
        contentTypes.put("/c.gif", "image/jpeg; charset=binary");
        assertTrue(download(cache, serverUrl() + "/c.gif").getName().endsWith(".jpg"));
        served.put("/d", new byte[] {1});
        contentTypes.put("/d", "text/plain");
        assertTrue(download(cache, serverUrl() + "/d").getName().endsWith(".jpg"));
    }

    @Test
    public void downloadOfAMissingImageReportsItsHttpCode() throws Exception {
        ImageCacheManager cache = new ImageCacheManager(context);
        try {
            download(cache, serverUrl() + "/missing.png");
            throw new AssertionError("no error");
        } catch (java.util.concurrent.ExecutionException e) {
            // A missing path answers 404, and the reported error message is "HTTP" plus the status
            // code.
            assertEquals("HTTP 404", e.getCause().getMessage());
        }
        assertFalse(cache.isCached(serverUrl() + "/missing.png"));

        // A body cut off midway is an error too, and leaves nothing cached.
        server.createContext("/cut.png", exchange -> {
            // A length of 0 means a chunked body, so the handler's exception leaves the client
            // with a stream that ends partway.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.getResponseBody().flush();
            throw new IOException("cut");
        });
        try {
            download(cache, serverUrl() + "/cut.png");
            throw new AssertionError("no error");
        } catch (java.util.concurrent.ExecutionException e) {
            assertFalse(cache.isCached(serverUrl() + "/cut.png"));
        }
    }

    @Test
    public void savedFilesGetUniqueNamesThatKeepOnlyARealExtension() {
        LocalFileManager files = new LocalFileManager(context);
        // A saved name is date, time and 8 hex digits, then the original extension with its case
        // kept. A name that is only an extension, such as .env, or that ends in a dot gets none.
        // An empty name saves nothing and returns null.
        File photo = files.saveFile(new ByteArrayInputStream(new byte[] {1}), "photo.PNG");
        assertTrue(photo.getName(), photo.getName().matches("\\d{8}_\\d{6}_[0-9a-f]{8}\\.PNG"));
        assertEquals(photo, files.getFile(photo.getName()));
        assertTrue(files.saveFile(new ByteArrayInputStream(new byte[] {1}), ".env").getName().matches("\\d{8}_\\d{6}_[0-9a-f]{8}"));
        assertTrue(files.saveFile(new ByteArrayInputStream(new byte[] {1}), "a.").getName().matches("\\d{8}_\\d{6}_[0-9a-f]{8}"));
        assertNull(files.saveFile(new ByteArrayInputStream(new byte[] {1}), ""));
        assertNull(files.getFile("missing.png"));
    }

    @Test
    public void localFilesAreServedWithTheirTypeAndRefusedWhenMissingEmptyOrOutside() throws Exception {
        LocalFileManager files = new LocalFileManager(context);
        LocalFilePathHandler handler = new LocalFilePathHandler(files);
        // Extension matching ignores case, as JPEG shows; an unlisted extension such as txt is
        // served as application/octet-stream.
        String[][] types = {{"a.3gpp", "video/3gpp"}, {"a.avi", "video/x-msvideo"}, {"a.mov", "video/quicktime"},
                {"a.JPEG", "image/jpeg"}, {"a.png", "image/png"}, {"a.webp", "image/webp"}, {"a.gif", "image/gif"},
                {"a.pdf", "application/pdf"}, {"a.zip", "application/zip"}, {"a.txt", "application/octet-stream"}};
        for (String[] type : types) {
            Files.write(new File(files.getLocalFileDir(), type[0]).toPath(), new byte[] {1});
            assertEquals(type[0], type[1], handler.handle("/localfile/" + type[0]).getMimeType());
        }
        // The handler returns null for an empty file, a bare prefix, a missing name, a path
        // outside /localfile/ and a directory.
        Files.write(new File(files.getLocalFileDir(), "empty.png").toPath(), new byte[0]);
        assertNull(handler.handle("/localfile/empty.png"));
        assertNull(handler.handle("/localfile/"));
        assertNull(handler.handle("/localfile/missing.png"));
        assertNull(handler.handle("/other/a.png"));
        new File(files.getLocalFileDir(), "folder").mkdir();
        assertNull(handler.handle("/localfile/folder"));
    }
}
