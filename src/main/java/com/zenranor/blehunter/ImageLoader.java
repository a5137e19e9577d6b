package com.zenranor.blehunter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zenranor.blehunter.db.entity.Nut;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Puts pictures into image views: from the web (http, https), from a content or file URI, or
 * from a file path. The placeholder shows until the picture is decoded, and stays when it can't
 * be had.
 */
public final class ImageLoader {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final OkHttpClient HTTP = new OkHttpClient();

    private ImageLoader() {
    }

    public static void load(ImageView view, String source) {
        load(view, source, R.drawable.img_default);
    }

    /** A user's picture, with the default person picture until then. */
    public static void loadAvatar(ImageView view, String source) {
        load(view, source, R.drawable.img_default_avatar);
    }

    /** A tag's own photo, or the default tag picture. */
    public static void load(ImageView view, Nut nut) {
        load(view, nut != null ? nut.picUrl : null, R.drawable.img_default_nut);
    }

    public static void load(ImageView view, String source, int placeholderRes) {
        view.setImageResource(placeholderRes);
        view.setTag(R.id.image_loader_source, source);
        if (TextUtils.isEmpty(source)) {
            return;
        }
        EXECUTOR.execute(() -> {
            Bitmap bitmap = decode(view, source);
            MAIN.post(() -> {
                // A view recycled for another picture meanwhile keeps the newer one.
                if (bitmap != null && source.equals(view.getTag(R.id.image_loader_source))) {
                    view.setImageBitmap(bitmap);
                }
            });
        });
    }

    private static Bitmap decode(ImageView view, String source) {
        try {
            if (source.startsWith("http://") || source.startsWith("https://")) {
                try (Response response = HTTP.newCall(new Request.Builder().url(source).build()).execute()) {
                    return response.isSuccessful() && response.body() != null
                            ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
                }
            }
            if (source.startsWith("content://") || source.startsWith("file://")) {
                try (InputStream in = view.getContext().getContentResolver().openInputStream(Uri.parse(source))) {
                    return BitmapFactory.decodeStream(in);
                }
            }
            return BitmapFactory.decodeFile(source);
        } catch (Exception e) {
            return null;
        }
    }
}
