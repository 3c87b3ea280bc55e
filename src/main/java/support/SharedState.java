package support;

import actionmode.ActionModeWrapper;
import actionmode.CompatActionMode;

import app.locale.ReadyCallback;
import app.network.LanguageManager;
import app.pool.ObjectPool;
import app.wrapper.TaggedHolder;

import app.audio.AudioRouteInfo;

import call.ClientCall;
import call.QueuedCall;

import collection.CompactMap;
import collection.HashedArrayMap;
import collection.LongKeyArray;

import config.ConfigHolder;

import flatbuffer.EmojiMetadataList;
import flatbuffer.MetadataTable;

import http.HttpUtil;
import http.NamedThreadFactory;

import inject.Lazy;
import inject.Provider;

import app.language.LanguageEntry;

import menu.CompatMenu;
import menu.MenuItemWrapper;
import menu.MenuWrapper;

import menuitem.CompatMenuItem;

import scheduling.SchedulerStartup;
import scheduling.TaskScheduler;

import sync.SyncGuard;

import util.Checks;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.emoji2.text.l_2;
import androidx.emoji2.text.p_2;
import androidx.fragment.app.H_2;
import androidx.fragment.app.L_2;
import androidx.fragment.app.Q_2;
import androidx.fragment.app.q_2;

import com.dalvetro.VoxiGo.home.start.view.HomeStartPanelView;
import com.dalvetro.VoxiGo.home.start.view.HomeVolumeBarsView;

import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds four untyped slots whose meaning depends on the constructor used. Each method casts the
 * slots to the types it expects, so calling it on an instance built for another role throws
 * ClassCastException.
 */
public final class SharedState implements ReadyCallback, Provider {
    public Object items;
    public Object lookup;
    public Object pool;
    public Object extras;

    public SharedState() {
    }

    /**
     * Id 7 fits promoteAndExecute: lookup holds queued calls, pool holds running calls, and items
     * stays null. The default layout fits the fragment methods: items is the added list and lookup
     * the active map keyed by who. Extras stays null in the default layout.
     */
    public SharedState(int linkScreenId) {
        switch (linkScreenId) {
            case 6: {
                this.items = new HashedArrayMap();
                this.lookup = new SparseArray();
                this.pool = new LongKeyArray();
                this.extras = new HashedArrayMap();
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
                this.lookup = new CompactMap();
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

    public SharedState(Typeface typeface, EmojiMetadataList tableContainer) {
        this.extras = typeface;
        this.items = tableContainer;
        this.pool = new p_2(1024);
        int glyphCount = 0;
        // A field offset of 0 means the vector is absent, leaving zero entries and an empty char
        // array.
        int mappingOffset = tableContainer.fieldOffset(6);
        if (mappingOffset != 0) {
            int mappingArrayStart = mappingOffset + tableContainer.position;
            // FlatBuffers stores a vector reference as an offset relative to its own location, and
            // the vector starts with its element count. For example, a reference at 120 holding 40
            // puts the count at 160.
            int mappingArrayOffset = ((ByteBuffer) tableContainer.buffer).getInt(mappingArrayStart)
                    + mappingArrayStart;
            glyphCount = ((ByteBuffer) tableContainer.buffer).getInt(mappingArrayOffset);
        }
        // two chars per entry, enough for any code point
        char[] emojiCharArray = new char[glyphCount * 2];
        this.lookup = emojiCharArray;
        int glyphCount2 = 0;
        int glyphOffset = tableContainer.fieldOffset(6);
        if (glyphOffset != 0) {
            int glyphArrayStart = glyphOffset + tableContainer.position;
            int glyphArrayOffset = ((ByteBuffer) tableContainer.buffer).getInt(glyphArrayStart)
                    + glyphArrayStart;
            glyphCount2 = ((ByteBuffer) tableContainer.buffer).getInt(glyphArrayOffset);
        }
        for (int glyphIndex = 0; glyphIndex < glyphCount2; ++glyphIndex) {
            l_2 glyphReader = new l_2(this, glyphIndex);
            MetadataTable table = glyphReader.c();
            int emojiCodePoint;
            int codePointOffset = table.fieldOffset(4);
            if (codePointOffset != 0) {
                // A missing code-point field falls back to code point 0.
                emojiCodePoint = ((ByteBuffer) table.buffer).getInt(codePointOffset + table.position);
            } else {
                emojiCodePoint = 0;
            }
            // Entry i always starts at char index i*2. A BMP code point fills only the first char
            // of its pair.
            Character.toChars(emojiCodePoint, (char[]) this.lookup, glyphIndex * 2);
            // A zero length would make lastIndex -1, so such metadata is rejected first.
            Checks.checkArgument("invalid metadata codepoint length", glyphReader.b() > 0);
            int lastIndex = glyphReader.b() - 1;
            ((p_2) this.pool).a(glyphReader, 0, lastIndex);
        }
    }

    /**
     * Adding the same fragment twice throws IllegalStateException. The add is made under the
     * list's lock because getAddedFragments copies the list under the same lock.
     */
    public void addFragment(q_2 fragment) {
        if (((ArrayList) this.items).contains(fragment)) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        }
        ArrayList list = (ArrayList) this.items;

        synchronized (list) {
            ((ArrayList) this.items).add(fragment);
        }

        fragment.k = true;
    }

    /**
     * Depth-first topological ordering: an object is appended to arrayList only after all of its
     * dependencies. For example, A depending on B gives [B, A]. hashSet holds the current path, so
     * meeting an object still on that path means a cycle.
     */
    public final void visitDependency(Object obj, ArrayList arrayList, HashSet hashSet) {
        if (arrayList.contains(obj)) {
            return;
        }

        if (hashSet.contains(obj)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }

        hashSet.add(obj);

        ArrayList arrayList2 = (ArrayList) ((CompactMap) this.lookup).getOrDefault(obj, null);

        if (arrayList2 != null) {
            int size = arrayList2.size();

            for (int i = 0; i < size; i++) {
                visitDependency(arrayList2.get(i), arrayList, hashSet);
            }
        }

        // The object leaves the path once finished, so a shared dependency reached through another
        // branch is not mistaken for a cycle.
        hashSet.remove(obj);

        arrayList.add(obj);
    }

    /**
     * The executor is created lazily and only once. It has no core threads, idle threads end after
     * 60 seconds, and the SynchronousQueue hands every task straight to a thread. Concurrency is
     * therefore bounded by promoteAndExecute, not by the pool.
     */
    public final synchronized ExecutorService getExecutor() {
        if (this.items == null) {
            TimeUnit timeUnit = TimeUnit.SECONDS;
            SynchronousQueue workQueue = new SynchronousQueue();
            String tag = HttpUtil.clientName + " Dispatcher";
            this.items = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, timeUnit, workQueue,
                    new NamedThreadFactory(tag, false));
        }
        ThreadPoolExecutor executor = (ThreadPoolExecutor) this.items;
        return executor;
    }

    /**
     * Returns null for an unknown who and for an entry makeInactive has cleared to null.
     */
    public q_2 findActiveFragment(String who) {
        L_2 stateManager = (L_2) ((HashMap) this.lookup).get(who);
        if (stateManager != null) {
            return stateManager.c;
        }
        return null;
    }

    /**
     * Searches depth-first: each active fragment itself, then its child fragment store. Null
     * (inactive) entries are skipped.
     */
    public q_2 findFragmentByWho(String who) {
        for (L_2 stateManager : (Collection<L_2>) ((HashMap) this.lookup).values()) {
            if (stateManager != null) {
                q_2 fragment = stateManager.c;
                if (!who.equals(fragment.e)) {
                    // search the child fragments of this fragment
                    fragment = fragment.t.c.findFragmentByWho(who);
                }
                if (fragment != null) {
                    return fragment;
                }
            }
        }
        return null;
    }

    /**
     * Removing a call that is not running breaks the in-flight bookkeeping. Promotion runs after
     * the lock is released, so freed slots are refilled without holding it during execution.
     */
    public void finishCall(ArrayDeque calls, Object call) {
        synchronized (this) {
            if (!calls.remove(call)) {
                throw new AssertionError("Call wasn't in-flight!");
            }
        }
        promoteAndExecute();
    }

    public void finishAsyncCall(QueuedCall call) {
        // The host count drops before the call leaves the running deque, so promotion already sees
        // the host slot as free.
        call.hostCallCount.decrementAndGet();
        finishCall((ArrayDeque) this.pool, call);
    }

    @Override
    public Object get() {
        // Every get builds a new SchedulerStartup from the four lazily provided dependencies.
        Executor executor = (Executor) ((Lazy) this.items).get();
        ConfigHolder config = (ConfigHolder) ((Lazy) this.lookup).get();
        TaskScheduler scheduler = (TaskScheduler) ((TaggedHolder) this.pool).get();
        SyncGuard guard = (SyncGuard) ((Lazy) this.extras).get();
        return new SchedulerStartup(executor, config, scheduler, guard);
    }

    /**
     * One wrapper is reused per mode, found by a linear scan. New wrappers are appended to pool
     * and stay there.
     */
    public ActionModeWrapper getActionModeWrapper(CompatActionMode mode) {
        ArrayList wrappers = (ArrayList) this.pool;
        int size = wrappers.size();
        for (int i = 0; i < size; i++) {
            ActionModeWrapper wrapper = (ActionModeWrapper) wrappers.get(i);
            if (wrapper != null && wrapper.wrappedMode == mode) {
                return wrapper;
            }
        }
        ActionModeWrapper wrapper = new ActionModeWrapper((Context) this.lookup, mode);
        wrappers.add(wrapper);
        return wrapper;
    }

    public ArrayList getActiveStateManagers() {
        ArrayList list = new ArrayList<>();
        for (L_2 stateManager : (Collection<L_2>) ((HashMap) this.lookup).values()) {
            if (stateManager != null) {
                list.add(stateManager);
            }
        }
        return list;
    }

    /**
     * Unlike getActiveStateManagers, this keeps a null for each inactive entry.
     */
    public ArrayList getActiveFragments() {
        ArrayList list = new ArrayList<>();
        for (L_2 stateManager : (Collection<L_2>) ((HashMap) this.lookup).values()) {
            if (stateManager != null) {
                list.add(stateManager.c);
                continue;
            }
            list.add(null);
        }
        return list;
    }

    /**
     * An empty list skips the lock and the copy, and returns an immutable list. Otherwise callers
     * get a copy they can iterate without holding the lock.
     */
    public List getAddedFragments() {
        if (((ArrayList) this.items).isEmpty()) {
            return Collections.emptyList();
        }
        synchronized ((ArrayList) this.items) {
            return new ArrayList<>((ArrayList) this.items);
        }
    }

    public void makeActive(L_2 stateManager) {
        q_2 fragment = stateManager.c;
        String who = fragment.e;
        HashMap active = (HashMap) this.lookup;
        // A who that is already active keeps its existing state manager.
        if (active.get(who) != null) {
            return;
        }
        active.put(fragment.e, stateManager);
        if (Log.isLoggable("FragmentManager", 2)) {
            fragment.toString();
        }
    }

    public void makeInactive(L_2 stateManager) {
        q_2 fragment = stateManager.c;
        if (fragment.A_3) {
            ((H_2) this.extras).c(fragment);
        }
        // The entry is set to null rather than removed, so who stays as a key. A null previous
        // value means it was already inactive.
        if ((L_2) ((HashMap) this.lookup).put(fragment.e, null) == null) {
            return;
        }
        if (Log.isLoggable("FragmentManager", 2)) {
            fragment.toString();
        }
    }

    public boolean onActionItemClicked(CompatActionMode mode, MenuItem item) {
        ActionModeWrapper wrapper = getActionModeWrapper(mode);
        MenuItemWrapper itemWrapper = new MenuItemWrapper((Context) this.lookup, (CompatMenuItem) item);
        return ((ActionMode.Callback) this.items).onActionItemClicked(wrapper, itemWrapper);
    }

    public boolean onCreateActionMode(CompatActionMode mode, CompatMenu menu) {
        ActionModeWrapper wrapper = getActionModeWrapper(mode);
        CompactMap menus = (CompactMap) this.extras;
        // Menu wrappers are cached per menu in extras, so repeated calls reuse one wrapper.
        Menu menuWrapper = (Menu) menus.getOrDefault(menu, null);
        if (menuWrapper == null) {
            menuWrapper = new MenuWrapper((Context) this.lookup, menu);
            menus.put(menu, menuWrapper);
        }
        return ((ActionMode.Callback) this.items).onCreateActionMode(wrapper, menuWrapper);
    }

    public void promoteAndExecute() {
        ArrayList executableCalls = new ArrayList<>();
        synchronized (this) {
            Iterator iterator = ((ArrayDeque) this.lookup).iterator();
            while (iterator.hasNext()) {
                QueuedCall asyncCall = (QueuedCall) iterator.next();
                // at most 64 running calls in total and 5 per host
                if (((ArrayDeque) this.pool).size() >= 64) {
                    break;
                }
                // A call whose host is at its limit stays queued, and the scan moves on to later
                // calls.
                if (asyncCall.hostCallCount.get() < 5) {
                    iterator.remove();
                    asyncCall.hostCallCount.incrementAndGet();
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
            QueuedCall asyncCall = (QueuedCall) executableCalls.get(i);
            ExecutorService service = getExecutor();
            ClientCall call = asyncCall.call;
            try {
                try {
                    // After a successful execute, continue skips finishing here. A rejected call
                    // is failed through its callback and then finished. If that callback throws,
                    // the call is still finished before the throwable propagates.
                    service.execute(asyncCall);
                    continue;
                } catch (RejectedExecutionException e) {
                    InterruptedIOException error = new InterruptedIOException("executor rejected");
                    error.initCause(e);
                    call.abortExchanges(error);
                    asyncCall.callback.onFailure(call, error);
                }
            } catch (Throwable t) {
                call.client.dispatcher.finishAsyncCall(asyncCall);
                throw t;
            }
            call.client.dispatcher.finishAsyncCall(asyncCall);
        }
    }

    public String getLanguageName(String code) {
        AudioRouteInfo info = (AudioRouteInfo) this.extras;
        LanguageEntry entry = ((LanguageManager) info.languageManager).findLanguage(code);
        if (entry == null) {
            return ((LanguageManager) info.languageManager).resolveCode(code);
        }
        String current = ((LanguageManager) info.languageManager).currentLanguageTag();
        String name = "";
        // The locale is normalised first, so "zh_CN " also counts as zh-cn and returns the Chinese
        // name.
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
        // A name left empty after stripping, such as "(US)" alone, falls back to entry.name.
        return name.isEmpty() ? entry.name : name;
    }

    public void updateVolumeLevel(float level) {
        // The level is clamped to 0..1. Math.min and Math.max pass NaN through, so NaN is caught
        // below and mapped to 0.
        float min = Math.min(1.0F, level);
        float fallback = 0.0F;
        float max = Math.max(0.0F, min);
        HomeVolumeBarsView bars = ((HomeStartPanelView) this.pool).volumeBars;
        if (bars.getVisibility() == View.VISIBLE) {
            // smooth the new level against the previous one
            bars.idleLevel = (!Float.isNaN(max) && !Float.isInfinite(max) ? Math.max(0.0F, Math.min(1.0F, max)) : fallback)
                    * 0.42F + bars.idleLevel * 0.58F;
            // For example, a previous level of 0.5 and a new level of 1.0 give 0.5*0.58 + 1.0*0.42
            // = 0.71. The history shifts left by one, with the newest value last and floored at
            // 0.08. Nothing updates while the bars are not visible.
            float[] history = bars.barLevels;
            System.arraycopy(history, 1, history, 0, history.length - 1);
            history[history.length - 1] = Math.max(0.08F, bars.idleLevel);
            bars.postInvalidateOnAnimation();
        }
    }

    @Override
    public void onCancel() {
        View view = (View) this.items;
        view.clearAnimation();
        ((ViewGroup) this.lookup).endViewTransition(view);
        ((androidx.fragment.app.f_2) this.pool).c();
        if (Log.isLoggable("FragmentManager", 2)) {
            Objects.toString((Q_2) this.extras);
        }
    }
}
