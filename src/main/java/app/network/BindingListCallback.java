/*
 * Handles both the success and the failure of a binding-list request for BindingRepository. Each
 * path logs under MACADDR_BIND_LIST, then clears the repository's fetching flag and takes every
 * queued callback under the repository lock, and finally posts each callback to the repository's
 * main-thread handler. A success also parses the payload into DeviceRecords and a total, and
 * stores the resulting snapshot as the repository's cached result.
 */
package app.network;

import app.payment.UiTaskRunnable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import app.logview.LogOverlay;
import ui.dialog.DialogBuilder;

public final class BindingListCallback implements SuccessCallback, ErrorCallback2 {
    public final BindingRepository repository;

    public BindingListCallback(BindingRepository repository) {
        this.repository = repository;
    }

    @Override
    public void onError(Exception exception) {
        ArrayList<BindingCallback> callbacks;
        BindingRepository repository = this.repository;
        String message = "failed: " + BindingRepository.asTrimmedString(exception.getMessage());
        LogOverlay.INSTANCE.logNet("MACADDR_BIND_LIST", message);
        synchronized (repository.lock) {
            repository.fetching = false;
            // Copying and then clearing under the lock gives each waiting callback exactly one
            // outcome. Delivery happens after the lock is released, so a request made meanwhile
            // starts a new fetch instead of joining this one.
            callbacks = new ArrayList<>(repository.pendingCallbacks);
            repository.pendingCallbacks.clear();
        }
        for (BindingCallback callback : callbacks) {
            repository.handler.post(new UiTaskRunnable(callback, 15, exception));
        }
    }

    @Override
    public void onSuccess(Object response) {
        ArrayList<BindingCallback> callbacks;
        BindingRepository repository = this.repository;
        String responseMessage = "response: ".concat(String.valueOf(response));
        LogOverlay.INSTANCE.logNet("MACADDR_BIND_LIST", responseMessage);
        Object root = BindingRepository.toPlainValue(response);
        Object plain = BindingRepository.toPlainValue(root);
        Object data = plain instanceof Map ? ((Map<?, Object>) plain).get("data") : null;
        // A top-level data map is used as the payload when present; otherwise the whole response
        // is. For {"data":{"list":[...],"total":"5"}}, both the list and the total come from the
        // inner map.
        Object payload = data != null ? data : root;
        Object bindings = BindingRepository.toPlainValue(
                BindingRepository.firstValue(payload, new String[] {"bindings", "binding_list", "bindingList", "list", "items"})
        );
        ArrayList<DeviceRecord> parsedBindings = new ArrayList<>();
        // A list is parsed item by item, dropping items that parseBinding rejects. A single object
        // is treated as one item, and a missing value yields no devices.
        if (bindings instanceof List) {
            for (Object binding : (List<?>) bindings) {
                DeviceRecord device = BindingRepository.parseBinding(binding);
                if (device != null) {
                    parsedBindings.add(device);
                }
            }
        } else {
            DeviceRecord device = BindingRepository.parseBinding(bindings);
            if (device != null) {
                parsedBindings.add(device);
            }
        }
        Object rawTotal = BindingRepository.firstValue(payload, new String[] {"total", "count", "binding_count", "bindingCount"});
        Integer total = null;
        // Numbers are truncated by intValue, so 3.7 gives 3. Text such as "12" is parsed, and
        // unparsable text like "abc" leaves total null.
        if (rawTotal instanceof Number) {
            total = ((Number) rawTotal).intValue();
        } else {
            String totalText = BindingRepository.asTrimmedString(rawTotal);
            if (!totalText.isEmpty()) {
                try {
                    total = Integer.parseInt(totalText);
                } catch (NumberFormatException ignored) {
                    total = null;
                }
            }
        }
        // Without a usable total, the parsed count stands in: two parsed devices and no total give
        // 2.
        int safeTotal = total != null ? total : parsedBindings.size();
        System.currentTimeMillis();
        DialogBuilder snapshot = new DialogBuilder(safeTotal, parsedBindings);
        String parsedMessage = "parsed: total=" + safeTotal + ", bindings=" + ((List<?>) snapshot.data).size();
        LogOverlay.INSTANCE.logNet("MACADDR_BIND_LIST", parsedMessage);
        synchronized (repository.lock) {
            repository.cachedResult = snapshot;
            repository.fetching = false;
            callbacks = new ArrayList<>(repository.pendingCallbacks);
            repository.pendingCallbacks.clear();
        }
        for (BindingCallback callback : callbacks) {
            repository.handler.post(new UiTaskRunnable(callback, 16, snapshot));
        }
    }
}
