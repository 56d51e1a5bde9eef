/*
 * Builds the avatar bytes for the VIVO incoming-call card. A drawable is scaled, centered on a
 * square bitmap, encoded as PNG and set on the VoipCall. The app logo, drawn faded, is tried
 * first, and the default user icon at full opacity is the fallback.
 */
package com.galtanix.phone.voippush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.voip.service.VoipCall;
import com.galtanix.phone.rnwebrtc.R;

import java.io.ByteArrayOutputStream;

/**
 * 来电卡片头像（VoipCall.setUserProfile）。
 */
public final class VoipCallUserProfileHelper {

    private static final String TAG = "Voip.UserProfile";
    /** 头像边长（px） */
    private static final int AVATAR_PX = 192;
    /** logo 透明度 0–255（约 57%） */
    private static final int LOGO_PROFILE_ALPHA = 145;

    private VoipCallUserProfileHelper() {}

    public static void applyVivoIncomingAvatar(VoipCall call, Context context) {
        if (call == null || context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        byte[] png = encodeDrawableToPng(app, R.drawable.yemian_logo_n, true);
        String source = "logo_faded";
        // Used when the logo cannot be loaded or encoded. If this also fails, the call gets no
        // profile image.
        if (png == null || png.length == 0) {
            png = encodeDrawableToPng(app, R.drawable.ic_voip_default_user, false);
            source = "default_user";
        }
        if (png != null && png.length > 0) {
            call.setUserProfile(png);
            Log.d(TAG, "applyVivoIncomingAvatar source=" + source + " bytes=" + png.length);
        } else {
            Log.w(TAG, "applyVivoIncomingAvatar: no profile bytes");
        }
    }

    private static byte[] encodeDrawableToPng(Context app, int resId, boolean faded) {
        try {
            Drawable drawable = ContextCompat.getDrawable(app, resId);
            if (drawable == null) {
                return null;
            }
            // mutate gives this drawable its own state, so the alpha set below does not change
            // other users of the same resource.
            drawable = drawable.mutate();
            if (faded) {
                drawable.setAlpha(LOGO_PROFILE_ALPHA);
            }
            Bitmap bitmap = renderSquareAvatar(drawable, AVATAR_PX);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect. A failed compress returns
            // null, the same as any exception.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
            return out.toByteArray();
        } catch (Exception e) {
            Log.w(TAG, "encodeDrawableToPng failed res=" + resId, e);
            return null;
        }
    }

    /** 等比缩放后居中绘制到正方形位图 */
    private static Bitmap renderSquareAvatar(Drawable drawable, int sizePx) {
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int intrinsicW = drawable.getIntrinsicWidth();
        int intrinsicH = drawable.getIntrinsicHeight();
        // A non-positive intrinsic size, as for drawables with no size of their own, is treated as
        // the full square. That gives scale 1 and a drawing that fills the bitmap.
        float scale = Math.min(
                (float) sizePx / (intrinsicW > 0 ? intrinsicW : sizePx),
                (float) sizePx / (intrinsicH > 0 ? intrinsicH : sizePx));
        // Example: a 96x48 drawable gives scale min(2, 4) = 2, so w = 192, h = 96, left = 0 and
        // top = 48, a band centered vertically. The max with 1 keeps the bounds non-empty for
        // extreme aspect ratios.
        int w = Math.max(1, Math.round((intrinsicW > 0 ? intrinsicW : sizePx) * scale));
        int h = Math.max(1, Math.round((intrinsicH > 0 ? intrinsicH : sizePx) * scale));
        int left = (sizePx - w) / 2;
        int top = (sizePx - h) / 2;
        drawable.setBounds(left, top, left + w, top + h);
        drawable.draw(canvas);
        return bitmap;
    }
}
