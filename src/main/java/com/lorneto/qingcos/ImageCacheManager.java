/*
 * Keeps downloaded images as permanent files in an image_cache folder under the app's files
 * directory, each named by the hex MD5 of its URL plus an extension picked from the response.
 * downloadAsync runs on a thread pool, streams the body into a .part file, renames it into place,
 * checks its size and reports through DownloadCallback. isCached and getCachedFile find a file by
 * stripping its extension and comparing the rest with that key. An in-memory map from key back to
 * URL fills as downloads start, and within this class only clearCache or a failed size check
 * deletes finished files.
 */
package com.lorneto.qingcos;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片缓存管理器
 * 实现图片本地存储和缓存管理
 */
public class ImageCacheManager {
    private static final String TAG = "ImageCacheManager";
    private static final String CACHE_DIR_NAME = "image_cache";
    
    private Context context;
    private File cacheDir;
    private Map<String, String> urlMap; // cacheKey -> originalUrl 映射
    /**
     * Created with three threads, so at most three downloads run at once and later ones wait in
     * the queue until release shuts it down.
     */
    private ExecutorService downloadExecutor;

    /**
     * Both methods run on a pool thread, not the caller's thread, so UI work must switch threads
     * itself; an exception thrown inside onSuccess is caught by the download task, so the same
     * callback then also gets onError.
     */
    public interface DownloadCallback {
        void onSuccess(File file);
        void onError(Exception e);
    }

    public ImageCacheManager(Context context) {
        this.context = context;
        this.cacheDir = new File(context.getFilesDir(), CACHE_DIR_NAME);
        // Written from the download threads, so every access is synchronized
        this.urlMap = Collections.synchronizedMap(new HashMap<>());
        
        // 创建缓存目录
        if (!cacheDir.exists()) {
            // If the folder cannot be made, listFiles later yields null, so lookups fall back to
            // the default path and downloads fail when the .part file is opened.
            cacheDir.mkdirs();
            Log.d(TAG, "创建图片缓存目录: " + cacheDir.getAbsolutePath());
        }
        
        // 初始化线程池
        this.downloadExecutor = Executors.newFixedThreadPool(3);
        
        Log.d(TAG, "ImageCacheManager 初始化完成");
        Log.d(TAG, "缓存目录路径: " + cacheDir.getAbsolutePath());
        Log.d(TAG, "缓存目录是否存在: " + cacheDir.exists());
        
        // 列出当前缓存目录中的所有文件
        if (cacheDir.exists()) {
            // The listing is only logged; nothing from it goes into urlMap, so files from earlier
            // runs have no URL until a new download records one.
            File[] files = cacheDir.listFiles();
            Log.d(TAG, "当前缓存文件数量: " + (files != null ? files.length : 0));
            if (files != null && files.length > 0) {
                Log.d(TAG, "缓存文件列表:");
                for (File file : files) {
                    Log.d(TAG, "  - " + file.getName() + " (" + file.length() + " bytes)");
                }
            }
        }
    }

    /**
     * 生成缓存 Key（基于 URL 的 MD5）
     */
    public String getCacheKey(String url) {
        // MD5 gives 16 bytes, which bytesToHex turns into 32 lowercase hex characters, so one URL
        // always maps to the same name across runs; if hashing fails, the decimal hashCode is used
        // instead, which can start with a minus sign.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(url.getBytes("UTF-8"));
            return bytesToHex(digest);
        } catch (Exception e) {
            Log.e(TAG, "生成缓存 Key 失败", e);
            return String.valueOf(url.hashCode());
        }
    }

    /**
     * 获取缓存文件路径
     * 支持所有图片格式，遍历目录查找匹配的文件
     */
    public File getCachedFile(String cacheKey) {
        // 遍历缓存目录，查找文件名（不含扩展名）匹配的文件
        File[] files = cacheDir.listFiles();
        // Returns the first entry whose stripped name equals the key, so with a .jpg and a .png
        // under one key the listing order decides; with no match or no listing it returns a .jpg
        // path that may not exist, which callers must check.
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                // 提取文件名（不含扩展名）
                int lastDot = fileName.lastIndexOf('.');
                // A leftover key.jpg.part strips to key.jpg and never equals a bare key; a name
                // whose only dot is its first character, such as .x, is compared whole because
                // lastDot must be above 0.
                String nameWithoutExt = lastDot > 0 ? fileName.substring(0, lastDot) : fileName;
                
                if (nameWithoutExt.equals(cacheKey)) {
                    return file;
                }
            }
        }
        // 如果没有找到，返回默认文件名
        return new File(cacheDir, cacheKey + ".jpg");
    }

    /**
     * 根据 cacheKey 获取原始 URL
     */
    public String getOriginalUrl(String cacheKey) {
        // Returns null for any key that no download or saveUrlMapping call has stored since this
        // manager was built.
        return urlMap.get(cacheKey);
    }

    /**
     * 保存 URL 映射（cacheKey -> originalUrl）
     */
    public void saveUrlMapping(String cacheKey, String originalUrl) {
        urlMap.put(cacheKey, originalUrl);
    }

    /**
     * 检查图片是否已缓存
     */
    public boolean isCached(String url) {
        // Cached means a matching file exists and is non-empty, so a zero-byte file counts as
        // missing and leads to a new download; the rest of the method only logs.
        String cacheKey = getCacheKey(url);
        Log.d(TAG, "检查缓存 - URL: " + url);
        Log.d(TAG, "检查缓存 - CacheKey: " + cacheKey);
        Log.d(TAG, "检查缓存 - 缓存目录: " + cacheDir.getAbsolutePath());
        Log.d(TAG, "检查缓存 - 缓存目录是否存在: " + cacheDir.exists());
        
        File cachedFile = getCachedFile(cacheKey);
        Log.d(TAG, "检查缓存 - 缓存文件路径: " + cachedFile.getAbsolutePath());
        Log.d(TAG, "检查缓存 - 缓存文件是否存在: " + cachedFile.exists());
        
        boolean exists = cachedFile.exists() && cachedFile.length() > 0;
        
        if (exists) {
            Log.d(TAG, "检查缓存 - 缓存文件大小: " + cachedFile.length() + " bytes");
        } else {
            // 列出缓存目录中的所有文件，帮助调试
            File[] files = cacheDir.listFiles();
            if (files != null && files.length > 0) {
                Log.d(TAG, "检查缓存 - 当前缓存目录中的文件:");
                for (File file : files) {
                    String fileName = file.getName();
                    int lastDot = fileName.lastIndexOf('.');
                    String nameWithoutExt = lastDot > 0 ? fileName.substring(0, lastDot) : fileName;
                    Log.d(TAG, "  - " + file.getName() + " (key: " + nameWithoutExt + ", size: " + file.length() + " bytes)");
                }
            } else {
                Log.d(TAG, "检查缓存 - 缓存目录为空");
            }
        }
        
        Log.d(TAG, "检查缓存结果: " + url + " -> " + exists);
        return exists;
    }

    /**
     * 异步下载图片（永久保存）
     */
    public void downloadAsync(String url, DownloadCallback callback) {
        // Returns at once; after release, execute rejects new work by throwing
        // RejectedExecutionException on the caller's thread.
        downloadExecutor.execute(() -> {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            File partFile = null;
            try {
                Log.d(TAG, "开始下载图片: " + url);
                
                // 创建连接
                URL imageUrl = new URL(url);
                connection = (HttpURLConnection) imageUrl.openConnection();
                // The 15 s read timeout applies to each blocking read, not to the whole body, so a
                // slow but steady transfer can take longer.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                int responseCode = connection.getResponseCode();
                // Only 200 counts: any other code, including another 2xx such as 206, ends the
                // task through onError before anything is written, and the finally block still
                // disconnects.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "下载失败，响应码: " + responseCode);
                    if (callback != null) {
                        callback.onError(new Exception("HTTP " + responseCode));
                    }
                    return;
                }
                
                // 确定文件扩展名（从响应头或 URL 中获取）
                String contentType = connection.getContentType();
                String extension = getExtensionFromContentType(contentType, url);
                
                inputStream = connection.getInputStream();
                // The mapping is stored before the body is read, so it stays in urlMap even if the
                // download then fails.
                String cacheKey = getCacheKey(url);
                
                // 保存 URL 映射
                saveUrlMapping(cacheKey, url);
                
                // A later download of the same URL with another content type adds a second file
                // under the same key rather than replacing the first.
                File file = new File(cacheDir, cacheKey + extension);
                
                // 保存文件：先写到 .part 文件，写完整后再改名，isCached 不会看到写了一半的文件
                partFile = new File(cacheDir, file.getName() + ".part");
                outputStream = new FileOutputStream(partFile);
                byte[] buffer = new byte[8192];
                int bytesRead;
                long totalBytes = 0;
                
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;
                }
                
                // 确保数据写入磁盘
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                connection.disconnect();
                // If the rename does not happen, file is missing and fileSize is 0, so for a
                // 5000-byte body the check below sees 0 against 5000, deletes any file and throws
                // into the catch, which calls onError.
                partFile.renameTo(file);
                
                // 验证文件是否成功写入
                long fileSize = file.exists() ? file.length() : 0;
                if (fileSize != totalBytes) {
                    Log.e(TAG, "文件大小不匹配！下载: " + totalBytes + " bytes, 实际文件: " + fileSize + " bytes");
                    // 如果文件不完整，删除它
                    if (file.exists()) {
                        file.delete();
                    }
                    throw new IOException("文件保存不完整");
                }
                
                Log.d(TAG, "图片下载成功并永久保存: " + url + ", 大小: " + totalBytes + " bytes");
                Log.d(TAG, "图片保存路径: " + file.getAbsolutePath());
                Log.d(TAG, "图片保存后文件是否存在: " + file.exists());
                Log.d(TAG, "图片保存后文件大小: " + fileSize + " bytes");
                
                if (callback != null) {
                    callback.onSuccess(file);
                }
            } catch (Exception e) {
                Log.e(TAG, "下载图片失败: " + url, e);
                if (callback != null) {
                    callback.onError(e);
                }
            } finally {
                // A failed read or write, or a non-200 answer, leaves no open stream or socket and
                // no partial file
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
                if (partFile != null) {
                    // After a successful rename the .part path no longer exists, so this only
                    // removes a leftover from a failed read or write.
                    partFile.delete();
                }
            }
        });
    }

    /**
     * 从 Content-Type 或 URL 中获取文件扩展名
     */
    private String getExtensionFromContentType(String contentType, String url) {
        // 优先从 Content-Type 获取
        if (contentType != null) {
            // Content-Type wins when it names one of the four types, by case-sensitive substring,
            // so image/jpeg and image/jpg both give .jpg. Otherwise the URL ending is checked in
            // lower case: a.PNG gives .png, but a.png?w=100 ends with its query and falls to the
            // .jpg default, as does image/svg+xml without a matching suffix.
            if (contentType.contains("jpeg") || contentType.contains("jpg")) {
                return ".jpg";
            } else if (contentType.contains("png")) {
                return ".png";
            } else if (contentType.contains("webp")) {
                return ".webp";
            } else if (contentType.contains("gif")) {
                return ".gif";
            }
        }
        
        // 从 URL 中获取
        String lowerUrl = url.toLowerCase();
        if (lowerUrl.endsWith(".jpg") || lowerUrl.endsWith(".jpeg")) {
            return ".jpg";
        } else if (lowerUrl.endsWith(".png")) {
            return ".png";
        } else if (lowerUrl.endsWith(".webp")) {
            return ".webp";
        } else if (lowerUrl.endsWith(".gif")) {
            return ".gif";
        }
        
        // 默认返回 .jpg
        return ".jpg";
    }
    
    /**
     * 从文件名中提取 cacheKey（去除扩展名）
     */
    private String getCacheKeyFromFileName(String fileName) {
        // Same rule as getCachedFile: a.b.jpg gives a.b, while .hidden or a name without a dot
        // comes back unchanged.
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot > 0) {
            return fileName.substring(0, lastDot);
        }
        return fileName;
    }

    /**
     * 获取缓存总大小
     */
    public long getCacheSize() {
        // Sums the length of every entry in the folder, leftover .part files included, and gives 0
        // when the folder cannot be listed.
        long size = 0;
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * 清理所有缓存（谨慎使用）
     */
    public void clearCache() {
        // Deletes only direct entries, and urlMap is cleared only when the listing succeeds;
        // downloads still running on the pool can write new files afterwards.
        try {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
                urlMap.clear();
                Log.d(TAG, "已清理所有缓存文件");
            }
        } catch (Exception e) {
            Log.e(TAG, "清理缓存失败", e);
        }
    }

    /**
     * 自动清理缓存（已禁用）
     * 如果需要清理，请使用 clearCache() 方法手动清理
     */
    @Deprecated
    private void checkAndCleanCache() {
    }
    

    /**
     * 字节数组转十六进制字符串
     */
    private String bytesToHex(byte[] bytes) {
        // %02x on a byte prints its unsigned value padded to two digits, so 0x0a becomes 0a and -1
        // becomes ff.
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * 释放资源
     */
    public void release() {
        // shutdown refuses new downloads but lets queued and running ones finish and fire their
        // callbacks, and it does not wait for them.
        if (downloadExecutor != null) {
            downloadExecutor.shutdown();
        }
    }
}
