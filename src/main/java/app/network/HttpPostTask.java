/*
 * Sends one JSON POST request when run and reports the outcome through callbacks. The URL comes
 * from ApiClient.buildUrl, and the caller's headers are applied over a fixed Accept header. The
 * body map is serialized with ApiClient.mapToJson, or sent as "{}" when the map is null. A 2xx
 * response is parsed and handed to client.postResult for the success callback. A non-2xx status,
 * and any exception thrown during the request, goes straight to errorHandler on the thread that
 * runs the task, and the connection is disconnected in every case.
 */
package app.network;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

public final class HttpPostTask implements Runnable {
  public final ApiClient client;
  public final String url;
  public final Map<String, Object> body;
  public final int connectTimeoutMs;
  public final int readTimeoutMs;
  public final LinkedHashMap<String, String> headers;
  public final SuccessCallback successHandler;
  public final ExceptionCallback errorHandler;

  public HttpPostTask(
    ApiClient client,
    String url,
    Map<String, Object> body,
    int connectTimeoutMs,
    int readTimeoutMs,
    LinkedHashMap<String, String> headers,
    SuccessCallback successHandler,
    ExceptionCallback errorHandler) {
    this.client = client;
    this.url = url;
    this.body = body;
    this.connectTimeoutMs = connectTimeoutMs;
    this.readTimeoutMs = readTimeoutMs;
    this.headers = headers;
    this.successHandler = successHandler;
    this.errorHandler = errorHandler;
  }

  @Override
  public void run() {
    HttpURLConnection connection = null;
    Map<String, Object> resolvedBody = this.body;
    try {
      URL requestUrl = ApiClient.buildUrl(null, this.url);
      connection = (HttpURLConnection) requestUrl.openConnection();
      connection.setRequestMethod("POST");
      // A zero or negative timeout would mean "no timeout" or an IllegalArgumentException, so
      // values below 1 become a 1 ms timeout.
      connection.setConnectTimeout(Math.max(1, this.connectTimeoutMs));
      connection.setReadTimeout(Math.max(1, this.readTimeoutMs));
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept",
        "application/json, text/json, text/javascript, text/html, text/plain");
      // Caller headers can replace the Accept value set above. Content-Type is set afterwards, so
      // it always overrides any Content-Type in the map.
      ApiClient.applyHeaders(connection, this.headers);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

      byte[] payload = resolvedBody != null
        ? ApiClient.mapToJson(resolvedBody).toString().getBytes(StandardCharsets.UTF_8)
        : "{}".getBytes(StandardCharsets.UTF_8);
      try (OutputStream outputStream = connection.getOutputStream()) {
        outputStream.write(payload);
        outputStream.flush();
      }

      int status = connection.getResponseCode();
      InputStream stream = status >= 200 && status < 300
        ? connection.getInputStream()
        : connection.getErrorStream();
      byte[] bytes = ApiClient.readAllBytes(stream);

      String responseText = "";
      // If a 2xx response has an empty body, the success handler receives the empty string rather
      // than null.
      Object parsedResponse = responseText;
      if (status >= 200 && status < 300) {
        String rawText = bytes == null || bytes.length == 0
          ? ""
          : new String(bytes, StandardCharsets.UTF_8);
        if (!rawText.isEmpty()) {
          Object parsed = rawText;
          try {
            // The result can be a JSONObject, a JSONArray, or a plain value. If the text is
            // malformed and parsing throws, the raw text is passed on instead.
            parsed = new org.json.JSONTokener(rawText).nextValue();
          } catch (JSONException ignored) {
            parsed = rawText;
          }
          parsedResponse = parsed;
        }
        client.postResult(this.successHandler, parsedResponse);
      } else {
        String errorText = bytes == null || bytes.length == 0
          ? ""
          : new String(bytes, StandardCharsets.UTF_8);
        // A non-2xx status becomes an HttpException carrying the status and the body text, or ""
        // when the body is empty.
        errorHandler.onFailure(new HttpException(status, errorText));
      }
    } catch (Exception ex) {
      // Catches connection, timeout, write and read failures, as well as URL-building and
      // JSON-serialization errors.
      errorHandler.onFailure(ex);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
