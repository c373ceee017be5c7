/*
 * Sets up the Dimina mini-program runtime on the first call and opens one light app in it,
 * replacing any mini program already running. Setup builds a host access policy that gates API
 * calls and resource URLs by app ownership, network permission and the "MireTia" module tag. It
 * also registers a handler that forwards "request" and bridge APIs to a LightAppRuntime.
 * installAndOpen then installs the zip and starts the program, reporting through OpenResult.
 */
package com.miretia.nativev3.miniapp;

import android.app.Activity;
import android.net.Uri;

import com.didi.dimina.Dimina;
import com.didi.dimina.HostAccessPolicy;
import com.didi.dimina.api.APIResult;
import com.didi.dimina.api.AsyncResult;
import com.didi.dimina.api.BaseApiHandler;
import com.didi.dimina.api.NoneResult;
import com.didi.dimina.bean.MiniProgram;
import com.didi.dimina.common.ApiUtils;
import com.didi.dimina.core.MiniApp;
import com.didi.dimina.ui.container.DiminaActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class DiminaEngine {

  /**
   * API names sent to LightAppRuntime.bridge; they are allowed only when the call data carries
   * module "MireTia".
   */
  private static final Set<String> BRIDGE = new HashSet<>(Arrays.asList(
      "mediaRequest", "playMedia", "meditation", "woodfish",
      "calendar", "storage"));
  /**
   * Runtime APIs an owned app may call with no further check.
   */
  private static final Set<String> SAFE = new HashSet<>(Arrays.asList(
      "getSystemInfo", "getSystemInfoSync", "getAppBaseInfo", "getDeviceInfo",
      "getWindowInfo", "getSystemSetting", "getLaunchOptionsSync",
      "getEnterOptionsSync", "getMenuButtonBoundingClientRect", "navigateTo",
      "navigateBack", "redirectTo", "reLaunch", "switchTab",
      "setNavigationBarTitle", "setNavigationBarColor",
      "showNavigationBarLoading", "hideNavigationBarLoading", "showToast",
      "hideToast", "showLoading", "hideLoading", "showModal",
      "showActionSheet", "pageScrollTo", "stopPullDownRefresh",
      "startPullDownRefresh", "setBackgroundColor",
      "setBackgroundTextStyle", "setTabBarItem", "setTabBarStyle",
      "showTabBar", "hideTabBar", "showTabBarRedDot", "hideTabBarRedDot",
      "setTabBarBadge", "removeTabBarBadge", "getNetworkType", "nextTick",
      "getRendererUserAgent"));

  private DiminaEngine() { }

  /**
   * Set only after init and registration succeed, so a failed setup is retried on the next call.
   * The policy and handler keep referring to the owner passed on the first successful call.
   */
  private static boolean initialized;
  public static void installAndOpen(Activity a, final LightAppRuntime owner,
      final LightApp app, File zip, final BooleanSupplier foreground,
      final LightAppRuntime.OpenResult result) {
    try {
      if (!initialized) {
        HostAccessPolicy policy = new HostAccessPolicy() {
          @Override
          public boolean allowApi(String appId, String api, JSONObject data) {
            // && binds tighter than ||. An owned app may call SAFE APIs, "request" only with
            // network allowed, and bridge APIs only with module "MireTia".
            return owner.owns(appId) && (SAFE.contains(api)
                || api.equals("request") && owner.networkAllowed(appId)
                || BRIDGE.contains(api) && "MireTia".equals(data.optString("module")));
          }

          @Override
          public boolean allowResource(String appId, String url) {
            // Blank pages and inline images skip the host checks.
            if (url.equals("about:blank") || url.startsWith("data:image/")) {
              return true;
            }
            try {
              Uri u = Uri.parse(url);
              String path = u.getPath();
              // Rejects anything but https to the fixed asset host with no user info and no
              // explicit port. It also rejects paths with "..", a backslash or an encoded slash
              // (%2f in any case).
              if (!"https".equals(u.getScheme())
                  || !"appassets.androidplatform.net".equals(u.getHost())
                  || u.getUserInfo() != null || u.getPort() != -1
                  || path == null || path.contains("..") || path.contains("\\")
                  || u.getEncodedPath().toLowerCase(Locale.ROOT).contains("%2f")) {
                return false;
              }
              // The shared SDK and asset folders are open to every app; app folders only to an
              // owned app and only under its own id, such as "/jsapp/reai.demo/" for app
              // "reai.demo".
              return path.startsWith("/jssdk/") || path.startsWith("/assets/")
                  || owner.owns(appId) && (path.startsWith("/jsapp/" + appId + "/")
                      || path.startsWith("/" + appId + "/"));
            } catch (Exception ignored) {
              return false;
            }
          }
        };
        Dimina.Companion.init(a.getApplicationContext(),
            new Dimina.DiminaConfig.Builder()
                .setEnableMultiTask(false).setDebugMode(false)
                .setHostAccessPolicy(policy).build());
        MiniApp.Companion.getInstance().registerApi(new BaseApiHandler() {
          @Override
          protected Set<String> getApiNames() {
            // The handler answers only "request" and the bridge names; the SAFE names are not
            // handled here.
            Set<String> names = new HashSet<>(BRIDGE);
            names.add("request");
            return names;
          }

          @Override
          public APIResult handleAction(final DiminaActivity activity,
              final String appId, final String api,
              final JSONObject data, final Function1<? super String, Unit> callback) {
            // Network permission is checked here as well as in the policy.
            if (api.equals("request")) {
              if (!owner.networkAllowed(appId)) {
                return new AsyncResult(error(api, "未允许联网请求"));
              }
              // Captured before the async call so that a reply arriving after the page changed can
              // be dropped.
              final BooleanSupplier active = activity.captureCurrentApiPageGuard();
              activity.runOnUiThread(() -> owner.request(activity, appId, data, active,
                  (body, msg) -> {
                    // The reply is dropped if network permission was withdrawn or the page guard
                    // fails; success, fail and complete callbacks are then never invoked.
                    if (!owner.networkAllowed(appId) || !active.getAsBoolean()) {
                      return;
                    }
                    // A null body means failure, and the error object carries "<api>:fail <msg>".
                    JSONObject out = body != null ? body : error(api, msg);
                    ApiUtils utils = ApiUtils.INSTANCE;
                    if (body != null) {
                      utils.invokeSuccess(data, out, callback);
                    } else {
                      utils.invokeFail(data, out, callback);
                    }
                    utils.invokeComplete(data, callback, out);
                  }));
              return new NoneResult();
            }
            // Bridge arguments come from the "data" field of the call, defaulting to an empty
            // object.
            if ("MireTia".equals(data.optString("module")) && owner.owns(appId)) {
              JSONObject p = data.optJSONObject("data");
              activity.runOnUiThread(() -> owner.bridge(activity, appId, api,
                  p != null ? p : new JSONObject(), (body, msg) -> {
                    if (!owner.owns(appId)) {
                      return;
                    }
                    JSONObject out = body != null ? body : error(api, msg);
                    try {
                      if (body != null) {
                        // Success replies gain "<api>:ok"; exceptions while building or delivering
                        // the reply are swallowed.
                        out.put("errMsg", api + ":ok");
                        ApiUtils.INSTANCE.invokeSuccess(data, out, callback);
                      } else {
                        ApiUtils.INSTANCE.invokeFail(data, out, callback);
                      }
                      ApiUtils.INSTANCE.invokeComplete(data, callback, out);
                    } catch (Exception ignored) { }
                  }));
              return new NoneResult();
            }
            // Reached by a bridge name without the module tag, or by a call from an app the owner
            // does not own.
            return new AsyncResult(error(api, "轻应用权限无效"));
          }
        });
        initialized = true;
      }
      Dimina d = Dimina.Companion.getInstance();
      // Only one mini program runs at a time: all running ones are destroyed before the new
      // install.
      d.destroyAllMiniPrograms();
      d.installMiniProgramForHost(app.id, zip.getAbsolutePath(),
          (info, error) -> {
            // The install result is ignored if the app left the foreground or the activity is
            // finishing or destroyed, so OpenResult gets no call in that case.
            if (!foreground.getAsBoolean() || a.isFinishing() || a.isDestroyed()) {
              return;
            }
            try {
              if (error == null && info != null) {
                d.startMiniProgram(a,
                    new MiniProgram(app.id, app.name, true, app.entry,
                        app.version, app.versionName, ""));
                // An empty message tells OpenResult the open succeeded.
                result.result("");
              } else {
                // Thrown so an install error shares the failure message with exceptions from
                // startMiniProgram.
                throw new IllegalStateException(error);
              }
            } catch (Throwable ignored) {
              result.result("轻应用安装失败，请重新打开");
            }
          });
    } catch (Throwable ignored) {
      // Covers failures during setup, registration or the install call itself.
      result.result("轻应用运行环境暂不可用");
    }
  }

  /**
   * Builds {"errMsg":"<api>:fail <message>"}; if put fails the object stays empty.
   */
  private static JSONObject error(String api, String message) {
    JSONObject out = new JSONObject();
    try {
      out.put("errMsg", api + ":fail " + message);
    } catch (Exception ignored) { }
    return out;
  }

  public static void closeAll() {
    if (initialized) {
      Dimina.Companion.getInstance().destroyAllMiniPrograms();
    }
  }
}
