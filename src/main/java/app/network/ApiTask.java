/*
 * Sends one of many backend requests, or handles one kind of response, chosen by an integer task
 * id behind two callback interfaces. accept takes a header map, merges it with device headers and
 * posts the stored payload to the endpoint the id selects, passing success and failure callbacks
 * to ApiClient. onSuccess acts on a response: a token response is stored in TokenManager and the
 * saved account, an upload credential starts an avatar upload to COS object storage, an image
 * lookup updates a word list entry, and any other id checks a profile response. The four Object
 * fields hold different types for each id and are cast where they are used, so the constructor's
 * arguments must match the branch that will run.
 */
package app.network;

import android.content.Context;

import app.bluetooth.BleNameQueryCallback;
import app.bluetooth.CallbackAdapter;
import app.compat.LogFormatter;
import app.compat.ObjectAdapter;
import app.feedback.ui.FeedbackAttachmentHandler;
import app.home.listeners.BackgroundTaskHandler;
import app.newwords.callbacks.NewWordsCallbacks;
import app.newwords.callbacks.NewWordsResponseHandler;
import app.payment.CallbackHandler;
import app.payment.PurchaseRefreshCallback;
import app.payment.ResultDispatcher;
import app.payment.WeChatQueryCallback;
import app.personal.PersonalCallback;
import app.personal.PersonalRunnable;
import app.records.ResultHandler;
import app.fenmetro.SceneLoadCallback;
import app.fenmetro.SceneRemoveCallback;
import app.fenmetro.ScenePageCallback;
import app.fenmetro.task.SentenceTestCallbacks;
import app.util.UserProfile;
import app.wrapper.TaggedHolder;
import auth.LoginFailureListener;
import auth.LoginSuccessListener;
import auth.TokenFailureListener;
import auth.TokenSuccessListener;
import ble.EventRetryTask;
import history.TranslationDraft;
import app.recognition.settings.LanguageSelection;
import text.StringUtils;
import ui.dialog.UploadResultListener;
import app.logview.LogOverlay;

import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.CosXmlSimpleService;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Has no state beyond its five constructor values. Both interface methods switch on taskId, so the
 * same id can select unrelated work in accept and in onSuccess; id 10, for example, is a scene
 * request in one and token handling in the other.
 */
public final class ApiTask implements MapCallback, SuccessCallback {
   /**
    * Cast per branch: the request body map in accept, a UserProfile for id 10 in onSuccess, image
    * bytes for 20, the NewWordsActivity for 21 and a PersonalCallback in the default branch.
    */
   public final Object payload;
   /**
    * An ApiClient in accept, a CosCredentialFetcher for id 20 and an ObjectAdapter in the default
    * onSuccess branch; onSuccess ids 10 and 21 never read it.
    */
   public final Object client;
   /**
    * The success callback in accept, sometimes wrapped before use; in onSuccess it is the nation
    * string for id 10, the upload CallbackHandler for 20, the TranslationDraft for 21 and a
    * UserProfile in the default branch.
    */
   public final Object callback;
   /**
    * The failure callback in accept; in onSuccess it is the ResultHandler told the token outcome
    * for 10, the PersonalCallback that receives failures for 20, the image key for 21 and a
    * PersonalRunnable run after a successful default response.
    */
   public final Object extra;
   /**
    * Selects the branch in both methods; ids that accept has no case for run its default branch
    * together with 10.
    */
   public final int taskId;

   /**
    * params is the caller's header map; each branch merges it through LogFormatter.mergeHeaders,
    * adds device headers and then starts one request with the stored payload and callbacks.
    */
   @Override
   public void accept(Map params) {
      LinkedHashMap headers;
      Map deviceHeaders;
      // Every case repeats the same header steps before picking an endpoint; ids without a case of
      // their own, such as 19 to 21, post to the scene detail endpoint.
      switch(this.taskId) {
      // Category list: callback is cast to ResultDispatcher and wrapped in a new one with selector
      // 6, while extra goes into a ProductQueryErrorHandler with selector 1.
      case 0:
         // mergeHeaders receives the client and params and returns the LinkedHashMap that the
         // device headers are added to.
         headers = LogFormatter.mergeHeaders((ApiClient)this.client, params);
         deviceHeaders = ((ApiClient)this.client).buildDeviceHeaders();
         if(deviceHeaders != null && !deviceHeaders.isEmpty()) {
            // putAll runs after the merge, so a device header replaces a merged header of the same
            // name; a null or empty device map leaves the merged headers as they are.
            headers.putAll(deviceHeaders);
         }

         ((ApiClient)this.client).postJson("https://backend.example/api/v1/goods_category_list", (Map)this.payload, headers, new ResultDispatcher((ApiClient)this.client, (Map)this.payload, (ResultDispatcher)this.callback, 6), new ProductQueryErrorHandler((ApiClient)this.client, (Map)this.payload, (CallbackHandler)this.extra, 1));
         break;
      // Payment status query: callback and extra are cast to the same callback type, one wrapped
      // with selector 4 and the other in a failure listener with selector 1.
      case 1:
         headers = LogFormatter.mergeHeaders((ApiClient)this.client, params);
         deviceHeaders = ((ApiClient)this.client).buildDeviceHeaders();
         if(deviceHeaders != null && !deviceHeaders.isEmpty()) {
            headers.putAll(deviceHeaders);
         }

         ((ApiClient)this.client).postJson("https://backend.example/api/v1/wechat_pay_query", (LinkedHashMap)this.payload, headers, new ResultDispatcher((ApiClient)this.client, (LinkedHashMap)this.payload, (WeChatQueryCallback)this.callback, 4), new WeChatQueryFailListener((ApiClient)this.client, (LinkedHashMap)this.payload, (WeChatQueryCallback)this.extra, 1));
         break;
      // Scene list query: both stored callbacks go to postJson unwrapped.
      case 2:
         headers = LogFormatter.mergeHeaders((ApiClient)this.client, params);
         deviceHeaders = ((ApiClient)this.client).buildDeviceHeaders();
         if(deviceHeaders != null && !deviceHeaders.isEmpty()) {
            headers.putAll(deviceHeaders);
         }

         ((ApiClient)this.client).postJson("https://backend.example/api/v1/oral_practice_scene_list", (LinkedHashMap)this.payload, headers, (ScenePageCallback)this.callback, (ScenePageCallback)this.extra);
         break;
      // Device name query: callback and extra share one callback type and are passed unwrapped.
      case 3:
         headers = LogFormatter.mergeHeaders((ApiClient)this.client, params);
         deviceHeaders = ((ApiClient)this.client).buildDeviceHeaders();
         if(deviceHeaders != null && !deviceHeaders.isEmpty()) {
            headers.putAll(deviceHeaders);
         }

         ((ApiClient)this.client).postJson("https://backend.example/api/v1/device_ble_names_query", (LinkedHashMap)this.payload, headers, (BleNameQueryCallback)this.callback, (BleNameQueryCallback)this.extra);
         break;
      // Payment request: success is wrapped with selector 8, and the failure callback, a
      // PurchaseRefreshCallback, gets its own failure wrapper with selector 1.
      case 4:
         headers = LogFormatter.mergeHeaders((ApiClient)this.client, params);
         deviceHeaders = ((ApiClient)this.client).buildDeviceHeaders();
         if(deviceHeaders != null && !deviceHeaders.isEmpty()) {
            headers.putAll(deviceHeaders);
         }

         ((ApiClient)this.client).postJson("https://backend.example/api/v1/wechat_pay", (LinkedHashMap)this.payload, headers, new ResultDispatcher((ApiClient)this.client, (LinkedHashMap)this.payload, (ResultDispatcher)this.callback, 8), new WeChatPayFailureCallback((ApiClient)this.client, (LinkedHashMap)this.payload, (PurchaseRefreshCallback)this.extra, 1));
         break;
      // User info: payload is read as a plain Map, as in cases 0 and 18, so any Map works; the
      // other cases need a LinkedHashMap.
      case 5:
         headers = LogFormatter.mergeHeaders((ApiClient)this.client, params);
         deviceHeaders = ((ApiClient)this.client).buildDeviceHeaders();
         if(deviceHeaders != null && !deviceHeaders.isEmpty()) {
            headers.putAll(deviceHeaders);
         }

         ((ApiClient)this.client).postJson("https://backend.example/api/v1/user_info", (Map)this.payload, headers, new ResultDispatcher((ApiClient)this.client, (Map)this.payload, (SuccessCallback)this.callback, 9), new UserInfoErrorHandler((ApiClient)this.client, (Map)this.payload, (ErrorCallback2)this.extra, 1));
         break;
      // Email login: uses the same unwrapped token listener types as the SMS login in case 8.
      case 6:
         headers = LogFormatter.mergeHeaders((ApiClient)this.client, params);
         deviceHeaders = ((ApiClient)this.client).buildDeviceHeaders();
         if(deviceHeaders != null && !deviceHeaders.isEmpty()) {
            headers.putAll(deviceHeaders);
         }

         ((ApiClient)this.client).postJson("https://backend.example/api/v1/login_email", (LinkedHashMap)this.payload, headers, (TokenSuccessListener)this.callback, (TokenFailureListener)this.extra);
         break;
      // Practice submission pairs a CallbackHandler for success with NewWordsCallbacks for
      // failure.
      case 7:
         headers = LogFormatter.mergeHeaders((ApiClient)this.client, params);
         deviceHeaders = ((ApiClient)this.client).buildDeviceHeaders();
         if(deviceHeaders != null && !deviceHeaders.isEmpty()) {
            headers.putAll(deviceHeaders);
         }

         ((ApiClient)this.client).postJson("https://backend.example/api/v1/oral_practice_submit", (LinkedHashMap)this.payload, headers, (CallbackHandler)this.callback, (NewWordsCallbacks)this.extra);
         break;
      case 8:
         headers = LogFormatter.mergeHeaders((ApiClient)this.client, params);
         deviceHeaders = ((ApiClient)this.client).buildDeviceHeaders();
         if(deviceHeaders != null && !deviceHeaders.isEmpty()) {
            headers.putAll(deviceHeaders);
         }

         ((ApiClient)this.client).postJson("https://backend.example/api/v1/login_sms", (LinkedHashMap)this.payload, headers, (TokenSuccessListener)this.callback, (TokenFailureListener)this.extra);
         break;
      // Third-party login: success is wrapped with selector 5 and failure in a FailureHandler with
      // selector 1.
      case 9:
         headers = LogFormatter.mergeHeaders((ApiClient)this.client, params);
         deviceHeaders = ((ApiClient)this.client).buildDeviceHeaders();
         if(deviceHeaders != null && !deviceHeaders.isEmpty()) {
            headers.putAll(deviceHeaders);
         }

         ((ApiClient)this.client).postJson("https://backend.example/api/v1/login_google2", (LinkedHashMap)this.payload, headers, new ResultDispatcher((ApiClient)this.client, (LinkedHashMap)this.payload, (LoginSuccessListener)this.callback, 5), new FailureHandler((ApiClient)this.client, (LinkedHashMap)this.payload, (LoginFailureListener)this.extra, 1));
         break;
      case 10:
      default:
         headers = LogFormatter.mergeHeaders((ApiClient)this.client, params);
         deviceHeaders = ((ApiClient)this.client).buildDeviceHeaders();
         if(deviceHeaders != null && !deviceHeaders.isEmpty()) {
            headers.putAll(deviceHeaders);
         }

         ((ApiClient)this.client).postJson("https://backend.example/api/v1/oral_practice_scene_detail", (LinkedHashMap)this.payload, headers, (SentenceTestCallbacks)this.callback, (BackgroundTaskHandler)this.extra);
         break;
      // The only branch that skips postJson: it builds an HttpPostTask and hands it to the
      // client's executor, so the request runs on whatever thread that executor supplies.
      case 11:
         headers = LogFormatter.mergeHeaders((ApiClient)this.client, params);
         deviceHeaders = ((ApiClient)this.client).buildDeviceHeaders();
         if(deviceHeaders != null && !deviceHeaders.isEmpty()) {
            headers.putAll(deviceHeaders);
         }

         // Two 30000 values go to the task constructor; success wraps an EventRetryTask with
         // selector 7, and failure gets a RequestErrorHandler with no selector argument.
         HttpPostTask postTask = new HttpPostTask((ApiClient)this.client, "https://backend.example/api/v1/macaddr_bind", (LinkedHashMap)this.payload, 30000, 30000, headers, new ResultDispatcher((ApiClient)this.client, (LinkedHashMap)this.payload, (EventRetryTask)this.callback, 7), new RequestErrorHandler((ApiClient)this.client, (LinkedHashMap)this.payload, (CallbackAdapter)this.extra));
         ((ApiClient)this.client).executor.execute(postTask);
         break;
      // The success callback is cast to ApiTask, so the caller must supply another instance of
      // this class here.
      case 12:
         headers = LogFormatter.mergeHeaders((ApiClient)this.client, params);
         deviceHeaders = ((ApiClient)this.client).buildDeviceHeaders();
         if(deviceHeaders != null && !deviceHeaders.isEmpty()) {
            headers.putAll(deviceHeaders);
         }

         ((ApiClient)this.client).postJson("https://backend.example/api/v1/user_nickname_update", (LinkedHashMap)this.payload, headers, (ApiTask)this.callback, (CallbackHandler)this.extra);
         break;
      case 13:
         headers = LogFormatter.mergeHeaders((ApiClient)this.client, params);
         deviceHeaders = ((ApiClient)this.client).buildDeviceHeaders();
         if(deviceHeaders != null && !deviceHeaders.isEmpty()) {
            headers.putAll(deviceHeaders);
         }

         // Logs the request under the USER_FEEDBACK_REQ tag, with the payload serialized by
         // ApiClient.toJsonString, before it is sent.
         LogOverlay overlay = LogOverlay.INSTANCE;
         overlay.log("USER_FEEDBACK_REQ", "url=https://backend.example/api/v1/user_feedback_create, params=" + ApiClient.toJsonString((LinkedHashMap)this.payload));
         ((ApiClient)this.client).postJson("https://backend.example/api/v1/user_feedback_create", (LinkedHashMap)this.payload, headers, new CallbackHandler((ApiClient)this.client, 5, (FeedbackAttachmentHandler)this.callback), new FeedbackErrorHandler((ApiClient)this.client, (FeedbackAttachmentHandler)this.extra, 1));
         break;
      // Scene deletion: SceneRemoveCallback for success and SceneLoadCallback for failure.
      case 14:
         headers = LogFormatter.mergeHeaders((ApiClient)this.client, params);
         deviceHeaders = ((ApiClient)this.client).buildDeviceHeaders();
         if(deviceHeaders != null && !deviceHeaders.isEmpty()) {
            headers.putAll(deviceHeaders);
         }

         ((ApiClient)this.client).postJson("https://backend.example/api/v1/oral_practice_scene_delete", (LinkedHashMap)this.payload, headers, (SceneRemoveCallback)this.callback, (SceneLoadCallback)this.extra);
         break;
      // Avatar URL update: a NewWordsResponseHandler for success and a CallbackHandler for
      // failure.
      case 15:
         headers = LogFormatter.mergeHeaders((ApiClient)this.client, params);
         deviceHeaders = ((ApiClient)this.client).buildDeviceHeaders();
         if(deviceHeaders != null && !deviceHeaders.isEmpty()) {
            headers.putAll(deviceHeaders);
         }

         ((ApiClient)this.client).postJson("https://backend.example/api/v1/user_avatar_update", (LinkedHashMap)this.payload, headers, (NewWordsResponseHandler)this.callback, (CallbackHandler)this.extra);
         break;
      // Favorite creation uses SceneLoadCallback on both sides.
      case 16:
         headers = LogFormatter.mergeHeaders((ApiClient)this.client, params);
         deviceHeaders = ((ApiClient)this.client).buildDeviceHeaders();
         if(deviceHeaders != null && !deviceHeaders.isEmpty()) {
            headers.putAll(deviceHeaders);
         }

         ((ApiClient)this.client).postJson("https://backend.example/api/v1/oral_practice_scene_favorite_create", (LinkedHashMap)this.payload, headers, (SceneLoadCallback)this.callback, (SceneLoadCallback)this.extra);
         break;
      // Login variant: success is wrapped with selector 10 and failure in a LoggedFailureHandler
      // with selector 1.
      case 17:
         headers = LogFormatter.mergeHeaders((ApiClient)this.client, params);
         deviceHeaders = ((ApiClient)this.client).buildDeviceHeaders();
         if(deviceHeaders != null && !deviceHeaders.isEmpty()) {
            headers.putAll(deviceHeaders);
         }

         ((ApiClient)this.client).postJson("https://backend.example/api/v1/login_x", (LinkedHashMap)this.payload, headers, new ResultDispatcher((ApiClient)this.client, (LinkedHashMap)this.payload, (LoginSuccessListener)this.callback, 10), new LoggedFailureHandler((ApiClient)this.client, (LinkedHashMap)this.payload, (LoginFailureListener)this.extra, 1));
         break;
      // Bound device list with a Map payload and unwrapped callbacks; as the last case it needs no
      // break.
      case 18:
         headers = LogFormatter.mergeHeaders((ApiClient)this.client, params);
         deviceHeaders = ((ApiClient)this.client).buildDeviceHeaders();
         if(deviceHeaders != null && !deviceHeaders.isEmpty()) {
            headers.putAll(deviceHeaders);
         }

         ((ApiClient)this.client).postJson("https://backend.example/api/v1/macaddr_bind_list", (Map)this.payload, headers, (SuccessCallback)this.callback, (ErrorCallback2)this.extra);
      }

   }

   /**
    * Only ids 10, 20 and 21 have their own branches; every other id runs the profile check in
    * default.
    */
   @Override
   public void onSuccess(Object result) {
      switch(this.taskId) {
      case 10: {
         // Token, lifetime and refresh token are each looked up under several alternative key
         // names, tried through ApiClient helpers.
         String[] accessTokenKeys = new String[]{"access_token", "accessToken", "token", "jwt", "id_token"};
         String accessToken = ApiClient.findString(result, accessTokenKeys);
         Long expiresIn = ApiClient.findLong(result, new String[]{"expires_in", "expiresIn", "expire_in", "expireIn"});
         String refreshToken = ApiClient.findString(result, new String[]{"refresh_token", "refreshToken"});
         // The response is rejected when the token is empty or the lifetime is missing, zero or
         // negative; the ResultHandler then gets a null token and expiry with a StatusException of
         // code -2, and nothing is stored.
         if(accessToken.isEmpty() || expiresIn == null || expiresIn.longValue() <= 0L) {
            ((ResultHandler)this.extra).scheduleEventRecord((String)null, (Date)null, new StatusException(-2, "Invalid token refresh response"));
            break;
         }

         TokenManager tokenManager = TokenManager.INSTANCE;
         // When the response has no refresh token, the one TokenManager already holds is read
         // under its lock and trimmed, so an existing refresh token survives a response that omits
         // it.
         if(refreshToken.isEmpty()) {
            String storedRefreshToken;
            synchronized(tokenManager.lock) {
               storedRefreshToken = tokenManager.refreshToken;
            }

            refreshToken = ApiClient.asTrimmedString(storedRefreshToken);
         }

         long now = System.currentTimeMillis();
         // The lifetime is in seconds: with expires_in 3600 and now at 1,000,000 ms, expiry is
         // 3,600,000 + 1,000,000 = 4,600,000 ms.
         Date expiry = new Date(expiresIn.longValue() * 1000L + now);
         tokenManager.setToken(accessToken, expiry);
         // An empty refresh token, even after the fallback, leaves the stored one untouched.
         if(!refreshToken.isEmpty()) {
            tokenManager.setRefreshToken(refreshToken);
         }

         // The account update is skipped when no profile was given; the ResultHandler is still
         // notified afterwards.
         UserProfile profile = (UserProfile)this.payload;
         if(profile != null) {
            LinkedHashMap profileExtra;
            if(((LinkedHashMap)profile.extra) != null) {
               // Copies the existing extra map, so the profile's map changes only through setExtra
               // below.
               profileExtra = new LinkedHashMap((LinkedHashMap)profile.extra);
            } else {
               profileExtra = new LinkedHashMap();
            }

            profileExtra.put("auth_operation", "login");
            // callback carries the nation string in this branch; an empty one is not stored.
            String nation = (String)this.callback;
            if(!nation.isEmpty()) {
               profileExtra.put("nation", nation);
            }

            profileExtra.put("access_token", accessToken);
            if(!refreshToken.isEmpty()) {
               profileExtra.put("refresh_token", refreshToken);
            }

            profileExtra.put("expires_in", expiresIn);
            profileExtra.put("access_token_expiry_at", Long.valueOf(expiry.getTime()));
            // token_info repeats the token fields as a nested map next to the flat keys.
            LinkedHashMap tokenInfo = new LinkedHashMap();
            tokenInfo.put("access_token", accessToken);
            if(!refreshToken.isEmpty()) {
               tokenInfo.put("refresh_token", refreshToken);
            }

            tokenInfo.put("expires_in", expiresIn);
            tokenInfo.put("access_token_expiry_at", Long.valueOf(expiry.getTime()));
            profileExtra.put("token_info", tokenInfo);
            // The raw response is kept only when it is a Map or List.
            if(result instanceof Map || result instanceof List) {
               profileExtra.put("auth_response", result);
            }

            // Sets the login time, replaces extra and persists through AccountManager, all before
            // the ResultHandler is notified.
            profile.setLastLoginAt(new Date());
            profile.setExtra(profileExtra);
            AccountManager.instance.saveAccount(profile);
         }

         ((ResultHandler)this.extra).scheduleEventRecord(accessToken, expiry, (Throwable)null);
         break;
      }
      // Turns a credential response into an avatar upload: check the credential, build an object
      // key from the user id, then start an async put to COS; each failure on this path goes to
      // personalCallback through fetcher.notifyFailure.
      case 20: {
         CosCredentialFetcher fetcher = (CosCredentialFetcher)this.client;
         byte[] imageData = (byte[])this.payload;
         CallbackHandler uploadHandler = (CallbackHandler)this.callback;
         PersonalCallback personalCallback = (PersonalCallback)this.extra;
         // parsed.first is the success flag, second an error message and third the credential, as
         // read below.
         LanguageSelection parsed = CosCredentialFetcher.parseCredentialResponse(result);
         if(!parsed.first) {
            // An empty message falls back to a fixed text.
            String message = !((String)parsed.second).isEmpty()?(String)parsed.second:"Failed to obtain upload credential.";
            fetcher.notifyFailure(personalCallback, new HttpException(message));
         } else {
            UploadCredential credential = (UploadCredential)parsed.third;
            // The session token is not checked here; bucket, region, secret id and secret key must
            // all be non-empty, otherwise control reaches the incomplete payload failure below.
            if(credential != null && !credential.bucket.isEmpty() && !credential.region.isEmpty() && !credential.secretId.isEmpty() && !credential.secretKey.isEmpty()) {
               Context context = CosCredentialFetcher.currentAppContext();
               // No COS service can be built without an application context, so this fails early.
               if(context == null) {
                  fetcher.notifyFailure(personalCallback, new HttpException("Application context is unavailable."));
                  break;
               }

               List paths = credential.paths;
               AccountManager accountManager = AccountManager.instance;
               // Loads the stored account before reading its profile.
               accountManager.loadAccount();
               UserProfile currentUser = accountManager.profile;
               String prefix = "";
               String userId;
               if(currentUser != null) {
                  userId = CosCredentialFetcher.toTrimmedString((String)currentUser.userId);
               } else {
                  userId = "";
               }

               String fallbackOwner = "user";
               // A missing profile or blank user id makes the owner user.
               String owner = CosCredentialFetcher.toTrimmedString(userId.isEmpty() ? "user" : userId);
               String safeOwner;
               if(!owner.isEmpty()) {
                  // keep only [A-Za-z0-9-_], collapsing other runs into a single '_'
                  StringBuilder builder = new StringBuilder();
                  // Disallowed characters before the first kept one are dropped rather than
                  // replaced, because builder is still empty: !!ab becomes ab, and user 42!
                  // becomes user_42_ before trimming.
                  boolean lastWasSeparator = false;
                  for(int index = 0; index < owner.length(); index++) {
                     char ch = owner.charAt(index);
                     if(ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9' || ch == '-' || ch == '_') {
                        builder.append(ch);
                        lastWasSeparator = false;
                     } else if(!lastWasSeparator && builder.length() > 0) {
                        builder.append('_');
                        lastWasSeparator = true;
                     }
                  }

                  // Strips trailing underscores, so user_42_ ends as user_42; underscores from the
                  // id itself are removed too when they come last.
                  for(int length = builder.length(); length > 0; length--) {
                     int last = length - 1;
                     if(builder.charAt(last) != '_') {
                        break;
                     }

                     builder.deleteCharAt(last);
                  }

                  safeOwner = builder.toString();
               } else {
                  safeOwner = "";
               }

               // If cleaning leaves nothing, as with an id of only !!!, the name uses user;
               // currentTimeMillis plus a lowercase random UUID keep each key distinct.
               String fileName = "avatar_" + (!safeOwner.isEmpty() ? safeOwner : fallbackOwner) + "_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().toLowerCase(Locale.US) + ".jpg";
               // The first non-blank allowed path becomes the prefix; if there is none, avatar/ is
               // used.
               for(String path : (List<String>)paths) {
                  String trimmedPath = CosCredentialFetcher.toTrimmedString(path);
                  if(!trimmedPath.isEmpty()) {
                     prefix = trimmedPath;
                     break;
                  }
               }

               if(prefix.isEmpty()) {
                  prefix = "avatar/";
               }

               // Removes every leading slash so the key is relative to the bucket: //avatar/
               // becomes avatar/.
               while(prefix.startsWith("/")) {
                  prefix = prefix.substring(1);
               }

               // 42 is '*', the file name placeholder in the allowed path
               int placeholderIndex = prefix.lastIndexOf(42);
               String objectKey;
               if(placeholderIndex >= 0) {
                  objectKey = prefix.substring(0, placeholderIndex) + fileName + prefix.substring(placeholderIndex + 1);
               } else if(prefix.endsWith("/")) {
                  objectKey = StringUtils.concat(prefix, fileName);
               } else {
                  objectKey = StringUtils.concat(prefix, "/", fileName);
               }

               // Builds temporary session credentials from the response's secret id, key, token
               // and validity window.
               SessionQCloudCredentials sessionCredentials = new SessionQCloudCredentials(credential.secretId, credential.secretKey, credential.token, credential.startTime, credential.expiredTime);

               try {
                  // Uses HTTPS in the credential's region and the application context rather than
                  // the one returned by the fetcher.
                  CosXmlServiceConfig config = (new CosXmlServiceConfig.Builder()).setRegion(credential.region).isHttps(true).builder();
                  CosXmlSimpleService service = new CosXmlService(context.getApplicationContext(), config);
                  PutObjectRequest request = new PutObjectRequest(credential.bucket, objectKey, imageData);
                  request.setCredential(sessionCredentials);
                  request.setProgressListener(new UploadProgressListener(0));
                  // The fetcher, credential, key and both callbacks go to UploadResultListener,
                  // which handles the outcome; this branch returns right after starting the
                  // upload.
                  service.putObjectAsync(request, new UploadResultListener(fetcher, credential, objectKey, uploadHandler, personalCallback, 1));
                  break;
               } catch (Exception exception) {
                  // Any exception while building the service or request is reported as a failure
                  // instead of propagating.
                  fetcher.notifyFailure(personalCallback, exception);
                  break;
               }
            }

            // Reached only when the credential is null or a required field is empty.
            fetcher.notifyFailure(personalCallback, new HttpException("Upload credential payload is incomplete."));
         }
         break;
      }
      // Handles an image lookup for a word entry; the fields come from the four-argument
      // constructor.
      case 21: {
         NewWordsActivity activity = (NewWordsActivity)this.payload;
         // findUrl searches the response for the keys in ApiClient.imageUrlKeys.
         String imageUrl = VoxiUtils.findUrl(result, ApiClient.imageUrlKeys);
         TranslationDraft draft = (TranslationDraft)this.callback;
         String imageKey = (String)this.extra;
         // With no URL the key leaves the activity's pending set and the entry is updated with the
         // __no_image__ marker; the list is replaced and refreshed only when the manager exists
         // and returns an updated entry.
         if(imageUrl.isEmpty()) {
            activity.pendingImageKeys.remove(imageKey);
            TaggedHolder manager = activity.manager;
            if(manager != null) {
               TranslationDraft updated = manager.updateImageUrl(activity.currentEntry(draft, imageKey), "__no_image__");
               if(updated != null) {
                  activity.replaceEntry(updated, imageKey);
                  activity.refreshList();
               }
            }
         } else {
            // A URL is handed to the activity's download with the same draft and key.
            activity.downloadImage(draft, imageKey, imageUrl);
         }
         break;
      }
      // Checks the response code through ObjectAdapter; a failure shows the built error message on
      // the PersonalCallback, and a success merges the result into the UserProfile with flag true
      // and then runs the PersonalRunnable.
      default: {
         ObjectAdapter adapter = (ObjectAdapter)this.client;
         if(!ObjectAdapter.isSuccessCode(result)) {
            ((PersonalCallback)this.payload).showMessage(adapter.buildErrorMessage(result));
         } else {
            UserSessionManager.updateProfile((UserProfile)this.callback, result, true);
            ((PersonalRunnable)this.extra).run();
         }
      }
      }

   }

   /**
    * The four objects must have the types that the branch for taskId casts them to, otherwise that
    * branch throws ClassCastException when it runs.
    */
   public ApiTask(Object client, Object payload, Object callback, Object extra, int taskId) {
      this.taskId = taskId;
      this.client = client;
      this.payload = payload;
      this.callback = callback;
      this.extra = extra;
   }

   /**
    * Fixes taskId 21 and puts each argument in the field that onSuccess case 21 reads; apiClient
    * is stored, but that branch never reads client.
    */
   public ApiTask(NewWordsActivity activity, ApiClient apiClient, TranslationDraft draft, String imageKey) {
      this.taskId = 21;
      this.payload = activity;
      this.client = apiClient;
      this.callback = draft;
      this.extra = imageKey;
   }
}
