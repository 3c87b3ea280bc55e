/*
 * Holds four untyped slots whose contents depend on how the instance is built; each method casts
 * them to the types it expects, so it works only on an instance built for it. With code 7 the
 * slots form an HTTP call dispatcher: lookup queues ready async calls, pool holds running async
 * calls, extras is a third deque, and items lazily becomes the thread pool. Code 10 supports
 * ordering dependencies through a SimpleArrayMap, and the default code supports a fragment list.
 * The four-argument constructor instead wraps the objects used for language names, volume bars and
 * ending a view transition.
 */
package support;


import app.locale.ReadyCallback;
import app.network.LanguageManager;
import app.pool.ObjectPool;
import app.wrapper.TaggedHolder;

import app.audio.AudioRouteInfo;


import app.language.LanguageEntry;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import com.dalvetro.VoxiGo.home.start.view.HomeStartPanelView;
import com.dalvetro.VoxiGo.home.start.view.HomeVolumeBarsView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.Util;
import okhttp3.internal.connection.RealCall;

public final class SharedState implements ReadyCallback {
    public Object items;
    public Object lookup;
    public Object pool;
    public Object extras;

    public SharedState() {
    }

    /**
     * Each code fills the slots with empty containers; code 7 leaves items null so getExecutor
     * creates the pool on first use, and the default leaves extras null.
     */
    public SharedState(int linkScreenId) {
        switch (linkScreenId) {
            case 6: {
                this.items = new ArrayMap();
                this.lookup = new SparseArray();
                this.pool = new LongSparseArray();
                this.extras = new ArrayMap();
                break;
            }
            case 7: {
                this.lookup = new ArrayDeque();
                this.pool = new ArrayDeque();
                this.extras = new ArrayDeque();
                break;
            }
            case 10: {
                this.items = new ObjectPool(10);
                this.lookup = new SimpleArrayMap();
                this.pool = new ArrayList();
                this.extras = new HashSet();
                break;
            }
            default: {
                this.items = new ArrayList();
                this.lookup = new HashMap();
                this.pool = new HashMap();
                break;
            }
        }
    }

    public SharedState(Object provider1, Object provider2, Object provider3,
                       Object provider4) {
        this.items = provider1;
        this.lookup = provider2;
        this.pool = provider3;
        this.extras = provider4;
    }

    public void addFragment(Fragment fragment) {
        // Adding a fragment already in items throws IllegalStateException; the add itself is
        // synchronized on the list.
        if (((ArrayList) this.items).contains(fragment)) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        }
        ArrayList list = (ArrayList) this.items;

        synchronized (list) {
            ((ArrayList) this.items).add(fragment);
        }
    }

    /**
     * Depth-first visit that appends obj to arrayList only after all dependencies listed for it in
     * lookup, giving a dependencies-first order; hashSet holds the nodes on the current path.
     * Example: with A mapped to [B] and B to [C], visiting A yields [C, B, A]; if C also listed A,
     * A would be met again on the path and a RuntimeException thrown.
     */
    public final void visitDependency(Object obj, ArrayList arrayList, HashSet hashSet) {
        // Nodes already placed are skipped, so a shared dependency appears once.
        if (arrayList.contains(obj)) {
            return;
        }

        if (hashSet.contains(obj)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }

        hashSet.add(obj);

        ArrayList arrayList2 = (ArrayList) ((SimpleArrayMap) this.lookup).get(obj);

        if (arrayList2 != null) {
            int size = arrayList2.size();

            for (int i = 0; i < size; i++) {
                visitDependency(arrayList2.get(i), arrayList, hashSet);
            }
        }

        // Leaving the path here lets another branch reach this node without it being taken for a
        // cycle.
        hashSet.remove(obj);

        arrayList.add(obj);
    }

    /**
     * Creates the pool once: no core threads, idle threads end after 60 seconds, and the
     * SynchronousQueue hands each task straight to a thread, starting a new one when none is free.
     */
    public final synchronized ExecutorService getExecutor() {
        if (this.items == null) {
            TimeUnit timeUnit = TimeUnit.SECONDS;
            SynchronousQueue workQueue = new SynchronousQueue();
            String tag = Util.okHttpName + " Dispatcher";
            this.items = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, timeUnit, workQueue,
                    Util.threadFactory(tag, false));
        }
        ThreadPoolExecutor executor = (ThreadPoolExecutor) this.items;
        return executor;
    }

    /**
     * The finished call is removed under the lock, with AssertionError if it was not running;
     * waiting calls are then promoted into the freed slot.
     */
    public void finishCall(ArrayDeque calls, Object call) {
        synchronized (this) {
            if (!calls.remove(call)) {
                throw new AssertionError("Call wasn't in-flight!");
            }
        }
        promoteAndExecute();
    }

    public void finishAsyncCall(RealCall.AsyncCall call) {
        // Decrementing first lets promoteAndExecute see the freed per-host slot.
        call.getCallsPerHost().decrementAndGet();
        finishCall((ArrayDeque) this.pool, call);
    }

    public List getAddedFragments() {
        // An empty list returns the shared immutable empty list; otherwise a copy is taken under
        // the list's lock.
        if (((ArrayList) this.items).isEmpty()) {
            return Collections.emptyList();
        }
        synchronized ((ArrayList) this.items) {
            return new ArrayList<>((ArrayList) this.items);
        }
    }

    public void promoteAndExecute() {
        // Calls are chosen under the lock but started after it is released, so executeOn never
        // runs while this monitor is held.
        ArrayList executableCalls = new ArrayList<>();
        synchronized (this) {
            Iterator iterator = ((ArrayDeque) this.lookup).iterator();
            while (iterator.hasNext()) {
                RealCall.AsyncCall asyncCall = (RealCall.AsyncCall) iterator.next();
                // at most 64 running calls in total and 5 per host
                if (((ArrayDeque) this.pool).size() >= 64) {
                    break;
                }
                // A call whose host already has 5 running stays queued, while later calls for
                // other hosts may still be promoted. Example: with 63 calls running, one more is
                // promoted and the loop then stops at 64.
                if (asyncCall.getCallsPerHost().get() < 5) {
                    iterator.remove();
                    asyncCall.getCallsPerHost().incrementAndGet();
                    executableCalls.add(asyncCall);
                    ((ArrayDeque) this.pool).add(asyncCall);
                }
            }
            synchronized (this) {
                ((ArrayDeque) this.pool).size();
                ((ArrayDeque) this.extras).size();
            }
        }
        int size = executableCalls.size();
        for (int i = 0; i < size; i++) {
            RealCall.AsyncCall asyncCall = (RealCall.AsyncCall) executableCalls.get(i);
            ExecutorService service = getExecutor();
            // A rejected call is failed through its callback and then finished by its client's
            // dispatcher.
            asyncCall.executeOn(service);
        }
    }

    /**
     * An unknown code falls back to resolveCode. When the current tag normalizes to zh-cn, for
     * example "zh_CN " becomes "zh-cn", the localized name is returned. Otherwise the display name
     * is trimmed and cut at its first '(', so "English (US)" gives "English".
     */
    public String getLanguageName(String code) {
        AudioRouteInfo info = (AudioRouteInfo) this.extras;
        LanguageEntry entry = ((LanguageManager) info.languageManager).findLanguage(code);
        if (entry == null) {
            return ((LanguageManager) info.languageManager).resolveCode(code);
        }
        String current = ((LanguageManager) info.languageManager).currentLanguageTag();
        String name = "";
        if ("zh-cn".equals(current == null ? "" : current.trim().replace('_', '-').toLowerCase(Locale.US))) {
            return entry.localizedName;
        }
        String displayName = entry.displayName;
        if (displayName != null) {
            name = displayName.trim();
        }
        // drop a trailing parenthesised part
        if (name.contains("(")) {
            name = name.substring(0, name.indexOf('(')).trim();
        }
        // A name left empty after stripping, such as "(US)" alone, falls back to the English name.
        return name.isEmpty() ? entry.englishName : name;
    }

    public void updateVolumeLevel(float level) {
        // Clamps level to 0..1; a NaN level stays NaN through min and max and is replaced by 0
        // below.
        float min = Math.min(1.0F, level);
        float fallback = 0.0F;
        float max = Math.max(0.0F, min);
        HomeVolumeBarsView bars = ((HomeStartPanelView) this.pool).volumeBars;
        if (bars.getVisibility() == View.VISIBLE) {
            // smooth the new level against the previous one
            bars.idleLevel = (!Float.isNaN(max) && !Float.isInfinite(max) ? Math.max(0.0F, Math.min(1.0F, max)) : fallback)
                    * 0.42F + bars.idleLevel * 0.58F;
            float[] history = bars.barLevels;
            // Shifting left drops the oldest entry so the array keeps its length, and the newest
            // level is floored at 0.08.
            System.arraycopy(history, 1, history, 0, history.length - 1);
            history[history.length - 1] = Math.max(0.08F, bars.idleLevel);
            bars.postInvalidateOnAnimation();
        }
    }

    @Override
    public void onReady() {
        // items must be the animated view and lookup its parent ViewGroup; ending the transition
        // lets the parent finish removing a view it had kept for the animation.
        View view = (View) this.items;
        view.clearAnimation();
        ((ViewGroup) this.lookup).endViewTransition(view);
        // The animation's completion of its special effect stays the fragment library's own.
    }
}
