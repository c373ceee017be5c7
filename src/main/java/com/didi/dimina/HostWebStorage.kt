/*
 * Isolates WebView storage whenever a host access policy other than the default is installed.
 * configure turns off DOM storage, databases and third-party cookies on a WebView, and it returns
 * early when the policy is unrestricted. protectHtml splices a script into page HTML that hides
 * the browser's storage APIs from page code, and it does this whether or not storage is
 * restricted.
 */
package com.didi.dimina

import android.webkit.CookieManager
import android.webkit.WebView

internal object HostWebStorage {
    /**
     * The script walks the prototype chain of window, navigator and document and redefines each
     * storage property as a non-configurable getter that returns undefined, or an empty string for
     * cookie. If a non-configurable property cannot be replaced and is not already hidden, the
     * script throws, and the page is stopped and replaced with a bare error title.
     */
    internal val script = """
    (() => {
      const deny = () => undefined;
      const hide = (object, key, getter = deny) => {
        for (let p = object; p && p !== Object.prototype; p = Object.getPrototypeOf(p)) {
          const descriptor = Object.getOwnPropertyDescriptor(p, key);
          if (!descriptor) continue;
          if (!descriptor.configurable) {
            if (descriptor.get !== getter && !('value' in descriptor && descriptor.value === undefined)) throw new Error('Storage isolation unavailable');
            continue;
          }
          Object.defineProperty(p, key, {get: getter, set: () => {}, configurable: false});
        }
        if (!Object.prototype.hasOwnProperty.call(object, key)) Object.defineProperty(object, key, {get: getter, set: () => {}, configurable: false});
      };
      try {
        for (const key of ['localStorage', 'sessionStorage', 'indexedDB', 'webkitIndexedDB', 'mozIndexedDB', 'msIndexedDB', 'caches', 'cookieStore', 'openDatabase']) hide(window, key);
        for (const key of ['storage', 'serviceWorker']) hide(navigator, key);
        hide(document, 'cookie', () => '');
      } catch (error) {
        window.stop(); document.open(); document.write('<title>Storage isolation unavailable</title>'); document.close(); throw error;
      }
    })();""".trimIndent()
    /**
     * Any policy other than the ALLOW_ALL singleton counts as restricted, including a separate
     * object that also allows everything.
     */
    val restricted: Boolean get() = HostAccess.policy != HostAccessPolicy.ALLOW_ALL
    fun configure(view: WebView) {
        if (!restricted) return
        view.settings.domStorageEnabled = false; view.settings.databaseEnabled = false
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)
    }

    // Injects the storage-hiding script right after <head>, else after the doctype, else at the start.
    fun protectHtml(html: String): String {
        val scriptTag = "<script>$script</script>"
        // Matches "<head>" or "<head ...>" but not "<header>", because the tag name must be
        // followed by whitespace or ">".
        val head = Regex("<head(?:\\s[^>]*)?>", RegexOption.IGNORE_CASE).find(html)
        if (head != null) return html.substring(0, head.range.last + 1) + scriptTag + html.substring(head.range.last + 1)
        val doctype = Regex("<!doctype[^>]*>", RegexOption.IGNORE_CASE).find(html)
        // When there is no doctype, the offset is 0 and the script is prepended. For example, in
        // "<!DOCTYPE html><p>" the script is inserted at offset 15.
        val offset = doctype?.range?.last?.plus(1) ?: 0
        return html.substring(0, offset) + scriptTag + html.substring(offset)
    }
}
