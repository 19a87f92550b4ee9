package com.lorneto.qingcos.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lorneto.qingcos.LocalFileManager;
import com.lorneto.qingcos.MainActivity;
import com.lorneto.qingcos.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 媒体处理类
 * 负责处理相机、图片选择等媒体相关功能
 */
public class MediaHandler {
    
    // 权限请求码
    public static final int REQUEST_PERMISSION_WRITE_STORAGE = 1;
    /**
     * Codes 1, 3, 5 and 6 are the only ones handlePermissionsResult claims. Any other code returns
     * false so the caller can handle it, such as 4, the push side's notification request.
     */
    public static final int REQUEST_PERMISSION_READ_MEDIA_IMAGES = 3;
    /**
     * Used only when asking for READ_MEDIA_VIDEO on Android 13 and later. Below that level the
     * video picker asks for READ_EXTERNAL_STORAGE under code 1, so either branch of
     * handlePermissionsResult can resume the video picker.
     */
    public static final int REQUEST_PERMISSION_READ_MEDIA_VIDEO = 6;
    /**
     * Photo capture and video capture share this code because both ask for CAMERA. The
     * isRequestingPermissionForCamera and isRequestingPermissionForVideoCamera flags tell the two
     * apart when the result arrives.
     */
    public static final int REQUEST_PERMISSION_CAMERA = 5;
    
    // 存储引用
    private final MainActivity activity;
    /**
     * The WebView is fetched from this supplier each time a result is ready, not stored, so
     * callbacks reach whatever WebView exists at that moment. Every caller skips the JavaScript
     * call when it returns null.
     */
    private final Supplier<WebView> webViewSupplier;
    
    // 图片选择器相关
    private ActivityResultLauncher<Intent> imagePickerLauncher;
    /**
     * Set inside the delayed runnable just before the permission request, and cleared once
     * handlePermissionsResult has launched the picker or reported the denial. While it is true, a
     * grant for code 1 or 3 opens the single image picker.
     */
    private boolean isRequestingPermissionForImagePicker = false;
    // 多张图片选择相关
    private ActivityResultLauncher<Intent> multipleImagePickerLauncher;
    /**
     * Checked after the single-picker flag, so when both are set the single picker takes the grant
     * and this flag stays set for a later result.
     */
    private boolean isRequestingPermissionForMultipleImagePicker = false;
    /**
     * Overwritten by each startMultipleImagePicker call with a value clamped to 1..20, then read
     * when the picker returns. Both the result callback and handleSelectedMultipleImages cut the
     * selection to this count.
     */
    private int maxImageCount = 9; // 最大选择数量
    // 视频选择相关
    private ActivityResultLauncher<Intent> videoPickerLauncher;
    /**
     * Read by both the code 1/3 branch and the code 6 branch of handlePermissionsResult, because
     * the request code for the video picker depends on the Android version.
     */
    private boolean isRequestingPermissionForVideoPicker = false;
    // 相机相关
    private ActivityResultLauncher<Intent> cameraLauncher;
    /**
     * Set by launchCamera before capture. The result callback reads it because the capture intent
     * names this URI as the output, so the result need not carry the image. handleSelectedImage
     * compares against it to spot a camera photo and sets it back to null on the main thread.
     */
    private Uri cameraTempImageUri; // 相机临时图片URI
    /**
     * When a CAMERA grant arrives, this flag is checked before the video-camera flag, so photo
     * capture wins if both are set.
     */
    private boolean isRequestingPermissionForCamera = false;
    /**
     * Null means no overlay is on screen. showPermissionExplanationOverlay adds a view only when
     * this is null, and hidePermissionExplanationOverlay removes the view and resets the field, so
     * repeated requests never stack overlays.
     */
    private View permissionExplanationOverlay;
    /**
     * Tracked apart from the storage overlay, so a camera prompt and a storage prompt can each be
     * shown and hidden on their own. Within this class only hidePermissionOverlays removes either
     * one.
     */
    private View cameraPermissionExplanationOverlay;
    // 其他组件
    private LocalFileManager localFileManager;
    
    // 视频拍摄相关
    private ActivityResultLauncher<Intent> videoCameraLauncher;
    /**
     * Set by launchVideoCamera and preferred by the capture callback over any URI in the result
     * intent. handleRecordedVideo deletes the file it points to after the copy is saved, then sets
     * it to null from the background thread.
     */
    private Uri cameraTempVideoUri; // 相机临时视频URI
    /**
     * Cleared on every CAMERA result that reaches its branch. On a denial the page also receives
     * handleVideoResult('') so it stops waiting.
     */
    private boolean isRequestingPermissionForVideoCamera = false;
    
    /**
     * 构造函数
     * @param activity 主活动
     * @param webViewSupplier WebView供应商
     */
    public MediaHandler(MainActivity activity, Supplier<WebView> webViewSupplier) {
        // The constructor only stores references and builds the LocalFileManager. No launcher
        // exists until init() runs, and every launch method before that would hit a null launcher.
        this.activity = activity;
        this.webViewSupplier = webViewSupplier;
        // 使用应用上下文初始化 LocalFileManager
        this.localFileManager = new LocalFileManager(activity.getApplicationContext());
    }
    
    /**
     * 初始化媒体处理器
     */
    public void init() {
        // All five launchers are registered together. registerForActivityResult has to be called
        // before the activity reaches the STARTED state, which is why these registrations sit in
        // init() and not in the start methods.
        initImagePicker();
        initMultipleImagePicker();
        initVideoPicker();
        initCamera(); // 初始化相机
        initVideoCamera(); // 初始化视频拍摄
    }
    
    /**
     * 启动相机
     */
    public void startCamera() {
        // 检查相机权限
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // A missing permission sends control to the overlay-and-delay path. The camera itself
            // opens later, from handlePermissionsResult, after a grant.
            Log.d("Camera", "请求相机权限");
            showCameraPermissionExplanationDialog();
        } else {
            Log.d("Camera", "相机权限已授予，启动相机");
            // With the permission already held, the capture starts at once and no overlay appears.
            launchCamera();
        }
    }
    
    /**
     * 启动视频拍摄
     */
    public void startVideoCamera() {
        // 检查相机权限
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.d("VideoCamera", "请求相机权限");
            // This uses the same camera overlay and request code as photo capture, but it sets the
            // video-camera flag, so a grant resumes video recording.
            showVideoCameraPermissionExplanationDialog();
        } else {
            Log.d("VideoCamera", "相机权限已授予，启动视频拍摄");
            launchVideoCamera();
        }
    }
    
    /**
     * 启动图片选择器
     */
    public void startImagePicker() {
        // Android 13 and later check READ_MEDIA_IMAGES under code 3. Both older branches check
        // READ_EXTERNAL_STORAGE under code 1 and behave the same way, so handlePermissionsResult
        // handles either code with the same logic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 需要 READ_MEDIA_IMAGES 权限
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_MEDIA_IMAGES) 
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d("ImagePicker", "Android 13+: 请求 READ_MEDIA_IMAGES 权限");
                // The request itself runs 800 ms later, from the runnable inside
                // showStoragePermissionExplanationDialog, and that runnable also sets the
                // single-picker flag.
                showStoragePermissionExplanationDialog(android.Manifest.permission.READ_MEDIA_IMAGES, REQUEST_PERMISSION_READ_MEDIA_IMAGES);
            } else {
                Log.d("ImagePicker", "Android 13+: 权限已授予，启动图片选择器");
                launchImagePicker();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10-12，存储权限可能是可选的
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) 
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d("ImagePicker", "Android 10-12: 请求 READ_EXTERNAL_STORAGE 权限");
                showStoragePermissionExplanationDialog(android.Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_PERMISSION_WRITE_STORAGE);
            } else {
                Log.d("ImagePicker", "Android 10-12: 权限已授予，启动图片选择器");
                launchImagePicker();
            }
        } else {
            // Android 9 及以下，需要存储权限
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) 
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d("ImagePicker", "Android 9-: 请求 READ_EXTERNAL_STORAGE 权限");
                showStoragePermissionExplanationDialog(android.Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_PERMISSION_WRITE_STORAGE);
            } else {
                Log.d("ImagePicker", "Android 9-: 权限已授予，启动图片选择器");
                launchImagePicker();
            }
        }
    }
    
    /**
     * 启动多张图片选择器
     * @param maxCount 最大选择数量
     */
    public void startMultipleImagePicker(int maxCount) {
        // 限制最大数量
        this.maxImageCount = maxCount > 0 ? (maxCount > 20 ? 20 : maxCount) : 1;
        // The clamp above turns a maxCount of 0 or less into 1, 25 into 20, and leaves 5 as 5. The
        // value persists after this call and bounds any later result of the multiple picker.
        Log.d("MultipleImagePicker", "设置最大选择数量: " + maxImageCount);
        
        // The version branches match startImagePicker, but the dialog helper sets the
        // multiple-picker flag, so a grant reopens the multi-select picker and not the single one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 需要 READ_MEDIA_IMAGES 权限
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_MEDIA_IMAGES) 
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d("MultipleImagePicker", "Android 13+: 请求 READ_MEDIA_IMAGES 权限");
                // Once granted, the picker opens with the maxImageCount stored just above, because
                // the launch happens later and reads the field at that time.
                showMultipleImagePickerPermissionExplanationDialog(android.Manifest.permission.READ_MEDIA_IMAGES, REQUEST_PERMISSION_READ_MEDIA_IMAGES);
            } else {
                Log.d("MultipleImagePicker", "Android 13+: 权限已授予，启动多张图片选择器");
                launchMultipleImagePicker();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10-12，存储权限可能是可选的
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) 
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d("MultipleImagePicker", "Android 10-12: 请求 READ_EXTERNAL_STORAGE 权限");
                showMultipleImagePickerPermissionExplanationDialog(android.Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_PERMISSION_WRITE_STORAGE);
            } else {
                Log.d("MultipleImagePicker", "Android 10-12: 权限已授予，启动多张图片选择器");
                launchMultipleImagePicker();
            }
        } else {
            // Android 9 及以下，需要存储权限
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) 
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d("MultipleImagePicker", "Android 9-: 请求 READ_EXTERNAL_STORAGE 权限");
                showMultipleImagePickerPermissionExplanationDialog(android.Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_PERMISSION_WRITE_STORAGE);
            } else {
                Log.d("MultipleImagePicker", "Android 9-: 权限已授予，启动多张图片选择器");
                launchMultipleImagePicker();
            }
        }
    }
    
    /**
     * 启动视频选择器
     */
    public void startVideoPicker() {
        // Android 13 and later ask for READ_MEDIA_VIDEO under code 6. Older versions ask for
        // READ_EXTERNAL_STORAGE under code 1, which handlePermissionsResult shares with the image
        // pickers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 需要 READ_MEDIA_VIDEO 权限
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_MEDIA_VIDEO) 
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d("VideoPicker", "Android 13+: 请求 READ_MEDIA_VIDEO 权限");
                // The video-picker flag is set only after the 800 ms delay, right before the
                // system prompt appears.
                showVideoPickerPermissionExplanationDialog(android.Manifest.permission.READ_MEDIA_VIDEO, REQUEST_PERMISSION_READ_MEDIA_VIDEO);
            } else {
                Log.d("VideoPicker", "Android 13+: 权限已授予，启动视频选择器");
                launchVideoPicker();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10-12，存储权限可能是可选的
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) 
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d("VideoPicker", "Android 10-12: 请求 READ_EXTERNAL_STORAGE 权限");
                showVideoPickerPermissionExplanationDialog(android.Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_PERMISSION_WRITE_STORAGE);
            } else {
                Log.d("VideoPicker", "Android 10-12: 权限已授予，启动视频选择器");
                launchVideoPicker();
            }
        } else {
            // Android 9 及以下，需要存储权限
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) 
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d("VideoPicker", "Android 9-: 请求 READ_EXTERNAL_STORAGE 权限");
                showVideoPickerPermissionExplanationDialog(android.Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_PERMISSION_WRITE_STORAGE);
            } else {
                Log.d("VideoPicker", "Android 9-: 权限已授予，启动视频选择器");
                launchVideoPicker();
            }
        }
    }
    
    /**
     * 检查并请求权限（兼容旧版本）
     */
    public void checkAndRequestPermissions() {
        // Only WRITE_EXTERNAL_STORAGE is requested here, under code 1, and no isRequesting flag is
        // set. On a grant, handlePermissionsResult therefore only shows a toast; on a denial it
        // reaches its fallback "cannot save image" message.
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            // The answer comes back asynchronously through the activity's permission callback, not
            // from this call.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_PERMISSION_WRITE_STORAGE);
        } else {
            Log.d("Permissions", "Permission already granted.");
        }
    }
    
    /**
     * 处理权限请求结果
     * @param requestCode 请求码
     * @param permissions 权限数组
     * @param grantResults 授权结果数组
     * @return 是否处理了该请求
     */
    public boolean handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 and 3 are handled together because every storage or media-image request uses one
        // of them. The isRequesting flags, checked in the fixed order single image, multiple
        // images, video, decide which feature the answer belongs to.
        if (requestCode == REQUEST_PERMISSION_WRITE_STORAGE || requestCode == REQUEST_PERMISSION_READ_MEDIA_IMAGES) {
            // Each request in this class asks for exactly one permission, so only the first entry
            // is checked. An empty array, which the platform delivers when a request is
            // interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("ImagePicker", "权限已授予，权限请求码: " + requestCode);
                Toast.makeText(activity, "权限已授予", Toast.LENGTH_SHORT).show();
                
                // At most one picker opens per grant. Its flag is cleared after the launch, so a
                // later grant for code 1 or 3 goes to the next feature still waiting, if any.
                if (isRequestingPermissionForImagePicker) {
                    launchImagePicker();
                    isRequestingPermissionForImagePicker = false;
                } else if (isRequestingPermissionForMultipleImagePicker) {
                    launchMultipleImagePicker();
                    isRequestingPermissionForMultipleImagePicker = false;
                } else if (isRequestingPermissionForVideoPicker) {
                    launchVideoPicker();
                    isRequestingPermissionForVideoPicker = false;
                }
            } else {
                Log.w("ImagePicker", "权限被拒绝，权限请求码: " + requestCode);
                
                // On a denial, only the first set flag in the same order is reported and cleared;
                // any other flag stays set.
                if (isRequestingPermissionForImagePicker) {
                    boolean shouldShowRationale;
                    // The permission to ask about is the one that was requested: READ_MEDIA_IMAGES
                    // for code 3 on Android 13 and later, otherwise READ_EXTERNAL_STORAGE.
                    if (requestCode == REQUEST_PERMISSION_READ_MEDIA_IMAGES && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                                activity, android.Manifest.permission.READ_MEDIA_IMAGES);
                    } else {
                        shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                                activity, android.Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    
                    // After a denial, a false rationale result means the system will no longer
                    // show the prompt. The longer message therefore tells the user to enable the
                    // permission in system settings instead of retrying.
                    if (!shouldShowRationale) {
                        Toast.makeText(activity, "需要图片访问权限才能选择图片，请在设置中手动开启权限", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, "权限被拒绝，无法访问图片", Toast.LENGTH_SHORT).show();
                    }
                    isRequestingPermissionForImagePicker = false;
                } else if (isRequestingPermissionForMultipleImagePicker) {
                    boolean shouldShowRationale;
                    if (requestCode == REQUEST_PERMISSION_READ_MEDIA_IMAGES && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                                activity, android.Manifest.permission.READ_MEDIA_IMAGES);
                    } else {
                        shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                                activity, android.Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    
                    if (!shouldShowRationale) {
                        Toast.makeText(activity, "需要图片访问权限才能选择图片，请在设置中手动开启权限", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, "权限被拒绝，无法访问图片", Toast.LENGTH_SHORT).show();
                    }
                    isRequestingPermissionForMultipleImagePicker = false;
                } else if (isRequestingPermissionForVideoPicker) {
                    boolean shouldShowRationale;
                    // The video picker can arrive here only with code 1 (pre-13), so the
                    // READ_MEDIA_IMAGES branch applies only when code 3 is received, and the
                    // READ_EXTERNAL_STORAGE check covers the usual case.
                    if (requestCode == REQUEST_PERMISSION_READ_MEDIA_IMAGES && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                                activity, android.Manifest.permission.READ_MEDIA_IMAGES);
                    } else {
                        shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                                activity, android.Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    
                    if (!shouldShowRationale) {
                        Toast.makeText(activity, "需要视频访问权限才能选择视频，请在设置中手动开启权限", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, "权限被拒绝，无法访问视频", Toast.LENGTH_SHORT).show();
                    }
                    isRequestingPermissionForVideoPicker = false;
                } else {
                    // Reached when no picker flag is set, for example after a request made through
                    // checkAndRequestPermissions.
                    Toast.makeText(activity, "权限被拒绝，无法保存图片", Toast.LENGTH_SHORT).show();
                }
            }
            // Codes 1 and 3 are reported as handled whether they were granted or denied, so the
            // caller does not process them again.
            return true;
        } else if (requestCode == REQUEST_PERMISSION_READ_MEDIA_VIDEO) {
            // 处理视频权限请求
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("VideoPicker", "视频权限已授予");
                Toast.makeText(activity, "权限已授予", Toast.LENGTH_SHORT).show();
                
                // Only the video picker asks with code 6, so no other flag is checked in this
                // branch.
                if (isRequestingPermissionForVideoPicker) {
                    launchVideoPicker();
                    isRequestingPermissionForVideoPicker = false;
                }
            } else {
                Log.w("VideoPicker", "视频权限被拒绝");
                
                if (isRequestingPermissionForVideoPicker) {
                    boolean shouldShowRationale;
                    // On Android 13 and later the rationale is checked for READ_MEDIA_VIDEO, the
                    // permission this code requests there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                                activity, android.Manifest.permission.READ_MEDIA_VIDEO);
                    } else {
                        shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                                activity, android.Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    
                    if (!shouldShowRationale) {
                        Toast.makeText(activity, "需要视频访问权限才能选择视频，请在设置中手动开启权限", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, "权限被拒绝，无法访问视频", Toast.LENGTH_SHORT).show();
                    }
                    isRequestingPermissionForVideoPicker = false;
                }
            }
            return true;
        } else if (requestCode == REQUEST_PERMISSION_CAMERA) {
            // 处理相机权限请求
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("Camera", "相机权限已授予");
                Toast.makeText(activity, "相机权限已授予", Toast.LENGTH_SHORT).show();
                
                // 根据isRequestingPermissionForCamera或isRequestingPermissionForVideoCamera标志决定启动哪个功能
                if (isRequestingPermissionForCamera) {
                    // The photo flag is checked first, so if both camera flags are set, one grant
                    // starts photo capture and leaves the video flag waiting.
                    launchCamera();
                    isRequestingPermissionForCamera = false;
                } else if (isRequestingPermissionForVideoCamera) {
                    launchVideoCamera();
                    isRequestingPermissionForVideoCamera = false;
                }
            } else {
                Log.w("Camera", "相机权限被拒绝");
                
                // 检查是哪个相机功能触发的权限请求
                if (isRequestingPermissionForCamera) {
                    // CAMERA is the only permission requested under this code, so no version check
                    // is needed here.
                    boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                            activity, android.Manifest.permission.CAMERA);
                    
                    if (!shouldShowRationale) {
                        Toast.makeText(activity, "需要相机权限才能拍照，请在设置中手动开启权限", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, "相机权限被拒绝，无法拍照", Toast.LENGTH_SHORT).show();
                    }
                    isRequestingPermissionForCamera = false;
                } else if (isRequestingPermissionForVideoCamera) {
                    boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                            activity, android.Manifest.permission.CAMERA);
                    
                    if (!shouldShowRationale) {
                        Toast.makeText(activity, "需要相机权限才能拍摄视频，请在设置中手动开启权限", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, "相机权限被拒绝，无法拍摄视频", Toast.LENGTH_SHORT).show();
                    }
                    // The flag is cleared before notifying, so a later unrelated CAMERA result
                    // does not start video capture.
                    isRequestingPermissionForVideoCamera = false;
                    // An empty message adds no second toast after the one above, but the page
                    // still receives handleVideoResult('') and can stop waiting for a recording.
                    notifyVideoCameraError("");
                } else {
                    // 如果无法确定是哪个功能,显示通用错误消息
                    Toast.makeText(activity, "相机权限被拒绝", Toast.LENGTH_SHORT).show();
                }
            }
            // Code 5 is reported as handled for every outcome, including the case where neither
            // camera flag was set.
            return true;
        }
        // Any other request code is left to the caller.
        return false; // 未处理该权限请求
    }
    
    /**
     * 隐藏权限说明覆盖层
     */
    public void hidePermissionOverlays() {
        // Either hide call does nothing when its overlay is not on screen, so this is harmless to
        // call after any permission result.
        hidePermissionExplanationOverlay();
        hideCameraPermissionExplanationOverlay();
    }
    
    /**
     * 初始化图片选择器
     */
    private void initImagePicker() {
        // The callback runs on the main thread when the picker returns. A cancelled pick, or a
        // result without a data URI, ends here without calling the page.
        imagePickerLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A fallback chooser also delivers its result to this same callback, because
                    // it is launched through imagePickerLauncher.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Uri selectedImageUri = result.getData().getData();
                        if (selectedImageUri != null) {
                            handleSelectedImage(selectedImageUri);
                        }
                    }
                }
        );
    }
    
    /**
     * 初始化多张图片选择器
     */
    private void initMultipleImagePicker() {
        multipleImagePickerLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Pickers report a multi-select through ClipData and a single choice through
                    // getData, so both forms are accepted below.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Intent data = result.getData();
                        
                        // 处理多选结果
                        if (data.getClipData() != null) {
                            // 多选情况
                            ClipData clipData = data.getClipData();
                            // The picker does not enforce maxImageCount, so the limit is applied
                            // here to the returned items.
                            int count = clipData.getItemCount();
                            
                            // 限制最大数量
                            if (count > maxImageCount) {
                                // For example, with 12 images picked and a limit of 9, the user
                                // sees this toast and only the first 9 items are read.
                                Toast.makeText(activity, "最多只能选择 " + maxImageCount + " 张图片", Toast.LENGTH_SHORT).show();
                                count = maxImageCount;
                            }
                            
                            java.util.List<Uri> imageUris = new java.util.ArrayList<>();
                            for (int i = 0; i < count; i++) {
                                // Items without a URI are skipped silently, so the list can end up
                                // shorter than count.
                                Uri imageUri = clipData.getItemAt(i).getUri();
                                if (imageUri != null) {
                                    imageUris.add(imageUri);
                                }
                            }
                            
                            // If every item lacked a URI, nothing is sent to the page.
                            if (!imageUris.isEmpty()) {
                                handleSelectedMultipleImages(imageUris);
                            }
                        } else if (data.getData() != null) {
                            // 单选情况（用户可能只选了一张）
                            Uri imageUri = data.getData();
                            // A picker that returns one image through getData is wrapped into a
                            // one-element list, so the page still receives an array.
                            java.util.List<Uri> imageUris = new java.util.ArrayList<>();
                            imageUris.add(imageUri);
                            handleSelectedMultipleImages(imageUris);
                        }
                    }
                }
        );
    }
    
    /**
     * 初始化视频选择器
     */
    private void initVideoPicker() {
        // Like the single image picker, only RESULT_OK with a data URI goes further; other results
        // end silently.
        videoPickerLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Uri selectedVideoUri = result.getData().getData();
                        if (selectedVideoUri != null) {
                            handleSelectedVideo(selectedVideoUri);
                        }
                    }
                }
        );
    }
    
    /**
     * 初始化相机
     */
    private void initCamera() {
        cameraLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The capture intent named cameraTempImageUri as its output, so success is
                    // read from that field and not from the result intent.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (cameraTempImageUri != null) {
                            Log.d("Camera", "拍照成功，处理图片: " + cameraTempImageUri.toString());
                            // 使用统一的图片处理方法
                            handleSelectedImage(cameraTempImageUri);
                        } else {
                            Log.e("Camera", "拍照URI为空");
                            // The message reaches the user as a toast, and the page receives
                            // handleImageResult('').
                            notifyCameraError("拍照失败：图片URI为空");
                        }
                    } else {
                        Log.d("Camera", "用户取消拍照或拍照失败");
                        // An empty message means no toast, but the page is still told the capture
                        // produced nothing.
                        notifyCameraError("");
                    }
                }
        );
    }
    
    /**
     * 初始化视频拍摄
     */
    private void initVideoCamera() {
        videoCameraLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // 优先使用临时URI，如果为空则从Intent中获取
                        Uri videoUri = cameraTempVideoUri;
                        // The temp URI from launchVideoCamera is tried first; the URI in the
                        // result intent is used only when that field is null.
                        if (videoUri != null) {
                            Log.d("VideoCamera", "拍摄成功，处理视频: " + videoUri.toString());
                            handleRecordedVideo(videoUri);
                        } else {
                            // Some capture apps return the recorded video's URI in the result
                            // intent; that URI is then copied the same way.
                            Intent intent = result.getData();
                            if (intent != null && intent.getData() != null) {
                                videoUri = intent.getData();
                                Log.d("VideoCamera", "从Intent获取视频URI: " + videoUri.toString());
                                handleRecordedVideo(videoUri);
                            } else {
                                Log.e("VideoCamera", "视频URI为空");
                                // With no URI from either source, the page receives
                                // handleVideoResult('') and the user sees this message.
                                notifyVideoCameraError("拍摄失败：视频URI为空");
                            }
                        }
                    } else {
                        Log.d("VideoCamera", "用户取消拍摄或拍摄失败");
                        notifyVideoCameraError("");
                    }
                }
        );
    }
    
    /**
     * 显示存储权限说明对话框
     * @param permission 权限名称
     * @param requestCode 请求码
     */
    private void showStoragePermissionExplanationDialog(String permission, int requestCode) {
        // 显示覆盖层
        showPermissionExplanationOverlay();
        
        // 延迟请求权限
        new Handler().postDelayed(() -> {
            // The flag is set inside the runnable, so during the 800 ms wait it is still false; a
            // permission result that arrives in that window does not launch this picker.
            isRequestingPermissionForImagePicker = true;
            // new Handler() binds to the looper of the calling thread. The start methods run on
            // the main thread, so the request is made there after the overlay has been shown.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }, 800);
    }
    
    /**
     * 显示多张图片选择器权限说明对话框
     * @param permission 权限名称
     * @param requestCode 请求码
     */
    private void showMultipleImagePickerPermissionExplanationDialog(String permission, int requestCode) {
        // 显示覆盖层
        showPermissionExplanationOverlay();
        
        // 延迟请求权限
        new Handler().postDelayed(() -> {
            // Sets the multi-select flag, so a grant for code 1 or 3 reopens
            // launchMultipleImagePicker.
            isRequestingPermissionForMultipleImagePicker = true;
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }, 800);
    }
    
    /**
     * 显示视频选择器权限说明对话框
     * @param permission 权限名称
     * @param requestCode 请求码
     */
    private void showVideoPickerPermissionExplanationDialog(String permission, int requestCode) {
        // 显示覆盖层
        showPermissionExplanationOverlay();
        
        // 延迟请求权限
        new Handler().postDelayed(() -> {
            // Sets the video flag, which both the code 1/3 branch and the code 6 branch of
            // handlePermissionsResult read.
            isRequestingPermissionForVideoPicker = true;
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }, 800);
    }
    
    /**
     * 显示权限说明半透明覆盖层
     */
    private void showPermissionExplanationOverlay() {
        // The field is non-null while an overlay is shown, so a second request during that time
        // reuses it and adds no second view.
        if (permissionExplanationOverlay != null) {
            return;
        }
        
        // android.R.id.content is the activity's root FrameLayout, which is why
        // FrameLayout.LayoutParams with gravity are used below.
        ViewGroup container = activity.findViewById(android.R.id.content);
        // Inflating with a null parent ignores any layout params in the XML; the params built here
        // are applied by addView.
        permissionExplanationOverlay = activity.getLayoutInflater().inflate(R.layout.permission_explanation_overlay, null);
        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // This margin is in raw pixels, so its visual size varies with screen density.
        params.topMargin = 100;
        
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Each side gets 5% of the screen width, truncated to an int: a 1080-pixel-wide screen
        // gives 54 pixels per side.
        int margin = (int)(displayMetrics.widthPixels * 0.05);
        params.leftMargin = margin;
        params.rightMargin = margin;
        
        // Adding to the content root draws the overlay above the WebView, near the top of the
        // screen, while the system permission prompt appears.
        container.addView(permissionExplanationOverlay, params);
        Log.d("PermissionOverlay", "权限说明覆盖层已显示");
    }
    
    /**
     * 隐藏权限说明覆盖层
     */
    private void hidePermissionExplanationOverlay() {
        // The same container lookup is repeated here, so removal does not depend on a saved
        // reference to the parent.
        if (permissionExplanationOverlay != null) {
            ViewGroup container = activity.findViewById(android.R.id.content);
            container.removeView(permissionExplanationOverlay);
            // Resetting the field lets the next request show a fresh overlay.
            permissionExplanationOverlay = null;
            Log.d("PermissionOverlay", "权限说明覆盖层已隐藏");
        }
    }
    
    /**
     * 显示相机权限说明对话框
     */
    private void showCameraPermissionExplanationDialog() {
        // The overlay appears first, and the request follows 800 ms later, giving the user time to
        // read the explanation before the system prompt.
        showCameraPermissionExplanationOverlay();
        
        // 延迟请求权限
        new Handler().postDelayed(() -> {
            isRequestingPermissionForCamera = true;
            // The photo flag is set only when the request is actually made, just as for the
            // storage prompts.
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
        }, 800);
    }
    
    /**
     * 显示视频拍摄权限说明对话框
     */
    private void showVideoCameraPermissionExplanationDialog() {
        // Video capture uses the same camera overlay, so a photo request and a video request made
        // in a row share one overlay view.
        showCameraPermissionExplanationOverlay();
        
        // 延迟请求权限
        new Handler().postDelayed(() -> {
            isRequestingPermissionForVideoCamera = true;
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
        }, 800);
    }
    
    /**
     * 显示相机权限说明半透明覆盖层
     */
    private void showCameraPermissionExplanationOverlay() {
        // Follows the same show-once rule as the storage overlay, but uses its own field and
        // layout.
        if (cameraPermissionExplanationOverlay != null) {
            return;
        }
        
        ViewGroup container = activity.findViewById(android.R.id.content);
        cameraPermissionExplanationOverlay = activity.getLayoutInflater().inflate(R.layout.camera_permission_explanation_overlay, null);
        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.topMargin = 100;
        
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Same 5% side margin as the storage overlay, for example 54 pixels on each side of a
        // 1080-pixel-wide screen.
        int margin = (int)(displayMetrics.widthPixels * 0.05);
        params.leftMargin = margin;
        params.rightMargin = margin;
        
        container.addView(cameraPermissionExplanationOverlay, params);
        Log.d("CameraPermissionOverlay", "相机权限说明覆盖层已显示");
    }
    
    /**
     * 隐藏相机权限说明覆盖层
     */
    private void hideCameraPermissionExplanationOverlay() {
        if (cameraPermissionExplanationOverlay != null) {
            ViewGroup container = activity.findViewById(android.R.id.content);
            container.removeView(cameraPermissionExplanationOverlay);
            cameraPermissionExplanationOverlay = null;
            Log.d("CameraPermissionOverlay", "相机权限说明覆盖层已隐藏");
        }
    }
    
    /**
     * 启动相机拍照
     */
    private void launchCamera() {
        try {
            // The outer try catches failures from creating the file or building the FileProvider
            // URI, such as getUriForFile rejecting a file outside the provider's configured paths.
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            
            // 创建临时文件用于存储拍照图片
            File photoFile = createImageFile();
            // createImageFile returns null instead of throwing, so a failed file creation is
            // reported here.
            if (photoFile != null) {
                // 使用FileProvider获取URI
                cameraTempImageUri = FileProvider.getUriForFile(activity, 
                        activity.getPackageName() + ".fileprovider", photoFile);
                
                // EXTRA_OUTPUT asks the camera app to write the full image to this URI, which is
                // why the result callback reads cameraTempImageUri.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraTempImageUri);
                // 添加标志以确保URI可读
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Write access is what lets the external camera app save into this app's
                // FileProvider file.
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                
                Log.d("Camera", "启动相机，临时图片URI: " + cameraTempImageUri.toString());
                
                // A device without a camera app is reported through the page callback and a toast
                // instead of crashing.
                try {
                    cameraLauncher.launch(cameraIntent);
                    Log.d("Camera", "相机启动成功");
                } catch (ActivityNotFoundException e) {
                    Log.e("Camera", "没有找到相机应用", e);
                    notifyCameraError("没有找到相机应用,请检查设备是否有相机");
                }
            } else {
                Log.e("Camera", "创建图片文件失败");
                notifyCameraError("创建图片文件失败");
            }
        } catch (Exception e) {
            Log.e("Camera", "启动相机失败", e);
            // Every failure route through notifyCameraError, so the page always gets
            // handleImageResult('') when launching fails.
            notifyCameraError("启动相机失败: " + e.getMessage());
        }
    }
    
    /**
     * 创建临时图片文件
     * @return 创建的图片文件，失败返回null
     */
    private File createImageFile() {
        try {
            // 生成文件名
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // The prefix uses the current local time to the second; createTempFile then adds
            // random digits before ".jpg", so two captures in the same second still get different
            // files.
            String imageFileName = "JPEG_" + timeStamp + "_";
            
            // 获取存储目录
            File storageDir = activity.getExternalCacheDir();
            // getExternalCacheDir returns null when external storage is unavailable, and internal
            // cache is used then; both lie inside the app's own cache directories.
            if (storageDir == null) {
                storageDir = activity.getCacheDir();
            }
            
            // 创建临时文件
            File image = File.createTempFile(imageFileName, ".jpg", storageDir);
            
            Log.d("Camera", "创建临时图片文件: " + image.getAbsolutePath());
            return image;
        } catch (Exception e) {
            Log.e("Camera", "创建图片文件失败", e);
            // Returning null instead of throwing lets launchCamera report the failure through its
            // own null check.
            return null;
        }
    }
    
    /**
     * 通知前端相机错误或取消
     * @param errorMessage 错误信息，空字符串表示取消
     */
    private void notifyCameraError(String errorMessage) {
        // 显示Toast提示
        if (errorMessage != null && !errorMessage.isEmpty()) {
            // A non-empty message is an error worth a toast; the empty string used for
            // cancellation shows nothing.
            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        }
        
        // 通知前端操作结果为空
        WebView webView = webViewSupplier.get();
        if (webView != null) {
            // Photo capture reports through the same function as image picking, so a failed or
            // cancelled capture reaches the page as handleImageResult(''). The typeof guard avoids
            // a script error when the page has not defined the function.
            String jsCode = "if (typeof handleImageResult === 'function') { handleImageResult('') }";
            webView.evaluateJavascript(jsCode, null);
        }
    }
    
    /**
     * 启动视频拍摄
     */
    private void launchVideoCamera() {
        try {
            // Recording follows the same steps as launchCamera, with its own temp file, launcher
            // and error callback.
            Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            
            // 创建临时文件用于存储拍摄的视频
            File videoFile = createVideoFile();
            if (videoFile != null) {
                // 使用FileProvider获取URI
                cameraTempVideoUri = FileProvider.getUriForFile(activity, 
                        activity.getPackageName() + ".fileprovider", videoFile);
                
                // As with photos, the recording is written to this URI, so the callback can read
                // it without result data.
                videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraTempVideoUri);
                // 添加标志以确保URI可读
                videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The write grant lets the recording app store the video in this app's
                // FileProvider file.
                videoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // 设置视频质量为高清
                videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                
                Log.d("VideoCamera", "启动视频拍摄，临时视频URI: " + cameraTempVideoUri.toString());
                
                try {
                    // Results arrive in the callback registered by initVideoCamera.
                    videoCameraLauncher.launch(videoIntent);
                    Log.d("VideoCamera", "视频拍摄启动成功");
                } catch (ActivityNotFoundException e) {
                    Log.e("VideoCamera", "没有找到相机应用", e);
                    notifyVideoCameraError("没有找到相机应用，请检查设备是否有相机");
                }
            } else {
                Log.e("VideoCamera", "创建视频文件失败");
                notifyVideoCameraError("创建视频文件失败");
            }
        } catch (Exception e) {
            Log.e("VideoCamera", "启动视频拍摄失败", e);
            // Every failure here sends handleVideoResult('') through notifyVideoCameraError, along
            // with a toast.
            notifyVideoCameraError("启动视频拍摄失败: " + e.getMessage());
        }
    }
    
    /**
     * 创建临时视频文件
     * @return 创建的视频文件，失败返回null
     */
    private File createVideoFile() {
        try {
            // 生成文件名
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // As for images, createTempFile adds random digits after this prefix, so captures in
            // the same second do not collide.
            String videoFileName = "VIDEO_" + timeStamp + "_";
            
            // 获取存储目录
            File storageDir = activity.getExternalCacheDir();
            // Internal cache is the fallback when external cache is not available.
            if (storageDir == null) {
                storageDir = activity.getCacheDir();
            }
            
            // 创建临时文件
            File video = File.createTempFile(videoFileName, ".mp4", storageDir);
            
            Log.d("VideoCamera", "创建临时视频文件: " + video.getAbsolutePath());
            return video;
        } catch (Exception e) {
            Log.e("VideoCamera", "创建视频文件失败", e);
            return null;
        }
    }
    
    /**
     * 处理拍摄的视频
     * @param videoUri 视频URI
     */
    private void handleRecordedVideo(Uri videoUri) {
        // The capture callback already checks for null, so this guard only covers other callers.
        if (videoUri == null) {
            Log.e("VideoCamera", "视频 URI 为空");
            notifyVideoCameraError("视频拍摄失败：URI 为空");
            return;
        }
        
        Log.d("VideoCamera", "处理拍摄的视频，URI: " + videoUri.toString());
        
        // 在后台线程处理视频
        new Thread(() -> {
            // The stream is declared outside the try so the finally block can close it on every
            // exit path, including the early returns.
            InputStream inputStream  = null;
            try {
                ContentResolver resolver = activity.getContentResolver();               
                // Copying happens on this background thread so a large recording does not block
                // the main thread.
                inputStream  = resolver.openInputStream(videoUri);
                if (inputStream  == null) {
                    Log.e("VideoCamera", "无法打开视频输入流");
                    activity.runOnUiThread(() -> notifyVideoCameraError("无法读取视频文件"));
                    return;
                }
                
                // 获取文件名并保存视频到本地文件系统
                String fileName = getVideoFileName(videoUri);
                // getVideoFileName never returns null, but a provider can report an empty display
                // name, which is replaced here.
                if (fileName == null || fileName.isEmpty()) {
                    fileName = "video.mp4";
                }
                
                // 使用统一的保存方法
                File savedFile = localFileManager.saveFile(inputStream, fileName);
                
                // A null result from saveFile means no copy exists, so the page gets an empty
                // result and no temp file is deleted.
                if (savedFile == null) {
                    Log.e("VideoCamera", "保存视频文件失败");
                    activity.runOnUiThread(() -> notifyVideoCameraError("保存视频文件失败"));
                    return;
                }
                
                Log.d("VideoCamera", "视频文件已保存: " + savedFile.getName());
                
                // 使用固定域名 + 文件名构建 URL（无需端口号）
                String savedFileName = savedFile.getName();
                // The URL is just a fixed https host and the /localfile/ path plus the saved
                // file's name, so the page can refer to the copy only by that name.
                final String videoUrl = "https://appassets.androidplatform.net/localfile/" + savedFileName;
                // WebView calls must run on the UI thread, so the callback is posted there.
                activity.runOnUiThread(() -> {
                    WebView webView = webViewSupplier.get();
                    if (webView != null) {
                        // URL 作为 JS 字符串字面量转义后传递
                        String jsCode = "if (typeof handleVideoResult === 'function') { handleVideoResult(" + JSONObject.quote(videoUrl) + ") }";
                        webView.evaluateJavascript(jsCode, null);
                        Log.d("VideoCamera", "将视频URL传递给H5: " + videoUrl);
                    } else {
                        Log.e("VideoCamera", "WebView为空，无法返回视频结果");
                        notifyVideoCameraError("无法返回视频结果");
                    }
                });
                
                // 删除临时文件（如果存在）
                if (cameraTempVideoUri != null) {
                    // The temp file is deleted only after saveFile has copied it. The deletion
                    // runs on this thread independently of the posted UI callback, so it happens
                    // even when no WebView is present.
                    try {
                        // A FileProvider URI: the provider deletes the file it stands for
                        if (activity.getContentResolver().delete(cameraTempVideoUri, null, null) > 0) {
                            Log.d("VideoCamera", "已删除临时视频文件");
                        }
                    } catch (Exception e) {
                        Log.w("VideoCamera", "删除临时文件失败", e);
                    }
                    // The field is cleared here on the background thread, unlike
                    // cameraTempImageUri, which is cleared on the main thread.
                    cameraTempVideoUri = null;
                }
                
            } catch (SecurityException e) {
                Log.e("VideoCamera", "权限不足，无法访问视频", e);
                activity.runOnUiThread(() -> notifyVideoCameraError("权限不足，无法访问视频"));
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
                // reported instead of ending the thread.
                Log.e("VideoCamera", "内存不足，无法处理视频", e);
                activity.runOnUiThread(() -> notifyVideoCameraError("视频文件太大，内存不足"));
            } catch (Exception e) {
                Log.e("VideoCamera", "处理拍摄的视频失败", e);
                // Any other failure, including an IOException from saveFile, reaches the page as
                // handleVideoResult('') with the exception message in the toast.
                activity.runOnUiThread(() -> notifyVideoCameraError("视频处理失败: " + e.getMessage()));
            } finally {
                // 确保资源被释放
                if (inputStream  != null) {
                    try {
                        // Closing happens here whether or not saveFile read the stream to its end.
                        inputStream.close();
                    } catch (Exception e) {
                        Log.w("VideoCamera", "关闭输入流时出错", e);
                    }
                }
            }
        }).start();
    }
    
    /**
     * 通知前端视频拍摄错误或取消
     * @param errorMessage 错误信息，空字符串表示取消
     */
    private void notifyVideoCameraError(String errorMessage) {
        // 显示Toast提示
        if (errorMessage != null && !errorMessage.isEmpty()) {
            // An empty message, used for cancellation and for the camera denial, shows no toast.
            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        }
        
        // 通知前端操作结果为空
        WebView webView = webViewSupplier.get();
        if (webView != null) {
            // Recording failures and picked-video failures both report through handleVideoResult,
            // so the page cannot tell them apart from the argument alone.
            String jsCode = "if (typeof handleVideoResult === 'function') { handleVideoResult('') }";
            webView.evaluateJavascript(jsCode, null);
        }
    }
    
    /**
     * 启动图片选择器
     */
    private void launchImagePicker() {
        // Any exception while building or launching this intent falls through to the fallback
        // below instead of reaching the caller.
        try {
            // 优先使用 ACTION_PICK 从相册选择
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            // 设置支持的图片格式
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "image/jpeg", "image/png", "image/jpg", "image/gif", "image/webp"
            });
            
            // 添加额外的标志，确保选择的是本地相册
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            // EXTRA_MIME_TYPES, EXTRA_LOCAL_ONLY and EXTRA_TITLE are hints; a picker may ignore
            // any of them.
            intent.putExtra(Intent.EXTRA_TITLE, "选择图片");
            
            Log.d("ImagePicker", "使用 ACTION_PICK 从相册选择图片");
            
            // resolveActivity returns null when no installed activity matches, and then the
            // fallback chain runs instead of launching.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                imagePickerLauncher.launch(intent);
                Log.d("ImagePicker", "相册图片选择器启动成功");
            } else {
                Log.w("ImagePicker", "没有找到相册应用，尝试备用方案");
                launchImagePickerFallback();
            }
            
        } catch (Exception e) {
            Log.e("ImagePicker", "启动相册图片选择器失败", e);
            launchImagePickerFallback();
        }
    }
    
    /**
     * 备用方案：启动图片选择器
     */
    private void launchImagePickerFallback() {
        try {
            Log.d("ImagePicker", "使用备用方案启动图片选择");
            
            // 尝试指定相册应用
            String[] galleryPackages = {
                "com.google.android.apps.photos",  // Google Photos
                "com.android.gallery3d",           // 原生相册
                "com.miui.gallery",                // 小米相册
                "com.huawei.photos",               // 华为相册
                "com.oppo.gallery3d",              // OPPO相册
                "com.vivo.gallery",                // vivo相册
                "com.samsung.android.gallery3d",   // 三星相册
                "com.oneplus.gallery"              // 一加相册
            };
            
            // 尝试每个相册应用
            for (String packageName : galleryPackages) {
                // Each package is tried in its own try, so an error with one candidate still lets
                // the loop go on to the next.
                try {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    // setPackage limits resolution to that one app, so resolveActivity succeeds
                    // only if that package is installed and handles the intent.
                    intent.setPackage(packageName);
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        imagePickerLauncher.launch(intent);
                        Log.d("ImagePicker", "使用相册应用启动成功: " + packageName);
                        // The first package that resolves is launched and the search ends; the
                        // list order is the priority order.
                        return;
                    }
                } catch (Exception e) {
                    Log.w("ImagePicker", "尝试相册应用失败: " + packageName, e);
                }
            }
            
            // 如果都没有找到，使用系统选择器
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            // If no listed package matched, a system chooser is shown over the same kind of
            // intent.
            Intent chooser = Intent.createChooser(intent, "从相册选择图片");
            if (chooser.resolveActivity(activity.getPackageManager()) != null) {
                imagePickerLauncher.launch(chooser);
                Log.d("ImagePicker", "使用系统选择器启动成功");
            } else {
                Log.e("ImagePicker", "所有图片选择方案都失败");
                // When nothing at all can handle the pick, the page is not called; only this toast
                // is shown.
                Toast.makeText(activity, "没有找到相册应用，请安装相册应用后重试", Toast.LENGTH_LONG).show();
            }
            
        } catch (Exception e) {
            Log.e("ImagePicker", "备用图片选择方案也失败", e);
            // A failure in the fallback itself ends with a toast; nothing is sent to the page here
            // either.
            Toast.makeText(activity, "启动图片选择器失败，请检查是否安装了相册应用", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * 启动多张图片选择器
     */
    private void launchMultipleImagePicker() {
        // ACTION_GET_CONTENT with EXTRA_ALLOW_MULTIPLE is used because it supports returning
        // several items, delivered as ClipData.
        try {
            // 使用 ACTION_GET_CONTENT 以支持多选
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // The system picker does not accept a count limit through this flag; maxImageCount is
            // enforced only after the picker returns.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            // 设置支持的图片格式
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "image/jpeg", "image/png", "image/jpg", "image/gif", "image/webp"
            });
            
            Log.d("MultipleImagePicker", "使用 ACTION_GET_CONTENT 启动多张图片选择器，最大数量: " + maxImageCount);
            
            // If no handler exists, or launching throws, the fallback below tries ACTION_PICK
            // through a chooser.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                multipleImagePickerLauncher.launch(intent);
                Log.d("MultipleImagePicker", "多张图片选择器启动成功");
            } else {
                Log.w("MultipleImagePicker", "没有找到支持多选的相册应用，尝试备用方案");
                launchMultipleImagePickerFallback();
            }
            
        } catch (Exception e) {
            Log.e("MultipleImagePicker", "启动多张图片选择器失败", e);
            launchMultipleImagePickerFallback();
        }
    }
    
    /**
     * 备用方案：启动多张图片选择器
     */
    private void launchMultipleImagePickerFallback() {
        try {
            Log.d("MultipleImagePicker", "使用备用方案启动多张图片选择");
            
            // 尝试使用系统默认的图片选择器，支持多选
            Intent intent = new Intent(Intent.ACTION_PICK);
            // This ACTION_PICK carries a type but no collection URI, unlike the single-image
            // picker.
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "image/jpeg", "image/png", "image/jpg", "image/gif", "image/webp"
            });
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            
            // The limit appears only in the chooser title, for example "选择图片（最多 9 张）" when
            // maxImageCount is 9; the picker can still return more, which the result callback then
            // cuts back.
            Intent chooser = Intent.createChooser(intent, "选择图片（最多 " + maxImageCount + " 张）");
            if (chooser.resolveActivity(activity.getPackageManager()) != null) {
                // The chooser's result reaches initMultipleImagePicker's callback, which accepts
                // both ClipData and single-URI results.
                multipleImagePickerLauncher.launch(chooser);
                Log.d("MultipleImagePicker", "使用备用方案启动成功");
            } else {
                Log.e("MultipleImagePicker", "所有多选图片方案都失败");
                Toast.makeText(activity, "没有找到支持多选的相册应用，请安装相册应用后重试", Toast.LENGTH_LONG).show();
            }
            
        } catch (Exception e) {
            Log.e("MultipleImagePicker", "备用多选图片方案也失败", e);
            Toast.makeText(activity, "启动多选图片选择器失败，请检查是否安装了相册应用", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * 启动视频选择器
     */
    private void launchVideoPicker() {
        // Follows the same primary-then-fallback order as launchImagePicker, but there is no list
        // of specific apps.
        try {
            // 优先使用 ACTION_PICK 从相册选择
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            // 设置支持的视频格式
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "video/mp4", "video/3gpp", "video/avi", "video/quicktime", "video/x-msvideo"
            });
            
            // 添加额外的标志，确保选择的是本地相册
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            // As for images, these extras are hints the picker may ignore.
            intent.putExtra(Intent.EXTRA_TITLE, "选择视频");
            
            Log.d("VideoPicker", "使用 ACTION_PICK 从相册选择视频");
            
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                videoPickerLauncher.launch(intent);
                Log.d("VideoPicker", "视频选择器启动成功");
            } else {
                Log.w("VideoPicker", "没有找到视频应用，尝试备用方案");
                // A missing handler or a launch exception both lead to the chooser fallback.
                launchVideoPickerFallback();
            }
            
        } catch (Exception e) {
            Log.e("VideoPicker", "启动视频选择器失败", e);
            launchVideoPickerFallback();
        }
    }
    
    /**
     * 备用方案：启动视频选择器
     */
    private void launchVideoPickerFallback() {
        try {
            Log.d("VideoPicker", "使用备用方案启动视频选择");
            
            // 使用系统默认的视频选择器
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // ACTION_GET_CONTENT lets any app that offers video content answer, which widens the
            // search beyond gallery apps that handle ACTION_PICK.
            intent.setType("video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "video/mp4", "video/3gpp", "video/avi", "video/quicktime", "video/x-msvideo"
            });
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            
            Intent chooser = Intent.createChooser(intent, "选择视频");
            if (chooser.resolveActivity(activity.getPackageManager()) != null) {
                videoPickerLauncher.launch(chooser);
                Log.d("VideoPicker", "使用系统选择器启动成功");
            } else {
                Log.e("VideoPicker", "所有视频选择方案都失败");
                // If no video app resolves either, only a toast is shown and the page is not
                // called.
                Toast.makeText(activity, "没有找到视频应用，请安装视频应用后重试", Toast.LENGTH_LONG).show();
            }
            
        } catch (Exception e) {
            Log.e("VideoPicker", "备用视频选择方案也失败", e);
            Toast.makeText(activity, "启动视频选择器失败，请检查是否安装了视频应用", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * 处理选择的视频
     */
    private void handleSelectedVideo(Uri videoUri) {
        // The picker callback filters null URIs before calling, so this guard covers other
        // callers.
        if (videoUri == null) {
            Log.e("VideoPicker", "视频 URI 为空");
            notifyVideoPickerError("视频选择失败：URI 为空");
            return;
        }
        
        Log.d("VideoPicker", "处理选择的视频，URI: " + videoUri.toString());
        
        // 在后台线程处理视频
        new Thread(() -> {
            // Same background copy as handleRecordedVideo, except that no temp file exists to
            // delete afterwards.
            InputStream inputStream  = null;
            try {
                ContentResolver resolver = activity.getContentResolver();                
                inputStream  = resolver.openInputStream(videoUri);
                if (inputStream  == null) {
                    Log.e("VideoPicker", "无法打开视频输入流");
                    activity.runOnUiThread(() -> notifyVideoPickerError("无法读取视频文件"));
                    return;
                }
                
                // 获取文件名并保存视频到本地文件系统
                String fileName = getVideoFileName(videoUri);
                // Only an empty display name gets here, since getVideoFileName itself falls back
                // to video.mp4 when no name is found.
                if (fileName == null || fileName.isEmpty()) {
                    fileName = "video.mp4";
                }
                
                // 使用统一的保存方法
                File savedFile = localFileManager.saveFile(inputStream, fileName);
                
                if (savedFile == null) {
                    Log.e("VideoPicker", "保存视频文件失败");
                    activity.runOnUiThread(() -> notifyVideoPickerError("保存视频文件失败"));
                    return;
                }
                
                Log.d("VideoPicker", "视频文件已保存: " + savedFile.getName());
                
                // 使用固定域名 + 文件名构建 URL（无需端口号）
                String savedFileName = savedFile.getName();
                // The URL is built from the saved name, which saveFile may have chosen differently
                // from fileName.
                final String videoUrl = "https://appassets.androidplatform.net/localfile/" + savedFileName;
                // 通知前端（将 URL 通过 JavaScript 传递给H5）
                activity.runOnUiThread(() -> {
                    // A WebView lost between selection and completion produces an error toast and
                    // no result for the page.
                    WebView webView = webViewSupplier.get();
                    if (webView != null) {
                        // URL 作为 JS 字符串字面量转义后传递
                        String jsCode = "if (typeof handleVideoResult === 'function') { handleVideoResult(" + JSONObject.quote(videoUrl) + ") }";
                        webView.evaluateJavascript(jsCode, null);
                        Log.d("VideoPicker", "将视频URL传递给H5: " + videoUrl);
                    } else {
                        Log.e("VideoPicker", "WebView为空，无法返回视频结果");
                        notifyVideoPickerError("无法返回视频结果");
                    }
                });
                
            } catch (SecurityException e) {
                Log.e("VideoPicker", "权限不足，无法访问视频", e);
                activity.runOnUiThread(() -> notifyVideoPickerError("权限不足，无法访问视频"));
            } catch (OutOfMemoryError e) {
                Log.e("VideoPicker", "内存不足，无法处理视频", e);
                activity.runOnUiThread(() -> notifyVideoPickerError("视频文件太大，内存不足"));
            } catch (Exception e) {
                Log.e("VideoPicker", "处理选择的视频失败", e);
                // Any exception, including I/O failures inside saveFile, is reported to the page
                // as handleVideoResult('').
                activity.runOnUiThread(() -> notifyVideoPickerError("视频处理失败: " + e.getMessage()));
            } finally {
                // 确保资源被释放
                if (inputStream != null) {
                    try {
                        // The stream is closed on every path, including after the early returns
                        // inside the try.
                        inputStream.close();
                    } catch (Exception e) {
                        Log.w("VideoPicker", "关闭输入流时出错", e);
                    }
                }
            }
        }).start();
    }
    
    /**
     * 获取视频文件名
     */
    private String getVideoFileName(Uri uri) {
        // Starts as null so that any failed step leaves the video.mp4 fallback at the end.
        String fileName = null;
        
        try {
            // The scheme comparison ignores case, and any scheme other than content or file leaves
            // the name unset.
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                String[] proj = {MediaStore.Video.Media.DISPLAY_NAME};
                try (Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        // getColumnIndexOrThrow throws when the provider does not supply
                        // DISPLAY_NAME; the outer catch logs it and the fallback name is used.
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                        fileName = cursor.getString(columnIndex);
                    }
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                String path = uri.getPath();
                if (path != null) {
                    int lastSlash = path.lastIndexOf('/');
                    // For "/sdcard/Movies/clip.mp4" the last slash is followed by text, giving
                    // "clip.mp4"; a path ending in "/" fails the second test and gives no name.
                    if (lastSlash >= 0 && lastSlash < path.length() - 1) {
                        fileName = path.substring(lastSlash + 1);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("VideoPicker", "获取视频文件名失败", e);
        }
        
        // Never returns null: an unknown name becomes video.mp4, while an empty display name is
        // passed through for the caller to replace.
        return fileName != null ? fileName : "video.mp4";
    }
    
    /**
     * 通知前端视频选择错误
     */
    private void notifyVideoPickerError(String errorMessage) {
        // 显示Toast提示
        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        
        // 通知前端操作结果为空
        WebView webView = webViewSupplier.get();
        // The page receives an empty string so it can stop waiting; the typeof guard skips pages
        // that do not define the function.
        if (webView != null) {
            String jsCode = "if (typeof handleVideoResult === 'function') { handleVideoResult('') }";
            webView.evaluateJavascript(jsCode, null);
        }
    }
    
    /**
     * 处理选择的图片
     */
    private void handleSelectedImage(Uri imageUri) {
        // The picker callback filters null URIs, and the camera callback reports a null URI
        // itself, so this guard covers other callers.
        if (imageUri == null) {
            Log.e("ImagePicker", "图片 URI 为空");
            notifyImagePickerError("图片选择失败：URI 为空");
            return;
        }
        
        Log.d("ImagePicker", "处理选择的图片，URI: " + imageUri.toString());
        
        // 在后台线程处理图片
        new Thread(() -> {
            // Work moves to a new thread because reading and copying the image can block on slow
            // providers.
            InputStream inputStream  = null;
            try {
                ContentResolver resolver = activity.getContentResolver();                
                inputStream  = resolver.openInputStream(imageUri);
                if (inputStream  == null) {
                    Log.e("ImagePicker", "无法打开图片输入流");
                    activity.runOnUiThread(() -> notifyImagePickerError("无法读取图片文件"));
                    return;
                }
                
                // 获取文件名并保存图片到本地文件系统
                String fileName = getImageFileName(imageUri);
                // getImageFileName returns null when the name cannot be found, and an empty name
                // is possible too; both become image.jpg.
                if (fileName == null || fileName.isEmpty()) {
                    fileName = "image.jpg";
                }
                
                // 使用统一的保存方法
                File savedFile = localFileManager.saveFile(inputStream, fileName);
                
                // When saveFile returns null, a camera temp file is left in place, because the
                // deletion below is reached only after a successful save.
                if (savedFile == null) {
                    Log.e("ImagePicker", "保存图片文件失败");
                    activity.runOnUiThread(() -> notifyImagePickerError("保存图片文件失败"));
                    return;
                }
                
                Log.d("ImagePicker", "图片文件已保存: " + savedFile.getName());
                
                // 使用固定域名 + 文件名构建 URL（无需端口号）
                String savedFileName = savedFile.getName();
                // Same URL form as for videos: the fixed host and /localfile/ path plus the saved
                // file's name.
                final String imageUrl = "https://appassets.androidplatform.net/localfile/" + savedFileName;
                // Read here, before the runnable below clears cameraTempImageUri on the main thread;
                // both the runnable and the temp-file cleanup use it
                final boolean fromCamera = imageUri.equals(cameraTempImageUri);
                // 通知前端（将 URL 通过 JavaScript 传递给H5）
                activity.runOnUiThread(() -> {
                    // The WebView is fetched at post time, on the UI thread, where
                    // evaluateJavascript must be called.
                    WebView webView = webViewSupplier.get();
                    if (webView != null) {
                        // 统一使用 handleImageResult 方法回调H5，URL 作为 JS 字符串字面量转义后传递
                        String jsCode = "if (typeof handleImageResult === 'function') { handleImageResult(" + JSONObject.quote(imageUrl) + ") }";
                        webView.evaluateJavascript(jsCode, null);
                        
                        // The camera field is reset only when the WebView exists and the result
                        // was delivered; otherwise the error path leaves it set.
                        if (fromCamera) {
                            Log.d("Camera", "将相机拍照结果传递给H5: " + imageUrl);
                            cameraTempImageUri = null;
                        } else {
                            Log.d("ImagePicker", "将相册图片传递给H5: " + imageUrl);
                        }
                    } else {
                        Log.e("ImagePicker", "WebView为空，无法返回图片结果");
                        notifyImagePickerError("无法返回图片结果");
                    }
                });
                
                // 判断是否是相机拍照的图片，是则删除临时文件
                if (fromCamera) {
                    // Deletion runs on the worker thread after the copy succeeded, independently
                    // of whether the page has received the URL.
                    try {
                        // A FileProvider URI: the provider deletes the file it stands for
                        if (activity.getContentResolver().delete(imageUri, null, null) > 0) {
                            Log.d("Camera", "已删除临时图片文件");
                        }
                    } catch (Exception e) {
                        Log.w("Camera", "删除临时文件失败", e);
                    }
                }
                
            } catch (SecurityException e) {
                Log.e("ImagePicker", "权限不足，无法访问图片", e);
                // SecurityException is reported apart from other failures, with a message about
                // missing access.
                activity.runOnUiThread(() -> notifyImagePickerError("权限不足，无法访问图片"));
            } catch (OutOfMemoryError e) {
                Log.e("ImagePicker", "内存不足，无法处理图片", e);
                activity.runOnUiThread(() -> notifyImagePickerError("图片太大，内存不足"));
            } catch (Exception e) {
                Log.e("ImagePicker", "处理选择的图片失败", e);
                // Other exceptions, including I/O errors from saveFile, reach the page as
                // handleImageResult('') with a toast showing the message.
                activity.runOnUiThread(() -> notifyImagePickerError("图片处理失败: " + e.getMessage()));
            } finally {
                // 确保资源被释放
                if (inputStream != null) {
                    try {
                        // Closed here on every path, including the early returns inside the try.
                        inputStream.close();
                    } catch (Exception e) {
                        Log.w("ImagePicker", "关闭输入流时出错", e);
                    }
                }
            }
        }).start();
    }
    
    /**
     * 获取图片文件名
     */
    private String getImageFileName(Uri uri) {
        // Unlike getVideoFileName, this returns null when nothing is found, so every caller
        // supplies its own image.jpg default.
        String fileName = null;
        
        try {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                String[] proj = {MediaStore.Images.Media.DISPLAY_NAME};
                try (Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        // A provider without DISPLAY_NAME makes this throw; the catch logs it and
                        // null is returned.
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                        fileName = cursor.getString(columnIndex);
                    }
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                String path = uri.getPath();
                if (path != null) {
                    int lastSlash = path.lastIndexOf('/');
                    // For "/storage/Pictures/a.png" this gives "a.png"; a path ending in "/" gives
                    // null.
                    if (lastSlash >= 0 && lastSlash < path.length() - 1) {
                        fileName = path.substring(lastSlash + 1);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("MultipleImagePicker", "获取图片文件名失败", e);
        }
        
        // May return null or an empty string, and callers check for both.
        return fileName;
    }
    
    /**
     * 通知前端图片选择错误
     * @param errorMessage 错误信息
     */
    private void notifyImagePickerError(String errorMessage) {
        // 显示Toast提示
        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        
        // 通知前端操作结果为空
        WebView webView = webViewSupplier.get();
        // The page receives an empty string, which it can treat as "no image".
        if (webView != null) {
            String jsCode = "if (typeof handleImageResult === 'function') { handleImageResult('') }";
            webView.evaluateJavascript(jsCode, null);
        }
    }
    
    /**
     * 处理选择的多张图片
     * @param imageUris 图片URI列表
     */
    private void handleSelectedMultipleImages(java.util.List<Uri> imageUris) {
        // The result callback sends only non-empty lists, so this branch serves other callers.
        if (imageUris == null || imageUris.isEmpty()) {
            Log.e("MultipleImagePicker", "图片 URI 列表为空");
            notifyMultipleImagePickerError("未选择任何图片");
            return;
        }
        
        // 限制最大数量
        if (imageUris.size() > maxImageCount) {
            Toast.makeText(activity, "最多只能选择 " + maxImageCount + " 张图片，已自动截取前 " + maxImageCount + " 张", Toast.LENGTH_SHORT).show();
            // subList gives a view of the first maxImageCount items: with 11 URIs and a limit of
            // 9, items 0 to 8 are kept and the user is told.
            imageUris = imageUris.subList(0, maxImageCount);
        }
        
        Log.d("MultipleImagePicker", "处理 " + imageUris.size() + " 张图片");
        
        // The lambda needs an effectively final reference, and imageUris may have been reassigned
        // above.
        java.util.List<Uri> finalImageUris = imageUris;
        new Thread(() -> {
            java.util.List<String> results = new java.util.ArrayList<>();
            // One-element arrays act as mutable counters that the UI-thread lambda below can
            // capture.
            int[] successCount = {0};
            int[] failCount = {0};
            
            // Images are processed one by one, in selection order, so the URLs in the result keep
            // that order.
            for (int i = 0; i < finalImageUris.size(); i++) {
                Uri imageUri = finalImageUris.get(i);
                // The callback never adds null entries, but a null here is still counted as a
                // failure instead of throwing.
                if (imageUri == null) {
                    failCount[0]++;
                    continue;
                }
                
                try {
                    // 处理单张图片
                    String imageUrl = processImageUriToLocalFile(imageUri);
                    // processImageUriToLocalFile returns null instead of throwing on most
                    // failures, so one bad image does not stop the rest of the batch.
                    if (imageUrl != null && !imageUrl.isEmpty()) {
                        results.add(imageUrl);
                        successCount[0]++;
                        Log.d("MultipleImagePicker", "第 " + (i + 1) + " 张图片处理成功");
                    } else {
                        failCount[0]++;
                        Log.w("MultipleImagePicker", "第 " + (i + 1) + " 张图片处理失败");
                    }
                } catch (Exception e) {
                    // A failure is counted and logged, and the loop moves on to the next image.
                    failCount[0]++;
                    Log.e("MultipleImagePicker", "处理第 " + (i + 1) + " 张图片时出错", e);
                }
            }
            
            // 在主线程返回结果
            activity.runOnUiThread(() -> {
                // If every image failed, the page receives an empty array along with the error
                // toast.
                if (results.isEmpty()) {
                    notifyMultipleImagePickerError("所有图片处理失败");
                } else {
                    // 通过 JSON 数组传递结果
                    try {
                        JSONArray jsonArray = new JSONArray();
                        for (String result : results) {
                            jsonArray.put(result);
                        }
                        
                        String jsonStr = jsonArray.toString();
                        // 调用统一的JS回调方法
                        String jsCode = "if (typeof handleMultipleImagePickerResult === 'function') { handleMultipleImagePickerResult(" + jsonStr + ") }";
                        // With no WebView, the results are dropped silently: no call, no toast.
                        WebView webView = webViewSupplier.get();
                        if (webView != null) {
                            webView.evaluateJavascript(jsCode, null);
                            Log.d("MultipleImagePicker", "成功返回 " + successCount[0] + " 张图片给 H5");
                            
                            // 如果有失败的，显示提示
                            if (failCount[0] > 0) {
                                // A partial result is still delivered. For example, 7 saved and 2
                                // failed sends seven URLs and shows "成功选择 7 张图片，2 张处理失败".
                                Toast.makeText(activity, "成功选择 " + successCount[0] + " 张图片，" + failCount[0] + " 张处理失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        // A failure here still gives the page an empty array through
                        // notifyMultipleImagePickerError.
                        Log.e("MultipleImagePicker", "构建 JSON 数组失败", e);
                        notifyMultipleImagePickerError("返回图片数据失败");
                    }
                }
            });
        }).start();
    }
    
    /**
     * 处理单张图片：保存到本地文件系统并返回URL
     * @param imageUri 图片URI
     * @return 图片URL字符串，失败返回null
     */
    private String processImageUriToLocalFile(Uri imageUri) {
        // Runs on the batch worker thread, so it does blocking reads directly and posts nothing to
        // the UI.
        if (imageUri == null) {
            return null;
        }
        
        InputStream inputStream = null;
        try {
            ContentResolver resolver = activity.getContentResolver();
            // This blocks until the provider opens the stream; a SecurityException here is caught
            // and turned into a null result.
            inputStream = resolver.openInputStream(imageUri);
            if (inputStream == null) {
                Log.e("MultipleImagePicker", "无法打开图片输入流");
                return null;
            }
            
            // 获取文件名并保存图片到本地文件系统
            String fileName = getImageFileName(imageUri);
            // Uses the same image.jpg default as handleSelectedImage for a missing or empty name.
            if (fileName == null || fileName.isEmpty()) {
                fileName = "image.jpg";
            }
            
            // 使用统一的保存方法
            File savedFile = localFileManager.saveFile(inputStream, fileName);
            
            if (savedFile == null) {
                Log.e("MultipleImagePicker", "保存图片文件失败");
                return null;
            }
            
            Log.d("MultipleImagePicker", "图片文件已保存: " + savedFile.getName());
            
            // 使用固定域名 + 文件名构建 URL
            String savedFileName = savedFile.getName();
            // Returns the same URL form that handleSelectedImage sends for a single image.
            return "https://appassets.androidplatform.net/localfile/" + savedFileName;
            
        } catch (SecurityException e) {
            // Each failure is logged and returns null, and the caller counts it as one failed
            // image.
            Log.e("MultipleImagePicker", "权限不足，无法访问图片", e);
            return null;
        } catch (OutOfMemoryError e) {
            Log.e("MultipleImagePicker", "内存不足，无法处理图片", e);
            return null;
        } catch (Exception e) {
            Log.e("MultipleImagePicker", "处理图片失败", e);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    // Closed in finally, so every early return above releases the stream.
                    inputStream.close();
                } catch (Exception e) {
                    Log.w("MultipleImagePicker", "关闭输入流时出错", e);
                }
            }
        }
    }
    
    /**
     * 通知前端多张图片选择错误
     * @param errorMessage 错误信息
     */
    private void notifyMultipleImagePickerError(String errorMessage) {
        // 显示Toast提示
        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        
        // 通知前端操作结果为空数组
        WebView webView = webViewSupplier.get();
        if (webView != null) {
            // Sends an empty JavaScript array, so the page's batch handler always receives an
            // array, even on failure.
            String jsCode = "if (typeof handleMultipleImagePickerResult === 'function') { handleMultipleImagePickerResult([]) }";
            webView.evaluateJavascript(jsCode, null);
        }
    }
    
    // 计算合适的采样率，避免内存溢出
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Expects options that already hold the image's size, as BitmapFactory fills in when
        // decoding with inJustDecodeBounds.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        
        // An image that fits within the requested size keeps a sample size of 1, meaning no
        // downsampling.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            
            // 计算最大的采样率，该采样率是2的幂，并且保持图片的宽高都大于请求的宽高
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                // The sample size doubles while both halves still fit. For a 4000x3000 image and a
                // 1024x768 request, halves are 2000x1500: size 1 passes and becomes 2, then
                // 1000x750 fails the 768 height test, so the result is 2.
                inSampleSize *= 2;
            }
        }
        
        // Only powers of two are returned, matching how BitmapFactory applies inSampleSize.
        Log.d("ImagePicker", "原始尺寸: " + width + "x" + height + ", 采样率: " + inSampleSize);
        return inSampleSize;
    }
    
    // 压缩图片
    private Bitmap compressImage(Bitmap originalBitmap) {
        // A null input is logged and returned unchanged, so callers must handle a null result.
        if (originalBitmap == null) {
            Log.w("ImagePicker", "原始图片为空，无法压缩");
            return null;
        }
        
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();
        
        Log.d("ImagePicker", "开始压缩图片，原始尺寸: " + originalWidth + "x" + originalHeight);
        
        // 如果原始尺寸已经满足要求，则直接返回
        if (originalWidth <= 1024 && originalHeight <= 1024) {
            // Bitmaps up to 1024 on both sides are returned as the same object, not copied.
            Log.d("ImagePicker", "图片尺寸已符合要求，无需压缩");
            return originalBitmap;
        }
        
        // 计算缩放比例
        float scale = Math.min(1024f / originalWidth, 1024f / originalHeight);
        
        // The smaller of the two ratios fits both sides into 1024 and keeps the aspect ratio. For
        // 4000x3000, scale is min(0.256, 0.341) = 0.256, giving 1024x768.
        int newWidth = Math.round(originalWidth * scale);
        int newHeight = Math.round(originalHeight * scale);
        
        Log.d("ImagePicker", "压缩后尺寸: " + newWidth + "x" + newHeight + ", 缩放比例: " + scale);
        
        try {
            // 创建缩放后的Bitmap
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
            
            // Any failure to scale returns the original bitmap, so the caller gets a usable image,
            // just not a smaller one.
            if (scaledBitmap != null) {
                Log.d("ImagePicker", "图片压缩成功");
                return scaledBitmap;
            } else {
                Log.e("ImagePicker", "图片缩放失败");
                return originalBitmap; // 返回原始图片
            }
        } catch (OutOfMemoryError e) {
            Log.e("ImagePicker", "压缩图片时内存不足", e);
            // Running out of memory during scaling also falls back to the unscaled bitmap instead
            // of propagating the Error.
            return originalBitmap;
        } catch (Exception e) {
            Log.e("ImagePicker", "压缩图片时发生异常", e);
            return originalBitmap;
        }
    }
    
    // 将位图转换为base64字符串
    private String convertBitmapToBase64(Bitmap bitmap) {
        // Returns null for a null input, a failed compression or empty output, so null means "no
        // data" to every caller.
        if (bitmap == null) {
            Log.e("ImagePicker", "bitmap为空，无法转换为base64");
            return null;
        }
        
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            // The bitmap is written as JPEG at quality 80, which drops any transparency.
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
            
            if (!compressed) {
                Log.e("ImagePicker", "图片压缩失败");
                return null;
            }
            
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // An empty byte array is treated as failure even when compress reported success.
            if (byteArray.length == 0) {
                Log.e("ImagePicker", "压缩后的字节数组为空");
                return null;
            }
            
            Log.d("ImagePicker", "图片转换为base64成功，字节大小: " + byteArray.length);
            // NO_WRAP keeps the Base64 text on one line, so the result works as a data URL, for
            // example "data:image/jpeg;base64,..." inside an img src.
            return "data:image/jpeg;base64," + Base64.encodeToString(byteArray, Base64.NO_WRAP);
        } catch (OutOfMemoryError e) {
            Log.e("ImagePicker", "转换base64时内存不足", e);
            return null;
        } catch (Exception e) {
            Log.e("ImagePicker", "转换base64时发生异常", e);
            return null;
        } finally {
            if (byteArrayOutputStream != null) {
                try {
                    // Closing a ByteArrayOutputStream has no effect, so this only balances the
                    // finally pattern used elsewhere.
                    byteArrayOutputStream.close();
                } catch (Exception e) {
                    Log.w("ImagePicker", "关闭ByteArrayOutputStream时出错", e);
                }
            }
        }
    }
}
