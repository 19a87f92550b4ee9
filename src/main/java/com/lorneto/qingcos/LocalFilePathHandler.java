/*
 * Maps WebView asset-loader request paths that begin with "/localfile/" to files obtained from a
 * LocalFileManager, and streams those files back as WebResourceResponses. handle strips the
 * prefix, asks the manager for the file, rejects missing or zero-length files, and picks a MIME
 * type from the file extension through getMimeType. Every rejected or failing request returns
 * null, so the asset loader treats it as unhandled. The manager passed to the constructor is the
 * only state the handler keeps.
 */
package com.lorneto.qingcos;

import android.util.Log;
import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Serves files from the local file store for requests under "/localfile/".
 */
public class LocalFilePathHandler implements WebViewAssetLoader.PathHandler {
    private static final String TAG = "LocalFilePathHandler";
    private static final String LOCAL_FILE_PATH_PREFIX = "/localfile/";
    
    /**
     * Set once by the constructor; handle uses it for every file lookup.
     */
    private LocalFileManager fileManager;
    
    public LocalFilePathHandler(LocalFileManager fileManager) {
        this.fileManager = fileManager;
    }
    
    @Override
    public WebResourceResponse handle(String path) {
        try {
            Log.d(TAG, "=== LocalFilePathHandler.handle \u5f00\u59cb ===");
            Log.d(TAG, "\u8bf7\u6c42\u8def\u5f84: " + path);
            
            // Only handle local file paths
            if (path != null && path.startsWith(LOCAL_FILE_PATH_PREFIX)) {
                // Strip the prefix to get the file name
                String fileName = path.substring(LOCAL_FILE_PATH_PREFIX.length());
                Log.d(TAG, "\u63d0\u53d6\u7684\u6587\u4ef6\u540d: " + fileName);
                
                // Example: "/localfile/" leaves an empty name and is refused before the manager is
                // asked, while "/localfile/a.mp4" yields "a.mp4".
                if (fileName.isEmpty()) {
                    Log.w(TAG, "\u6587\u4ef6\u540d\u4e3a\u7a7a: " + path);
                    return null;
                }
                
                // Look up the file
                File file = fileManager.getFile(fileName);
                Log.d(TAG, "\u67e5\u627e\u7684\u6587\u4ef6: " + (file != null ? file.getAbsolutePath() : "null"));
                Log.d(TAG, "\u6587\u4ef6\u662f\u5426\u5b58\u5728: " + (file != null && file.exists()));
                
                // A null from the manager and a file that is absent on disk both fall through to
                // the warning branch and then to the final null.
                if (file != null && file.exists()) {
                    Log.d(TAG, "\u6587\u4ef6\u5927\u5c0f: " + file.length() + " bytes");
                    
                    // Empty files are not served
                    if (file.length() == 0) {
                        Log.w(TAG, "\u6587\u4ef6\u4e3a\u7a7a: " + file.getAbsolutePath());
                        return null;
                    }
                    
                    // The stream is handed to the response and not closed here, because the
                    // WebView reads from it after handle returns.
                    FileInputStream fis = new FileInputStream(file);
                    String mimeType = getMimeType(file.getName());
                    
                    Log.d(TAG, "\u8fd4\u56de\u672c\u5730\u6587\u4ef6: " + file.getName() + 
                         ", \u5927\u5c0f: " + file.length() + " bytes" + 
                         ", MIME: " + mimeType);
                    
                    // The "utf-8" encoding is passed for every MIME type, binary ones included.
                    return new WebResourceResponse(mimeType, "utf-8", fis);
                } else {
                    Log.w(TAG, "\u6587\u4ef6\u4e0d\u5b58\u5728: " + path + " (fileName: " + fileName + ")");
                }
            } else {
                Log.w(TAG, "\u65e0\u6548\u7684\u8def\u5f84: " + path);
            }
        } catch (IOException e) {
            // An IOException, such as FileNotFoundException from opening the stream, is logged and
            // ends in the null below.
            Log.e(TAG, "\u8bfb\u53d6\u672c\u5730\u6587\u4ef6\u5931\u8d25: " + path, e);
            e.printStackTrace();
        } catch (Exception e) {
            // Any other exception, for example one thrown by fileManager.getFile, is also caught,
            // so handle never propagates a failure to the loader.
            Log.e(TAG, "\u5904\u7406\u672c\u5730\u6587\u4ef6\u8bf7\u6c42\u5931\u8d25: " + path, e);
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Returns the MIME type for a file name based on its extension.
     */
    private String getMimeType(String fileName) {
        // Lowercasing makes the extension match case-insensitive: "Clip.MP4" becomes "clip.mp4"
        // and returns "video/mp4".
        String lowerFileName = fileName.toLowerCase();
        
        // Video formats
        if (lowerFileName.endsWith(".mp4")) {
            return "video/mp4";
        } else if (lowerFileName.endsWith(".3gp") || lowerFileName.endsWith(".3gpp")) {
            return "video/3gpp";
        } else if (lowerFileName.endsWith(".avi")) {
            return "video/x-msvideo";
        } else if (lowerFileName.endsWith(".mov") || lowerFileName.endsWith(".quicktime")) {
            return "video/quicktime";
        }
        
        // Image formats
        else if (lowerFileName.endsWith(".jpg") || lowerFileName.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lowerFileName.endsWith(".png")) {
            return "image/png";
        } else if (lowerFileName.endsWith(".webp")) {
            return "image/webp";
        } else if (lowerFileName.endsWith(".gif")) {
            return "image/gif";
        }
        
        // Document formats
        else if (lowerFileName.endsWith(".pdf")) {
            return "application/pdf";
        } else if (lowerFileName.endsWith(".zip")) {
            return "application/zip";
        }
        
        // Default
        else {
            // Names without a listed extension, including names with no dot, get the generic
            // binary type.
            return "application/octet-stream";
        }
    }
}
