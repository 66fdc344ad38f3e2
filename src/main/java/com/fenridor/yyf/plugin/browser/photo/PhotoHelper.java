/*
 * Answers a pending ValueCallback<Uri[]> with one file Uri, taken either from a new camera photo
 * or from a file chosen in the system picker. The singleton shares three pieces of state: the host
 * Activity from init, the pending callback, and photoPath. The expected order is init, then
 * setUploadFileCallback, then showDialog or showVideoDialog, then the host forwarding its
 * onActivityResult here, and finally destroy. Paths that end without a file call
 * cleanFileCallback, which answers the callback with null.
 */
package com.fenridor.yyf.plugin.browser.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.fenridor.uniplugin.permission.AbsPermissionCallback;

import java.io.File;
import java.io.IOException;

public class PhotoHelper {

    /**
     * The one shared instance holds the host Activity, so destroy clears that reference to let the
     * Activity be collected.
     */
    @SuppressLint("StaticFieldLeak")
    private static PhotoHelper helper;
    private static final int REQUEST_SNAP = 10010;
    private static final int REQUEST_ALBUM = 10086;

    private Activity context;
    private ValueCallback<Uri[]> uploadFileCallback;
    /**
     * Holds the path the result will point to. It is set to the camera's output file before
     * launch, or to the path resolved from the picker's Intent on return.
     */
    private String photoPath;


    private PhotoHelper() {
    }


    /**
     * Expects a pending callback. Answering it with null means no file was chosen, and clearing
     * the field keeps it from being answered twice.
     */
    private void cleanFileCallback() {
        // 释放资源
        uploadFileCallback.onReceiveValue(null);
        uploadFileCallback = null;
    }

    public static PhotoHelper get() {
        if (helper == null) {
            synchronized (PhotoHelper.class) {
                if (helper == null) {
                    helper = new PhotoHelper();
                }
            }
        }
        return helper;
    }

    /**
     * 获取真实图片路径
     *
     * @param uri      文件uri
     * @param selection 过滤条件
     * @return 真实路径
     */
    private String getImagePath(Uri uri, String selection) {
        // Returns the _data column of the first row, or null when there is no cursor, no row or no
        // such column.
        String path = null;
        // 通过uri和selection来获取真实的图片路径
        Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst() && index >= 0) {
                path = cursor.getString(index);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * 处理返回图片路径
     *
     * @param data 返回数据
     * @return 返回图片路径
     */
    private String handlerPhotoPath(Intent data) {
        String path = null;
        try {
            Uri uri = data.getData();
            if (DocumentsContract.isDocumentUri(context, uri)) {
                // 如果是document类型的uri,通过document id处理
                String documentId = DocumentsContract.getDocumentId(uri);
                // Media provider document ids look like "image:42". The part after the colon
                // becomes the selection _id=42 against the external images table.
                if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    // 解析出数字格式的id
                    String id = documentId.split(":")[1];
                    String selection = MediaStore.Images.Media._ID + "=" + id;
                    path = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));
                    path = getImagePath(contentUri, null);
                } else if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    // Only the primary volume is mapped, so "primary:DCIM/a.jpg" becomes the
                    // external storage root plus /DCIM/a.jpg. Any other volume leaves path null.
                    final String[] split = documentId.split(":");
                    if ("primary".equalsIgnoreCase(split[0])) {
                        path = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // 如果是content类型的uri,一般用于第三方应用文件选择
                path = getImagePath(uri, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                // 一般是原生的相机应用程序
                path = uri.getPath();
            }
        } catch (Exception e) {
            // Any failure, such as null data or an id without a colon, is logged and returns null,
            // which onActivityResult reports as a load failure.
            e.printStackTrace();
        }
        return path;
    }

    /**
     * 启动相机
     */
    private void intentSnap() {
        // A name like output_<millis>.jpg in the app's external cache keeps captures apart. The
        // delete removes a leftover file with the same name.
        photoPath = context.getExternalCacheDir() + File.separator + "output_" + System.currentTimeMillis() + ".jpg";
        File outputImage = new File(photoPath);
        if (outputImage.exists()) {
            outputImage.delete();
        }
        try {
            outputImage.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //处理SDK版本兼容
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //7.0以后调用这里添加的方法
            imageUri = FileProvider.getUriForFile(context, "com.fenridor.yyf.hy.imageFileProvider", outputImage);
        } else {
            imageUri = Uri.fromFile(outputImage);
        }
        //启动相机
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full image to the prepared file, which is why a
        // snap result is read from photoPath rather than from the returned Intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        context.startActivityForResult(intent, REQUEST_SNAP);
    }

    /**
     * 释放资源
     */
    public void destroy() {
        if (uploadFileCallback != null) {
            cleanFileCallback();
        }
        context = null;
    }

    /**
     * 初始化
     *
     * @param context 上下文
     */
    public void init(Activity context) {
        this.context = context;
    }

    /**
     * 处理页面返回
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        数据
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result from either request answers the callback with null.
        if (resultCode != Activity.RESULT_OK) {
            cleanFileCallback();
            return;
        }
        // Any other request code, including REQUEST_SNAP, keeps the photoPath set by the last
        // intentSnap.
        if (requestCode == REQUEST_ALBUM) {
            // 处理选择的照片的地址
            photoPath = handlerPhotoPath(data);
        }
        if (photoPath == null || photoPath.isEmpty()) {
            Toast.makeText(context, "图片加载失败，请重试", Toast.LENGTH_SHORT).show();
            cleanFileCallback();
        } else {
            Uri uri = Uri.fromFile(new File(photoPath));
            uploadFileCallback.onReceiveValue(new Uri[]{uri});
            uploadFileCallback = null;
        }
    }

    /**
     * 设置回调
     *
     * @param uploadFileCallback 回调
     */
    public void setUploadFileCallback(ValueCallback<Uri[]> uploadFileCallback) {
        // A new request first answers any previous one with null, so at most one callback is
        // pending at a time.
        if (this.uploadFileCallback != null) {
            cleanFileCallback();
        }
        this.uploadFileCallback = uploadFileCallback;
    }

    /**
     * 显示图片选择对话框
     */
    public void showDialog() {
        showDialog("image/*");
    }

    public void showVideoDialog() {
        showDialog("image/*,video/*");
    }


    /**
     * acceptType, one MIME type or several joined by commas, sets what the ACTION_GET_CONTENT
     * picker offers. context must be a FragmentActivity, or the permission calls throw
     * ClassCastException.
     */
    private void showDialog(String acceptType) {
        // Each choice first asks for its permission. The allow and refuse callbacks both dismiss
        // the dialog, and refuse also answers the pending callback with null.
        CheckPhotoDialog dialog = new CheckPhotoDialog.Builder(context)
                .setOnSnapClickListener((photoDialog, view) -> {
                            PermissionHelper.checkPhotoPermission((FragmentActivity) context, new AbsPermissionCallback() {
                                @Override
                                public void allow() {
                                    intentSnap();
                                    photoDialog.dismiss();
                                }

                                @Override
                                public void refuse() {
                                    super.refuse();
                                    cleanFileCallback();
                                    photoDialog.dismiss();
                                }
                            }, 100);

                        }
                )
                .setOnAlbumClickListener((photoDialog, view) -> {
                    PermissionHelper.checkWriteReadPermission((FragmentActivity) context, new AbsPermissionCallback() {
                        @Override
                        public void allow() {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType(acceptType.contains(",") ? "*/*" : acceptType);
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptType.split(","));
                            context.startActivityForResult(intent, REQUEST_ALBUM);
                            photoDialog.dismiss();
                        }

                        @Override
                        public void refuse() {
                            super.refuse();
                            cleanFileCallback();
                            photoDialog.dismiss();
                        }
                    }, 100);
                })
                .setOnCancelClickListener((photoDialog, view) -> {
                    // Cancel dismisses the dialog and answers the callback with null without
                    // asking for any permission.
                    photoDialog.dismiss();
                    cleanFileCallback();
                }).build();
        dialog.show();
    }
}
