/*
 * Queues client telemetry data through the shared ClientHub and returns a task for the outcome.
 * sendRequest wraps the data and the telemetry feature into a request and ties it to a
 * TaskCompletionSource and the client's executor. It then posts the request as message 4 on the
 * hub's handler, so the call returns without waiting.
 */
package telemetry;

import app.compat.ObjectAdapter;

import client.ClientListener;
import app.base.ClientBase;
import client.ClientSettings;

import feature.Feature;

import app.audio.AudioRouteInfo;

import service.ClientHub;
import service.ClientRequest;
import service.LanguageSelection;
import service.PendingResult;

import common.ServiceOptions;

import android.content.Context;
import android.os.Handler;

import androidx.activity.ComponentActivity;

import auth.login.AuthTask;

import java.util.concurrent.atomic.AtomicInteger;

import bytes.ByteStringFactory;

import completion.TaskCompletionSource;

import telemetry.flags.TelemetryClients;

public final class TelemetryClient extends ClientBase {
    public static final AudioRouteInfo API;

    static {
        // The API descriptor is built once when the class loads and is shared by all instances.
        ByteStringFactory factory = new ByteStringFactory(2);
        ClientFactory clientFactory = new ClientFactory(0);
        API = new AudioRouteInfo("ClientTelemetry.API", clientFactory, factory);
    }

    public final AuthTask sendRequest(ServiceOptions telemetryData) {
        ObjectAdapter adapter = new ObjectAdapter(2);
        Feature[] features = {TelemetryClients.CLIENT_TELEMETRY};
        adapter.target = new ObjectAdapter(4, telemetryData);
        LanguageSelection selection = new LanguageSelection(adapter, features, false);
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        ClientHub next = this.hub;
        PendingResult pendingResult = new PendingResult(selection, taskCompletionSource, this.executor);
        // The request is stamped with the counter's current value; the counter is read here, not
        // incremented.
        AtomicInteger requestCounter = next.requestCounter;
        ClientRequest clientRequest = new ClientRequest(pendingResult, requestCounter.get(), this);
        Handler handler = next.handler;
        handler.sendMessage(handler.obtainMessage(4, clientRequest));
        // The returned task belongs to the source held in PendingResult, so it completes only when
        // that source is set.
        return taskCompletionSource.task;
    }

    public TelemetryClient(Context context, ComponentActivity activity, AudioRouteInfo apiInfo, ClientSettings clientSettings, ClientListener clientListener) {
        super(context, activity, apiInfo, clientSettings, clientListener);
    }
}
