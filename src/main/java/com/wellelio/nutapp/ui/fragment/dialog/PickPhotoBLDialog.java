/*
 * Lets the user take a photo or pick one from the gallery, then reports the result to the
 * inherited mBottomListTypeListener. Tapping camera or gallery in onClick starts another app for a
 * result. onActivityResult maps the request code to TYPE_CAMERA or TYPE_GALLERY, and for the
 * gallery it copies the picked image into the cache file. Both paths share the one file from
 * getImageCacheFile: the camera app is asked to write to it through EXTRA_OUTPUT, and the gallery
 * copy overwrites it. Its path is what the listener receives under KEY_PICK_PHOTO_PATH.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.zenranor.blehunter.R;
import lib.common.app.ui.dialog.progress.DialogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * 通过拍照或相册获取照片
 */

public class PickPhotoBLDialog extends DialogHelper implements View.OnClickListener{
    /**
     * Type strings passed as the first argument of onDialogInput, telling the listener which
     * source produced the photo.
     */
    public static final String TYPE_CAMERA = "pick_photo_camera" ;
    public static final String TYPE_GALLERY = "pick_photo_gallery" ;

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult; any other
     * code with RESULT_OK produces no callback.
     */
    public static final int REQUEST_CODE_PICK_FROM_CAMERA = 17 ;
    public static final int REQUEST_CODE_PICK_FROM_GALLERY = 18 ;

    /**
     * Bundle key for the cache file path, which is added only when that file exists after the
     * result comes back.
     */
    public static final String KEY_PICK_PHOTO_PATH = "pick_photo_path" ;

    /**
     * Copy buffer of 8 × 1024 = 8192 bytes used by copyStream.
     */
    private static final int BUFFER_SIZE = 1024 * 8;

    public static PickPhotoBLDialog newInstance() {
        return new PickPhotoBLDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_content_pick_photo,null) ;
        view.findViewById(R.id.tv_camera).setOnClickListener(this);
        view.findViewById(R.id.tv_gallery).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);

        return view ;
    }

    @Override
    public void onClick(View v) {
        Intent intent = null ;

        switch (v.getId()){
            case R.id.tv_camera:
                // getImageCacheFile throws on a null context, so a detached fragment just closes
                // the dialog.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    dismissDialog();
                    break;
                }

                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File outFile = getImageCacheFile(activity);
                Uri outUri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        // getUriForFile throws if this authority or the file's location is not
                        // configured for a FileProvider; the exception is caught and leaves outUri
                        // null.
                        outUri = FileProvider.getUriForFile(activity,
                                String.format("%s.fileprovider", "com.zenranor.blehunter"), outFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    outUri = Uri.fromFile(outFile);
                }

                // Without an output URI there is no file for the camera to write into, so the
                // dialog is closed instead.
                if (outUri == null) {
                    dismissDialog();
                    break;
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
                // Launches only when at least one activity resolves the intent; with none, the
                // dialog closes rather than waiting for a result.
                boolean canGotoCamera = getActivity().getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
                if (canGotoCamera) {
                    gotoActivityForResult(intent, REQUEST_CODE_PICK_FROM_CAMERA);
                } else {
                    dismissDialog();
                }
                break;
            case R.id.tv_gallery:
                // Unlike the camera branch, this intent is not checked before launch; if no app
                // takes it, gotoActivityForResult logs the exception and the dialog stays open.
                intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*") ;

                gotoActivityForResult(intent, REQUEST_CODE_PICK_FROM_GALLERY);
                break;
            case R.id.tv_cancel:
                dismissDialog();
                break;
        }
    }

    /**
     * Starts the intent from this fragment, so the reply arrives in its onActivityResult;
     * ActivityNotFoundException and SecurityException are only printed.
     */
    private void gotoActivityForResult(@NonNull Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any result other than RESULT_OK closes the dialog with no callback. On success the type is
     * chosen by request code, the listener gets the type and a Bundle, and the dialog is dismissed
     * at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String resultListType = "" ;
        Bundle bundle = null ;

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode){
                case REQUEST_CODE_PICK_FROM_CAMERA:
                    resultListType = TYPE_CAMERA ;
                    break;
                case REQUEST_CODE_PICK_FROM_GALLERY:
                    resultListType = TYPE_GALLERY ;
                    // A failed copy is logged and the cache file removed; the gallery type is
                    // still reported, and the path is added only if the cache file exists.
                    boolean success = copyPhotoFromGallery(getActivity(), data);
                    if (!success) {
                        Timber.e("take picture from gallery error");
                        Context ctx = getActivity();
                        if (ctx != null) {
                            getImageCacheFile(ctx).delete();
                        }
                    }
                    break;
            }
        } else {
            dismissAllowingStateLoss();
            return;
        }

        // An empty type, which comes from an unknown request code, skips the callback. For the
        // camera, the path depends on the camera app having written the EXTRA_OUTPUT file.
        if (!TextUtils.isEmpty(resultListType) && mBottomListTypeListener != null) {
            bundle = new Bundle();
            File outFile = getImageCacheFile(getActivity());
            if (outFile.exists()) {
                bundle.putString(KEY_PICK_PHOTO_PATH, outFile.getPath());
            }
            mBottomListTypeListener.onDialogInput(resultListType, bundle);
        }

        dismissDialog();
    }

    /**
     * 图片读写缓存目录
     * @param context 上下文
     * @return io文件
     */
    private File getImageCacheFile(Context context) {
        // Fails fast with IllegalArgumentException instead of a NullPointerException on the next
        // call.
        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        }
        // The fixed name makes every camera shot and every gallery copy overwrite the same file in
        // the app's external Pictures directory.
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp_image.png");
    }

    /**
     * 图片缓存文件路径
     * @param context 上下文
     * @return 图片文件路径
     */
    private String getImageCacheFilePath(Context context) {
        return getImageCacheFile(context).getPath();
    }

    /**
     * Reads up to BUFFER_SIZE bytes at a time until read returns -1; it neither flushes nor
     * closes, so both streams stay with the caller.
     */
    private void copyStream(@NonNull InputStream in, @NonNull OutputStream out) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * 从相册中获取的图片拷贝到应用私有目录
     */
    private boolean copyPhotoFromGallery(@NonNull Context context, Intent data) {
        // try-with-resources closes both streams, and FileOutputStream truncates any earlier cache
        // file first. Any exception, including a NullPointerException from a null result intent,
        // is logged and turned into false.
        try (InputStream is = context.getContentResolver().openInputStream(data.getData());
             FileOutputStream fos = new FileOutputStream(getImageCacheFilePath(context))) {
            copyStream(is, fos);
            return true;
        } catch (IOException e) {
            Timber.i(e, "when take picture from gallery");
            return false;
        } catch (Exception e) {
            Timber.i(e, "when take picture from gallery");
            return false;
        }
    }

    /**
     * dismissAllowingStateLoss lets the dialog close even after the activity state has been saved,
     * as can happen when returning from another app.
     */
    private void dismissDialog() {
        dismissAllowingStateLoss();
    }

}
