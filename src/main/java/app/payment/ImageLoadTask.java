/*
 * Delivers the outcome of three background jobs back to their screens, with the integer kind
 * choosing which job run() performs. Kind 0 reports a product purchase result as a toast on the
 * purchase screen held inside an ObjectAdapter. Kind 1 decodes a picked image from a content Uri:
 * it reads the bounds, downsamples, then rotates by the EXIF tag, and posts the bitmap, or null,
 * through the personal screen's main handler. Any other kind, which the second constructor fixes
 * at 2, reports a voice sync result from a PersonalHolder's activity. The owner and value fields
 * must hold the runtime types that the chosen branch casts them to.
 */
package app.payment;

import app.network.TaskRunnable;
import app.network.VoxiUtils;

import app.compat.ObjectAdapter;
import holders.PersonalHolder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.settings.personal.PersonalActivity;
import com.dalvetro.VoxiGo.controllers.settings.productpurchase.ProductPurchaseActivity;

import java.io.IOException;
import java.io.InputStream;

public final class ImageLoadTask implements Runnable {

    /**
     * Picks the branch in run(): 0 is the purchase result, 1 is the image decode, and any other
     * value is the voice sync result.
     */
    public final int kind;

    /**
     * Per kind, owner is an ObjectAdapter wrapping the purchase activity, the PersonalActivity
     * itself, or a PersonalHolder. value is a String message, a Uri or a String message. flag
     * means "unpaid", "hide loading" or "suppress toast".
     */
    public final Object owner;
    public final Comparable value;
    public final boolean flag;

    /**
     * The caller passes kind last. run() casts value and owner without checks, so a mismatched
     * kind fails with ClassCastException.
     */
    public ImageLoadTask(Object obj, Comparable comparable, boolean z, int i) {
        this.kind = i;
        this.owner = obj;
        this.value = comparable;
        this.flag = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Bitmap bitmap;
        switch (this.kind) {
            case 0:
                Comparable target = this.value;
                boolean z2 = this.flag;
                ObjectAdapter adapter = (ObjectAdapter) this.owner;
                adapter.getClass();
                ProductPurchaseActivity purchaseActivity = (ProductPurchaseActivity) adapter.target;
                // When the purchase screen is no longer active, nothing happens, not even
                // resetting its in-progress flag.
                if (purchaseActivity.isActive()) {
                    purchaseActivity.setPurchaseInProgress(false);
                    String trim = ((String) target).trim();
                    // A message that is blank after trimming shows a resource string instead. flag
                    // chooses the unpaid tip over the generic purchase-failed tip.
                    if (trim.isEmpty()) {
                        VoxiUtils.showResourceToast(purchaseActivity, z2 ? R.string.product_tip_unpaid : R.string.product_tip_purchase_failed, VoxiUtils.getToastOffsetPx(purchaseActivity), 0);
                        return;
                    } else {
                        VoxiUtils.showToastAtOffset(purchaseActivity, trim, VoxiUtils.getToastOffsetPx(purchaseActivity));
                        return;
                    }
                }
                return;
            case 1:
                Uri uri = (Uri) this.value;
                boolean z3 = this.flag;
                PersonalActivity personalActivity = (PersonalActivity) this.owner;
                personalActivity.getClass();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass only fills outWidth and outHeight without allocating pixels, so
                // the sample size can be chosen before the real decode.
                options.inJustDecodeBounds = true;
                bitmap = null;
                load:
                try {
                    InputStream openInputStream = personalActivity.getContentResolver().openInputStream(uri);
                    // If the resolver returns no stream, bitmap stays null and the null is still
                    // posted to the screen below.
                    if (openInputStream == null) {
                        if (openInputStream != null) {
                            openInputStream.close();
                        }
                        break load;
                    }
                    try {
                        BitmapFactory.decodeStream(openInputStream, null, options);
                    } catch (Throwable th5) {
                        try {
                            openInputStream.close();
                        } catch (Throwable th6) {
                            th5.addSuppressed(th6);
                        }
                        throw th5;
                    }
                    openInputStream.close();
                    BitmapFactory.Options options2 = new BitmapFactory.Options();
                    int i2 = options.outHeight;
                    int i3 = options.outWidth;
                    int i4 = 1;
                    // Example: for 5000 by 3000, a divisor of 1 and then 2 leaves 2500 over 2048,
                    // so it doubles to 4, giving 1250 by 750. inSampleSize becomes 4.
                    if (i2 > 0 && i3 > 0) {
                        // Double the sample size until both sides fit within 2048 px.
                        int i5 = 1;
                        while (true) {
                            if (i2 / i5 <= 2048 && i3 / i5 <= 2048) {
                                break;
                            }
                            i5 *= 2;
                        }
                        i4 = Math.max(1, i5);
                    }
                    // When the bounds pass reported no size, the sample size stays 1 and the image
                    // decodes at full resolution.
                    options2.inSampleSize = i4;
                    options2.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // A fresh stream is opened because the bounds pass consumed the first one.
                    InputStream openInputStream2 = personalActivity.getContentResolver().openInputStream(uri);
                    if (openInputStream2 == null) {
                        if (openInputStream2 != null) {
                            openInputStream2.close();
                        }
                        break load;
                    }
                    Bitmap decodeStream;
                    try {
                        decodeStream = BitmapFactory.decodeStream(openInputStream2, null, options2);
                    } catch (Throwable th3) {
                        try {
                            openInputStream2.close();
                        } catch (Throwable th4) {
                            th3.addSuppressed(th4);
                        }
                        throw th3;
                    }
                    openInputStream2.close();
                    // A failed full decode leaves bitmap null, which is delivered as the result.
                    if (decodeStream == null) {
                        break load;
                    }
                    // Rotation from the EXIF orientation tag.
                    int rotation = 0;
                    // The EXIF read has its own try, so an I/O or permission failure here keeps
                    // rotation at 0 and the decoded bitmap is still used.
                    try {
                        InputStream openInputStream3 = personalActivity.getContentResolver().openInputStream(uri);
                        if (openInputStream3 == null) {
                            if (openInputStream3 != null) {
                                openInputStream3.close();
                            }
                        } else {
                            int attributeInt;
                            try {
                                attributeInt = new ExifInterface(openInputStream3).getAttributeInt("Orientation", 1);
                            } catch (Throwable th) {
                                try {
                                    openInputStream3.close();
                                } catch (Throwable th2) {
                                    th.addSuppressed(th2);
                                }
                                throw th;
                            }
                            // EXIF orientation 6 maps to 90 degrees, 3 to 180 and 8 to 270. Every
                            // other value, including the default 1, leaves the image unrotated.
                            if (attributeInt == 6) {
                                openInputStream3.close();
                                rotation = 90;
                            } else if (attributeInt != 3) {
                                if (attributeInt == 8) {
                                    openInputStream3.close();
                                    rotation = 270;
                                } else {
                                    openInputStream3.close();
                                }
                            } else {
                                openInputStream3.close();
                                rotation = 180;
                            }
                        }
                    } catch (IOException | SecurityException unused) {
                    }
                    bitmap = decodeStream;
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        try {
                            // Filtering is on for smoother rotation. The source is recycled only
                            // when createBitmap returned a different instance, so a returned
                            // original is never freed.
                            bitmap = Bitmap.createBitmap(decodeStream, 0, 0, decodeStream.getWidth(), decodeStream.getHeight(), matrix, true);
                            if (bitmap != decodeStream) {
                                decodeStream.recycle();
                            }
                        } catch (RuntimeException unused2) {
                            // If rotation throws a RuntimeException, the unrotated bitmap is
                            // delivered instead.
                            bitmap = decodeStream;
                        }
                    }
                } catch (IOException | SecurityException unused4) {
                    bitmap = null;
                }
                // The loading indicator is hidden only when the caller asked for it through flag.
                if (z3) {
                    personalActivity.hideLoading();
                }
                // The bitmap, possibly null, is handed to the activity as a TaskRunnable with code
                // 17 on its main handler.
                personalActivity.mainHandler.post(new TaskRunnable(personalActivity, 17, bitmap));
                return;
            default:
                Comparable str = this.value;
                PersonalHolder holder = (PersonalHolder) this.owner;
                PersonalActivity personalOwner = (PersonalActivity) holder.activity;
                // The pending flag is cleared even when the activity is gone, so a later sync is
                // not blocked.
                personalOwner.voiceSyncPending = false;
                // A toast appears only for a live activity and when flag is false. An empty
                // message, checked without trimming, shows the voice_sync_failed string.
                if (personalOwner.isAlive() && !this.flag) {
                    String message = (String) str;
                    VoxiUtils.showToastAtOffset(personalOwner, message.isEmpty() ? personalOwner.getString(R.string.voice_sync_failed) : message, VoxiUtils.getToastOffsetPx(personalOwner));
                    return;
                }
                return;
        }
    }

    /**
     * Convenience form for the voice sync case. It always uses kind 2, which run() handles in its
     * default branch.
     */
    public ImageLoadTask(PersonalHolder holder, boolean flag, String value) {
        this.kind = 2;
        this.owner = holder;
        this.flag = flag;
        this.value = value;
    }
}
