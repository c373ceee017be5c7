// Stand-in for the Dimina engine's container activity (not served on Maven Central). The engine's script runtime
// and page renderer are not rebuilt: the activity shows the mini program's name, and invokeApi is where the
// mini program's API calls come in, pass the host's access policy and reach the registered handlers.
package com.didi.dimina.ui.container

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.didi.dimina.Dimina
import com.didi.dimina.HostAccess
import com.didi.dimina.api.AsyncResult
import com.didi.dimina.bean.MiniProgram
import com.didi.dimina.common.ApiUtils
import com.didi.dimina.core.MiniApp
import java.util.function.BooleanSupplier
import org.json.JSONObject

open class DiminaActivity : Activity() {
    lateinit var miniProgram: MiniProgram
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val program = intent.getSerializableExtra(EXTRA_PROGRAM) as? MiniProgram
        if (program == null) {
            finish()
            return
        }
        miniProgram = program
        Dimina.running.add(this)
        title = program.name
        setContentView(TextView(this).apply { text = program.name })
    }

    override fun onDestroy() {
        Dimina.running.remove(this)
        super.onDestroy()
    }

    /** True while the container that took the call is still open. */
    fun captureCurrentApiPageGuard() = BooleanSupplier { !isFinishing && !isDestroyed }

    fun invokeApi(apiName: String, params: JSONObject, callback: (String) -> Unit) {
        val appId = miniProgram.appId
        val handler = MiniApp.getInstance().apiRegistry.get(apiName)
        val result = when {
            !HostAccess.api(appId, apiName, params) -> AsyncResult(JSONObject().put("errMsg", "$apiName:fail permission denied"))
            handler == null -> ApiUtils.createUnsupportedErrorResponse(apiName)
            else -> handler.handleAction(this, appId, apiName, params, callback)
        }
        // A NoneResult answers later through the callback.
        if (result is AsyncResult) {
            if (result.value.optString("errMsg").contains(":fail")) ApiUtils.invokeFail(params, result.value, callback)
            else ApiUtils.invokeSuccess(params, result.value, callback)
            ApiUtils.invokeComplete(params, callback, if (result.completeCarriesResult) result.value else JSONObject())
            result.afterComplete?.invoke()
        }
    }

    companion object {
        const val EXTRA_PROGRAM = "dimina_mini_program"
    }
}
