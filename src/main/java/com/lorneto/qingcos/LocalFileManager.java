/*
 * Copies streams into a local_files folder under the app's files directory, naming each copy from
 * the current time, eight random characters and the original extension, so the caller's name is
 * not kept. getFile looks a stored file up by that generated name, and clearAllFiles empties the
 * folder.
 */
package com.lorneto.qingcos;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 本地文件存储管理器
 * 将文件保存在应用私有目录中
 */
public class LocalFileManager {
    private static final String TAG = "LocalFileManager";
    private static final String LOCAL_FILE_DIR_NAME = "local_files";
    
    private Context context;
    private File localFileDir;

    public LocalFileManager(Context context) {
        this.context = context;
        this.localFileDir = new File(context.getFilesDir(), LOCAL_FILE_DIR_NAME);
        
        // 创建本地文件目录
        if (!localFileDir.exists()) {
            localFileDir.mkdirs();
            Log.d(TAG, "创建本地文件目录: " + localFileDir.getAbsolutePath());
        }
        
        Log.d(TAG, "LocalFileManager 初始化完成");
        Log.d(TAG, "本地文件目录路径: " + localFileDir.getAbsolutePath());
    }

    /**
     * 保存文件流到本地存储
     * @param inputStream 文件输入流
     * @param fileName 文件名（包含扩展名）
     * @return 保存的文件对象，如果失败返回 null
     */
    public File saveFile(InputStream inputStream, String fileName) {
        if (inputStream == null || fileName == null || fileName.isEmpty()) {
            Log.e(TAG, "保存文件失败：参数无效");
            return null;
        }

        File file = null;
        FileOutputStream outputStream = null;
        try {
            // 生成唯一文件名（避免文件名冲突）
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String uniq = UUID.randomUUID().toString().substring(0, 8);
            String extension = "";
            int lastDot = fileName.lastIndexOf('.');
            if (lastDot > 0 && lastDot < fileName.length() - 1) {
                extension = fileName.substring(lastDot);
            }
            String finalFileName = timestamp + "_" + uniq + extension;
            
            // Callers must keep the returned File or its name, since getFile only accepts the
            // generated name.
            file = new File(localFileDir, finalFileName);
            
            // 保存文件
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int bytesRead;
            long totalBytes = 0;
            
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
            }
            
            outputStream.flush();
            outputStream.close();
            // The input stream is closed here on success, but a failed copy leaves it open for the
            // caller.
            inputStream.close();
            
            Log.d(TAG, "文件保存成功: " + finalFileName + ", 大小: " + totalBytes + " bytes");
            Log.d(TAG, "文件路径: " + file.getAbsolutePath());
            
            return file;
        } catch (Exception e) {
            Log.e(TAG, "保存文件失败", e);
            // A copy that fails midway leaves no open stream and no truncated file behind
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ignored) {
            }
            if (file != null) {
                file.delete();
            }
            return null;
        }
    }

    /**
     * 根据文件名获取本地文件
     * @param fileName 文件名
     * @return 文件对象，如果不存在返回 null
     */
    public File getFile(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        File file = new File(localFileDir, fileName);
        // Returns null for directories, for missing paths and for names such as "../x" that lead
        // out of the folder: the files are kept directly in it.
        return file.exists() && file.isFile() && localFileDir.equals(file.getParentFile()) ? file : null;
    }

    /**
     * 清理所有本地文件
     */
    public void clearAllFiles() {
        try {
            // Only direct entries are deleted; a subfolder that still has content stays, because
            // File.delete fails on a non-empty directory.
            File[] files = localFileDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
                Log.d(TAG, "已清理所有本地文件");
            }
        } catch (Exception e) {
            Log.e(TAG, "清理本地文件失败", e);
        }
    }

    /**
     * 获取本地文件目录
     * @return 目录
     */
    public File getLocalFileDir() {
        // Returns the manager's own folder; files written there directly skip the naming of
        // saveFile but are still found by getFile and removed by clearAllFiles.
        return localFileDir;
    }
}
