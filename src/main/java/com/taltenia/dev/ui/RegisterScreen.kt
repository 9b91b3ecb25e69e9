/*
 * Renders a registration form for a chosen plan and, once signup succeeds, immediately places an
 * order for that plan. Field values, the password visibility toggle, the busy flag, the error
 * message and the "already exists" flag are held in remembered Compose state inside
 * RegisterScreen. go() first validates the form locally, then runs AuthClient.signup and
 * Plans.order one after the other in a coroutine of the activity's lifecycle scope, which the
 * screen change that a saved token brings doesn't cancel. A paid order hands its https checkout
 * URL to PayFlow.url, while a free order calls Plans.refresh. Errors appear as text under the
 * button, and a signup message containing "pehle se hai" also shows a link that calls onLogin.
 */
package com.taltenia.dev.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.taltenia.dev.DevCore
import com.taltenia.dev.data.AuthClient
import com.taltenia.dev.data.DevStore
import com.taltenia.dev.data.PayFlow
import com.taltenia.dev.data.PlanItem
import com.taltenia.dev.data.Plans
import kotlinx.coroutines.launch

@Composable
fun RegisterScreen(core: DevCore, plan: PlanItem, onBack: () -> Unit, onLogin: () -> Unit) {

    val scope = LocalLifecycleOwner.current.lifecycleScope

    val store = core.store

    var name by remember { mutableStateOf("") }

    var email by remember { mutableStateOf("") }

    var phone by remember { mutableStateOf("") }

    var pass by remember { mutableStateOf("") }

    var show by remember { mutableStateOf(false) }

    var busy by remember { mutableStateOf(false) }

    var msg by remember { mutableStateOf("") }

    var exists by remember { mutableStateOf(false) }

    // The password mask applies only when secret is true and show is false. While the password is
    // revealed, the keyboard switches to plain Text instead of the passed kb. Each field is
    // followed by a 10dp spacer.
    @Composable
    fun field(v: String, on: (String) -> Unit, label: String, kb: KeyboardType = KeyboardType.Text, secret: Boolean = false) {

        OutlinedTextField(

            value = v,

            onValueChange = on,

            modifier = Modifier.fillMaxWidth(),

            label = { Text(label) },

            singleLine = true,

            visualTransformation = if (secret && !show) PasswordVisualTransformation() else VisualTransformation.None,

            keyboardOptions = KeyboardOptions(keyboardType = if (secret && show) KeyboardType.Text else kb),

            shape = RoundedCornerShape(16.dp),

            colors = devFieldColors()

        )

        Spacer(Modifier.height(10.dp))

    }

    fun go() {

        // Guards against a second tap starting a duplicate signup while a request is already
        // running.
        if (busy) return

        // Clears the previous error and hides the login link before each new attempt.
        msg = ""

        exists = false

        val e = email.trim().lowercase()

        // Keeps only the digits and then the last 10 of them. For example, "+91 98765 43210"
        // becomes "919876543210" and then "9876543210".
        val ph = phone.filter { it.isDigit() }.takeLast(10)

        // The checks run in order and the first failure sets msg and returns. In that case busy is
        // never set, so the form stays usable. The email check only looks for the presence of "@"
        // and ".".
        when {

            name.isBlank() -> { msg = "Naam likho"; return }

            !e.contains("@") || !e.contains(".") -> { msg = "Sahi email likho"; return }

            ph.length != 10 -> { msg = "Mobile number 10 digit ka likho"; return }

            pass.length < 6 -> { msg = "Password kam se kam 6 akshar ka rakho"; return }

        }

        busy = true

        scope.launch {

            // The trimmed name, the lowercased email and the normalised 10-digit phone are sent,
            // while the password is sent exactly as typed.
            val r = AuthClient.signup(store, name.trim(), e, ph, pass)

            if (!r.ok) {

                msg = r.msg

                // A signup failure whose message contains this phrase turns on the "Login karo"
                // link below the button.
                exists = r.msg.contains("pehle se hai")

                busy = false

                return@launch

            }

            // Register ho gaya → ab seedha payment.

            val o = Plans.order(store, plan.id)

            // busy is cleared as soon as the order call returns, before its result is examined.
            // The first value is the success flag, and the second holds either the error text or
            // "free".
            busy = false

            when {

                !o.first -> msg = o.second

                // A "free" result means no payment step is needed, so only the plans are reloaded.
                o.second == "free" -> Plans.refresh(store)   // muft plan → plans refresh

                o.third.startsWith("https://") -> {

                    // PayFlow.startPlan and startExp are reset before the checkout URL is
                    // published through PayFlow.url.
                    PayFlow.startPlan = ""; PayFlow.startExp = 0

                    PayFlow.url = o.third                    // checkout URL

                }

                else -> msg = "Payment shuru nahi ho paya. Dobara try karo."

            }

        }

    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

        AuroraBackdrop()

        // imePadding together with verticalScroll keeps the lower fields and the button reachable
        // while the keyboard is open.
        Column(Modifier.fillMaxSize().systemBarsPadding().imePadding()

            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {

            Spacer(Modifier.height(16.dp))

            Text("←  Plan badlo", color = DevColors.cyan, fontSize = 14.sp, fontWeight = FontWeight.Bold,

                modifier = Modifier.clickable { onBack() }.padding(vertical = 6.dp))

            Text("Account banao", color = DevColors.text, fontSize = 30.sp, fontWeight = FontWeight.Black)

            Spacer(Modifier.height(8.dp))

            GlassCard {

                // Picks the billing-period label. 28 to 31 days shows "month", 360 or more shows
                // "year", and anything else shows the raw count, so 90 becomes "90 din".
                Text("💎 ${plan.name} — ${plan.priceText()} / " + when {

                    plan.days in 28..31 -> "month"

                    plan.days >= 360 -> "year"

                    else -> "${plan.days} din"

                }, color = DevColors.cyan, fontWeight = FontWeight.Bold)

                Text("Register karke seedha payment hoga. Payment hote hi aap login ho jaoge.",

                    color = DevColors.muted, fontSize = 12.sp)

            }

            Spacer(Modifier.height(12.dp))

            GlassCard {

                field(name, { name = it }, "Poora naam")

                field(email, { email = it }, "Email", KeyboardType.Email)

                // Typed input is reduced to digits and capped at 12, which leaves room for a
                // country prefix that go() later trims off.
                field(phone, { phone = it.filter { c -> c.isDigit() }.take(12) }, "Mobile (10 digit)", KeyboardType.Phone)

                field(pass, { pass = it }, "Password (6+ akshar)", KeyboardType.Password, secret = true)

                Text(if (show) "🙈 Password chhupao" else "👁 Password dikhao",

                    color = DevColors.muted, fontSize = 12.sp,

                    modifier = Modifier.clickable { show = !show })

                Spacer(Modifier.height(12.dp))

                // The price is included in the button text only when plan.price is above zero. The
                // button is disabled while busy.
                PrimaryButton(if (busy) "Ruko…"
                    else if (plan.price > 0) "Register karo aur ${plan.priceText()} bharo  →" else "Register karo  →", enabled = !busy, onClick = { go() })

                if (msg.isNotBlank()) { Spacer(Modifier.height(10.dp)); Text(msg, color = DevColors.bad, fontSize = 13.sp) }

                // This link appears only after a signup attempt reported that the account already
                // exists.
                if (exists) { Spacer(Modifier.height(6.dp)); Text("Login karo →",

                    color = DevColors.cyan, fontWeight = FontWeight.Bold,

                    modifier = Modifier.clickable { onLogin() }.padding(6.dp)) }

            }

            Spacer(Modifier.height(10.dp))

            Text("Ek ID sirf ek phone par chalegi. Aage badhne par Terms aur Refund policy maani jayengi.",

                color = DevColors.muted, fontSize = 11.sp, textAlign = TextAlign.Center,

                modifier = Modifier.fillMaxWidth())

            Spacer(Modifier.height(30.dp))

        }

    }

}
