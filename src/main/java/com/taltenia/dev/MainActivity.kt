/*
 * Hosts the app's single Compose tree and picks which screen fills it from shared state in the
 * core's store, the pending update, and the payment flow. onCreate gets the core, clears old
 * sessions once, applies themes, and starts auth and plan checks before the first frame. The
 * composition checks its cases in a fixed order: splash, update, checkout, signed-out screens,
 * plan gate, then the main root. Lifecycle callbacks bump a counter that forces screens to
 * recompose, and they start or stop voice and release the core depending on the Always-On setting.
 */
package com.taltenia.dev

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.taltenia.dev.data.AccentThemes
import com.taltenia.dev.data.AppThemes
import com.taltenia.dev.data.AuthClient
import com.taltenia.dev.data.DeviceInfo
import com.taltenia.dev.data.PayFlow
import com.taltenia.dev.data.PlanItem
import com.taltenia.dev.data.Plans
import com.taltenia.dev.data.UpdateClient
import com.taltenia.dev.data.UpdateInfo
import com.taltenia.dev.ui.AuroraBackdrop
import com.taltenia.dev.ui.AuthScreen
import com.taltenia.dev.ui.DevColors
import com.taltenia.dev.ui.DevRoot
import com.taltenia.dev.ui.DevTheme
import com.taltenia.dev.ui.Orb
import com.taltenia.dev.ui.PayWebScreen
import com.taltenia.dev.ui.PlanScreen
import com.taltenia.dev.ui.RegisterScreen
import com.taltenia.dev.ui.UpdateScreen
import com.taltenia.dev.voice.VState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class MainActivity : ComponentActivity() {
    /**
     * Set first thing in onCreate; every callback below reads it, so nothing may touch it before
     * super.onCreate returns.
     */
    private lateinit var core: DevCore
    /**
     * Counter held in Compose state; screens that get it as an argument recompose whenever a
     * permission result arrives or the activity resumes.
     */
    private var tick by mutableIntStateOf(0)

    /**
     * Registered as a property initializer so it exists before the activity starts, as the result
     * API requires; DevRoot launches it through the lambda passed at the end of the tree.
     */
    private val permLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        tick++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        core = CoreHolder.get(applicationContext)
        // Runs before the session wipe and theme setup below.
        DeviceInfo.refresh(applicationContext, core.store)

        // One-time wipe of any saved session so every existing user signs in again.
        if (!core.store.loggedOutV156.value) {
            AuthClient.clear(core.store)
            core.store.loggedOutV156.update(true)
        }

        // The app theme is applied first; a saved accent, when non-blank, is then laid over it.
        DevColors.applyApp(AppThemes.find(core.store.appTheme.value))
        if (core.store.accent.value.isNotBlank()) {
            DevColors.applyTheme(AccentThemes.find(core.store.accent.value))
        }
        // Apply the saved orb style before the first frame so UI matches instantly.
        DevColors.orbStyle = core.store.orbStyle.value

        lifecycleScope.launch {
            // Auth is verified before the plan refresh; enforce runs only when refresh returns
            // true.
            AuthClient.verify(core.store)
            if (Plans.refresh(core.store)) Plans.enforce(core)
        }

        setContent {
            DevTheme {
                var upd by remember { mutableStateOf<UpdateInfo?>(null) }
                var dismissed by remember { mutableStateOf(false) }

                var checked by remember { mutableStateOf(false) }
                var clock by remember { mutableStateOf(0L) }
                // Recompose a few times a minute so expiry is detected without
                // any user action, app restart, refresh, or setting change.
                LaunchedEffect(Unit) {
                    while (true) {
                        kotlinx.coroutines.delay(20_000)
                        clock = System.currentTimeMillis()
                    }
                }
                LaunchedEffect(Unit) {
                    // Runs in its own IO scope rather than the effect's, so the check keeps going
                    // after the timeout below gives up waiting.
                    val job = CoroutineScope(Dispatchers.IO).async { UpdateClient.check(applicationContext, core.store) }
                    // If the check takes 4s, this yields null at 2.5s, the splash is dropped, and
                    // the line after waits for the real result, so an update screen can still
                    // appear later.
                    upd = withTimeoutOrNull(2500) { job.await() }
                    checked = true
                    // A check that already finished with null is not awaited again.
                    if (upd == null && !job.isCompleted) upd = job.await()
                }
                // Copied to a local val so the null check below can smart-cast it, which a
                // delegated var does not allow.
                val pending = upd
                if (!checked) {
                    // An always-painting first frame while the update check
                    // (at most 2.5s) is still running.
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        AuroraBackdrop()
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Orb(VState.Idle, 0f, 170.dp) }
                    }
                }
                else if (pending != null && (pending.force || !dismissed)) {
                    // Forced update, or an optional one the user hasn't dismissed.
                    UpdateScreen(pending, tick) { dismissed = true }
                }
                else if (PayFlow.url.isNotBlank()) {
                    // An active in-app payment checkout owns the whole screen.
                    PayWebScreen(core, tick)
                }
                else if (core.store.authToken.value.isBlank()) {
                    // Signed-out flow. Screen order:
                    //   0 = PlanScreen (browse plans)
                    //   1 = AuthScreen (existing user login)
                    //   2 = RegisterScreen (signup for the picked plan)
                    var step by remember { mutableStateOf(0) }
                    var picked by remember { mutableStateOf<PlanItem?>(null) }
                    // Local copy for the smart cast; if step is 2 while nothing is picked, the
                    // plan list is shown instead.
                    val pk = picked
                    when {
                        step == 1 -> AuthScreen(core, onPlans = { step = 0 })
                        step == 2 && pk != null -> RegisterScreen(
                            core, pk,
                            onBack = { step = 0 },
                            onLogin = { step = 1 }
                        )
                        else -> PlanScreen(
                            core, tick, true,
                            guest = true,
                            onPick = { i -> picked = i; step = 2 },
                            onBack = { step = 1 }
                        )
                    }
                }
                else if (!clockPlanActive(core, clock)) {
                    // Logged in but no active plan: end any live voice session
                    // and show the payment gate.
                    LaunchedEffect(Unit) { core.voice.end() }
                    PlanScreen(core, tick, true)
                }
                // After a reset the core is dropped with the settings it held, so the new activity
                // reads the cleared store.
                else DevRoot(core, tick, { permLauncher.launch(it) }, { CoreHolder.release(); recreate() })
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Forces screens holding tick to recompose, for example after a permission was granted in
        // system settings.
        tick++
        // Re-validate the plan on every foreground, so a plan that expired
        // in the background is enforced at resume.
        if (core.store.authToken.value.isNotBlank()) {
            lifecycleScope.launch {
                if (Plans.refresh(core.store)) Plans.enforce(core)
            }
        }
        // Voice runs only while the app is on screen — unless Always-On is ON,
        // in which case it keeps listening in the background.
        core.appVisible = true
        core.voice.updateStandby()
    }

    /** Plan gate. [clock] is the ticking timestamp; passing it makes each
     *  ticker recomposition re-evaluate planActive(). */
    private fun clockPlanActive(core: DevCore, clock: Long): Boolean {
        return core.store.planActive()
    }


    override fun onStop() {
        // App went to background. Normally voice is stopped — unless the user
        // enabled Always-On, in which case we keep listening.
        core.appVisible = false
        // Visibility is cleared before deciding whether voice stops or stays in standby.
        if (!core.store.alwaysOn.value) core.voice.end() else core.voice.updateStandby()
        super.onStop()
    }

    override fun onDestroy() {
        // Always-On needs the core to outlive the Activity. Only tear the
        // core down when the always-on toggle is off.
        if (!core.store.alwaysOn.value) {
            // Releasing the core here means the next onCreate receives it again from
            // CoreHolder.get.
            CoreHolder.release()
        }
        super.onDestroy()
    }
}
