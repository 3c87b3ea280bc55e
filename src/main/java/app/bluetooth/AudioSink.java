package app.bluetooth;

public final class AudioSink {
}
