package app.compat;

import app.audio.AudioRouteInfo;
import runnables.DeliverFontRunnable;
import runnables.ErrorDispatchRunnable;

import app.network.TaskRunnable;
import app.newwords.callbacks.EmojiCompatListener;

import collection.LruCache;
import collection.SimpleArrayMap;

import ui.dialog.FontFetchTask;
import ui.dialog.FontLoadResult;
import ui.dialog.ReplyRunnable;
import ui.dialog.ResultDispatch;
import ui.dialog.TypefaceCache;
import ui.dialog.UploadResultListener;

import font.FontCallback;
import font.FontRequest;
import font.ProviderFontRequest;
import font.SystemFontRequest;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Picks one font provider per SDK level at class load and keeps a 16-entry LRU of resolved
 * typefaces keyed by createCacheKey.
 */
public abstract class TypefaceLoader {
    public static EmojiCompatListener provider;
    public static final LruCache typefaceCache;

    static {
        int deviceSdkVersion = Build.VERSION.SDK_INT;
        // Checked from the highest SDK down, so the newest matching provider wins. The reflection
        // provider is used only when its font family class was found.
        if (deviceSdkVersion >= 29) {
            provider = new TypefaceProvider29();
        } else if (deviceSdkVersion >= 28) {
            provider = new TypefaceProvider28();
        } else if (deviceSdkVersion >= 26) {
            provider = new TypefaceProvider26();
        } else if (TypefaceProviderReflection.fontFamilyClass != null) {
            provider = new TypefaceProviderReflection();
        } else {
            provider = new TypefaceProviderDefault();
        }
        typefaceCache = new LruCache(16);
    }

    /**
     * A system request first tries the named family. It then fetches from the provider,
     * synchronously or asynchronously. An asynchronous fetch returns null at once and reports
     * later through the listener. Any other request goes to the SDK provider directly.
     */
    public static Typeface loadFont(Context targetContext, FontRequest fontInfo, Resources resources, int resourceId, String cachePath, int fontId, int style,
                                    FontCallback loadListener, boolean requireSystemFontFallback) {
        Typeface typefaceDeliver;
        // Left early when an identical request is already pending; its result is delivered later.
        lookup:
        {
            if (fontInfo instanceof SystemFontRequest) {
                SystemFontRequest systemFontInfo = (SystemFontRequest) fontInfo;
                typefaceDeliver = null;
                Typeface systemTypeface = null;
                String fontFamily = systemFontInfo.familyName;
                if (!(fontFamily == null || fontFamily.isEmpty())) {
                    Typeface systemTypeface2 = Typeface.create(fontFamily, 0);
                    Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, 0);
                    if (systemTypeface2 != null) {
                        // Typeface.create falls back to the default face for an unknown family, so
                        // getting the default back means the family is unavailable.
                        if (!systemTypeface2.equals(defaultTypeface)) {
                            systemTypeface = systemTypeface2;
                        }
                    }
                }
                if (systemTypeface != null) {
                    if (loadListener != null) {
                        // The listener hears on the main thread even though the typeface is also
                        // returned directly.
                        new Handler(Looper.getMainLooper()).post(new TaskRunnable(loadListener, 19, systemTypeface));
                    }
                    return systemTypeface;
                }
                // Synchronous when the fallback is required and the flags are 0, or when it is not
                // required and there is no listener. A timeout of -1 means wait without limit.
                boolean syncDownloadRequired = requireSystemFontFallback ? systemFontInfo.flags == 0 : loadListener == null;
                int timeout = requireSystemFontFallback ? systemFontInfo.timeoutMs : -1;
                Handler handler = new Handler(Looper.getMainLooper());
                ObjectAdapter deliverListener = new ObjectAdapter(0);
                deliverListener.target = loadListener;
                UploadResultListener specRequest = systemFontInfo.providerInfo;
                AudioRouteInfo syncRequest2 = new AudioRouteInfo(deliverListener, 8, handler);
                Typeface cachedTypeface;
                if (syncDownloadRequired) {
                    LruCache lruCache = TypefaceCache.cache;
                    // The style is part of the key, so "abc" with style 1 is cached as "abc-1",
                    // apart from other styles.
                    String cacheKey = ((String) specRequest.cacheKey) + "-" + style;
                    cachedTypeface = (Typeface) TypefaceCache.cache.get(cacheKey);
                    if (cachedTypeface == null) {
                        if (timeout == -1) {
                            FontLoadResult result = TypefaceCache.fetchFont(cacheKey, targetContext, specRequest, style);
                            syncRequest2.dispatchResult(result);
                            typefaceDeliver = result.typeface;
                        } else {
                            FontFetchTask callable = new FontFetchTask(cacheKey, targetContext, specRequest, style, 0);
                            try {
                                Future future = TypefaceCache.executor.submit(callable);
                                Object taskResult;
                                try {
                                    taskResult = future.get(timeout, TimeUnit.MILLISECONDS);
                                } catch (ExecutionException e) {
                                    throw new RuntimeException(e);
                                } catch (InterruptedException e) {
                                    throw e;
                                } catch (TimeoutException e) {
                                    // A timeout is turned into an interrupt so both reach the same
                                    // handler below. That handler posts error -3 instead of
                                    // throwing, and null is returned. An ExecutionException
                                    // escapes unchecked.
                                    throw new InterruptedException("timeout");
                                }
                                FontLoadResult result = (FontLoadResult) taskResult;
                                syncRequest2.dispatchResult(result);
                                typefaceDeliver = result.typeface;
                            } catch (InterruptedException e) {
                                ErrorDispatchRunnable deliverCallback = new ErrorDispatchRunnable((ObjectAdapter) syncRequest2.first, -3, 1);
                                ((Handler) syncRequest2.second).post(deliverCallback);
                            }
                        }
                    } else {
                        DeliverFontRunnable immediateResult = new DeliverFontRunnable(deliverListener, cachedTypeface, 4, false);
                        // A cache hit still notifies the listener through a main-thread post.
                        handler.post(immediateResult);
                        typefaceDeliver = cachedTypeface;
                    }
                } else {
                    LruCache lruCache2 = TypefaceCache.cache;
                    String cacheKey = ((String) specRequest.cacheKey) + "-" + style;
                    cachedTypeface = (Typeface) TypefaceCache.cache.get(cacheKey);
                    if (cachedTypeface == null) {
                        ResultDispatch shouldWaitForCompletion = new ResultDispatch(0, syncRequest2);
                        Object lockObject = TypefaceCache.lock;
                        // Check-and-insert under the lock, so only the first request per key
                        // starts a fetch.
                        synchronized (lockObject) {
                            SimpleArrayMap pendingBucket = TypefaceCache.pendingRequests;
                            ArrayList pending = (ArrayList) pendingBucket.getOrDefault(cacheKey, null);
                            if (pending != null) {
                                pending.add(shouldWaitForCompletion);
                                // A later caller with the same key returns null; its result
                                // arrives through its queued dispatch.
                                break lookup;
                            }
                            ArrayList list = new ArrayList<>();
                            list.add(shouldWaitForCompletion);
                            pendingBucket.put(cacheKey, list);
                        }
                        FontFetchTask callable2 = new FontFetchTask(cacheKey, targetContext, specRequest, style, 1);
                        ThreadPoolExecutor executor = TypefaceCache.executor;
                        ResultDispatch replyRunnable = new ResultDispatch(1, cacheKey);
                        // Replies go to the caller's looper when it has one, else to the main
                        // looper.
                        Handler currentHandlerOrFallback = Looper.myLooper() == null ? new Handler(Looper.getMainLooper())
                                : new Handler();
                        ReplyRunnable task = new ReplyRunnable();
                        task.first = callable2;
                        task.second = replyRunnable;
                        task.third = currentHandlerOrFallback;
                        executor.execute(task);
                    } else {
                        DeliverFontRunnable sameKeyResult = new DeliverFontRunnable(deliverListener, cachedTypeface, 4, false);
                        handler.post(sameKeyResult);
                        typefaceDeliver = cachedTypeface;
                    }
                }
            } else {
                Typeface platformTypeface = provider.createFromFontInfo(targetContext, (ProviderFontRequest) fontInfo, resources, style);
                if (loadListener != null) {
                    if (platformTypeface != null) {
                        new Handler(Looper.getMainLooper()).post(new TaskRunnable(loadListener, 19, platformTypeface));
                    } else {
                        // Failure is reported on the calling thread, while success is posted to
                        // the main thread.
                        loadListener.onFailed(-3);
                    }
                }
                typefaceDeliver = platformTypeface;
            }
        }
        if (typefaceDeliver != null) {
            // Only non-null results are cached, so failed or pending loads are retried next time.
            typefaceCache.put(createCacheKey(resources, resourceId, cachePath, fontId, style), typefaceDeliver);
        }
        return typefaceDeliver;
    }

    /**
     * Example: package "p", name "f", index 0, id 7 and style 2 give "p-f-0-7-2". A null name
     * appears as "null".
     */
    public static String createCacheKey(Resources resources, int id, String name, int ttIndex, int typeface) {
        return new StringBuilder(resources.getResourcePackageName(id)).append('-').append(name).append('-').append(ttIndex).append('-').append(id).append('-').append(typeface).toString();
    }
}
