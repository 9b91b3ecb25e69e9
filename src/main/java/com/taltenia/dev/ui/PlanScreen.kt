/*
 * Shows the plan list and lets the user buy, upgrade or, as a guest, pick a plan, either as a
 * blocking gate or as an account page with a back action. PlanScreen loads plans through
 * Plans.list whenever reload or tick changes, and for signed-in users separately calls
 * Plans.refresh and then Plans.enforce. PlanCard draws each plan. Its buy button either hands the
 * plan to onPick for guests or starts buyPlan in a coroutine, and the busy plan id blocks further
 * taps. Plan status, days left and the expiry popup are read from core.store.
 */
package com.taltenia.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taltenia.dev.DevCore
import com.taltenia.dev.data.AuthClient
import com.taltenia.dev.data.DevStore
import com.taltenia.dev.data.PayFlow
import com.taltenia.dev.data.PlanItem
import com.taltenia.dev.data.Plans

import kotlinx.coroutines.launch

/**
 * PLANS — plan chunne aur kharidne ki screen.
 */
@Composable
fun PlanScreen(core: DevCore, tick: Int, gate: Boolean, note: String = "", guest: Boolean = false, onPick: (PlanItem) -> Unit = {}, onBack: () -> Unit = {}) {
    val ctx = LocalContext.current
    val s = core.store
    val scope = rememberCoroutineScope()
    // Null means either not loaded yet or failed, and err decides which: plans and err together
    // hold the loading, error or list state.
    var plans by remember { mutableStateOf<List<PlanItem>?>(null) }
    var err by remember { mutableStateOf("") }
    // Holds the id of the plan whose purchase is running, or 0 when none is. It blocks every buy
    // button, not just the busy one, and buyPlan gets a setter so it can change it.
    var busy by remember { mutableStateOf(0) }
    var info by remember { mutableStateOf("") }
    // Only the retry button bumps this. Because it is a key of the list effect, each increment
    // runs Plans.list again.
    var reload by remember { mutableStateOf(0) }

    // ---- EXPIRY ----
    // Gate par plan pehle tha par ab chalu nahi hai to popup dikhao
    var expiredPop by remember {
        // Evaluated once, at first composition, since remember has no keys. planExp is parsed as a
        // Long, and a blank or non-numeric value counts as 0. So the popup appears only on the
        // gate, for a non-guest, when a positive expiry is stored but planActive() is false.
        mutableStateOf(
            gate && !guest && !s.planActive() &&
                (s.planExp.value.toLongOrNull() ?: 0L) > 0L,
        )
    }
    // Runs again on a retry or a tick change. Plans.list returns a pair: the first value is the
    // list or null, and the second is the error text, which is used only when the list is null.
    LaunchedEffect(reload, tick) {
        val r = Plans.list(s)
        plans = r.first
        err = if (r.first == null) r.second else ""
    }

    // Server se expiry taaza lo; refresh hua to plan enforce karo
    LaunchedEffect(tick) {
        // Guests skip the server refresh and enforcement. Plans.enforce is called only when
        // refresh returns true.
        if (!guest) {
            val ok = Plans.refresh(s)
            if (ok) Plans.enforce(core)
        }
    }

    // ---- EXPIRY POPUP ----
    if (expiredPop) AlertDialog(
        onDismissRequest = { expiredPop = false },
        confirmButton = { TextButton(onClick = { expiredPop = false }) { Text("Plan uthao") } },
        title = { Text("Plan khatam!", fontWeight = FontWeight.Bold) },
        text = { Text("Apka plan khatam ho chuka hai. ⏳\nApna plan uthao tab jakar app ko dobara use kar sakoge. Dhanyaw!") },
    )

    Box(Modifier.fillMaxSize()) {
        AuroraBackdrop()
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {

            // -------- HEADER (gate = lock screen jaisa, account tab = back) --------
            if (gate) {
                Spacer(Modifier.height(36.dp))
                Text("💎 Apna plan chuno", color = DevColors.text, fontSize = 26.sp,
                    fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 4.dp))
                Text(
                    if (guest) "Apna plan chuno, phir register karo aur payment karo. " +
                        "Payment hote hi login ho jayega. Ek ID sirf ek phone par chalti hai."
                    else "Sarthi chalane ke liye ek plan zaroori hai. Har plan me free updates.",
                    color = DevColors.muted, fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                )
            } else {
                ScreenHeader("Mera plan", onBack)
            }

            // current plan chip
            if (s.planActive()) {
                GlassCard {
                    Text("✅ ${s.planName.value} plan chalu hai", color = DevColors.good,
                        fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // planDaysLeft() is shown as returned. The upgrade hint matches the credit
                    // deduction that PlanCard prints for plans with upgrade set.
                    Text("${s.planDaysLeft()} din baaki. Mahange / lambe plan par " +
                        "'Upgrade' se jao: bache hue din ke paise kat jate hain.",
                        color = DevColors.muted, fontSize = 12.sp)
                }
                Spacer(Modifier.height(10.dp))
            }
            if (note.isNotBlank()) {
                GlassCard { Text("🔒 $note", color = DevColors.warn, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.height(10.dp))
            }
            if (info.isNotBlank())
                Text(info, color = DevColors.cyan, fontSize = 13.sp, modifier = Modifier.padding(4.dp))

            // -------- PLANS --------
            val list = plans
            // Branch order matters. Null with a blank err shows the loading text, null with text
            // shows the error card, an empty list gets its own message, and only a non-empty list
            // renders cards.
            when {
                list == null && err.isBlank() -> Text("Plans load ho rahe hain...", color = DevColors.muted,
                    modifier = Modifier.padding(20.dp))
                list == null -> GlassCard {
                    Text(err.ifBlank { "Plans load nahi hue" }, color = DevColors.warn, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    // Clearing err first switches the view back to the loading text while the list
                    // effect runs again under the new reload key.
                    PrimaryButton("🔁  Dobara try karo", onClick = { err = ""; reload++ })
                }
                list.isEmpty() -> Text("Abhi koi plan available nahi hai.", color = DevColors.muted,
                    modifier = Modifier.padding(20.dp))
                else -> list.forEach { p ->
                    val isBusy = busy == p.id
                    // The early return drops every tap while any purchase is running. info is
                    // cleared so an old message does not stay next to a new attempt.
                    PlanCard(p, busy = isBusy, onBuy = {
                        if (busy != 0) return@PlanCard
                        info = ""
                        if (guest) {
                            // guest: register pe bhejo — payment register ke BAAD hogi
                            onPick(p)
                        } else {
                            // busy is set before launching, so the card shows "Ruko..." at once
                            // and a second tap is blocked even before the coroutine starts.
                            busy = p.id
                            scope.launch {
                                // The two lambdas let buyPlan write busy and info back into this
                                // screen's state from inside the coroutine.
                                buyPlan(s, p, { busy = it }, { info = it })
                            }
                        }
                    })
                    Spacer(Modifier.height(14.dp))
                }
            }

            Spacer(Modifier.height(6.dp))
            Text("Payment app ke andar hi hota hai: GPay, PhonePe, Paytm, koi bhi UPI app, " +
                "card ya net banking. Sab plan me free updates.",
                color = DevColors.muted, fontSize = 11.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth())

            // Guests get a button back to login through onBack. Signed-in users on the gate get a
            // logout link instead, and the account page shows neither.
            if (guest) {
                Spacer(Modifier.height(14.dp))
                PrimaryButton("🔑  Pehle se account hai? Login karo", onClick = onBack)
            } else if (gate) {
                // gate pe dusre account se login (logout) ka option
                Spacer(Modifier.height(14.dp))
                // logout runs in the screen's remembered coroutine scope, so it is cancelled if
                // the screen leaves composition.
                Text("Dusre account se login karo (Logout)", color = DevColors.muted, fontSize = 12.sp,
                    textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()
                        .clickable { scope.launch { AuthClient.logout(s) } }.padding(8.dp))
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/** Ek plan ka gradient card */
@Composable
private fun PlanCard(p: PlanItem, busy: Boolean, onBuy: () -> Unit) {
    // Card colours come from a case-insensitive name match. Silver is tested first, so a name
    // containing both words gets silver; anything else gets the purple-to-pink gradient with dark
    // set.
    val (from, to, dark) = when {
        p.name.lowercase().contains("silver") -> Triple(Color(0xFFF4F6FB), Color(0xFFB9C3DA), false)
        p.name.lowercase().contains("gold") -> Triple(Color(0xFFFFF0B8), Color(0xFFE3A400), false)
        else -> Triple(Color(0xFF8B5CF6), Color(0xFFEC4899), true)
    }
    // dark picks white text on the default gradient and a near-black ink on the light silver and
    // gold gradients.
    val fg = if (dark) Color.White else Color(0xFF161235)
    val shape = androidx.compose.foundation.shape.RoundedCornerShape(26.dp)

    Column(
        Modifier.fillMaxWidth().clip(shape)
            .background(androidx.compose.ui.graphics.Brush.linearGradient(listOf(from, to)))
            .padding(20.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(p.name.uppercase(), color = fg, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
                letterSpacing = 2.sp, modifier = Modifier.weight(1f))
            if (p.hot) Text("BEST VALUE", color = Color(0xFF422006), fontSize = 10.sp, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(Color(0xFFFACC15)).padding(horizontal = 10.dp, vertical = 4.dp))
        }
        Spacer(Modifier.height(4.dp))
        // For upgrades with a non-blank payLabel, the large figure is the amount to pay rather
        // than the full priceText().
        Row(verticalAlignment = Alignment.Bottom) {
            // upgrade par payLabel (jo dena hai) bada dikhao
            Text(if (p.upgrade && p.payLabel.isNotBlank()) p.payLabel else p.priceText(), color = fg,
                fontSize = 38.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.width(6.dp))
            // For example, a FREE plan of 7 days shows "7 din" with no slash. A paid plan of 30
            // days gives "/ month", 365 gives "/ year", and 90 gives "/ 90 din".
            Text(
                if (p.priceText() == "FREE") "${p.days} din"
                else "/ " + when {
                    // Any length from 28 through 31 days counts as a month, and any length from
                    // 360 up counts as a year.
                    p.days in 28..31 -> "month"
                    p.days >= 360 -> "year"
                    else -> "${p.days} din"
                },
                color = fg.copy(alpha = 0.75f), fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 7.dp),
            )
        }
        // upgrade ka hisaab: poora price aur kata hua credit
        if (p.upgrade)
            // Shown only for upgrades. It pairs the full price with creditLabel, the credit
            // already deducted for the remaining days.
            Text("⬆ Upgrade: poora ${p.priceText()} ka plan, aapke bache din ka ${p.creditLabel} kat gaya",
                color = fg, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 2.dp))
        Spacer(Modifier.height(8.dp))
        // Each feature is a text with an on flag. Off features keep their line but get a cross,
        // half alpha and normal weight.
        p.feats.forEach { (text, on) ->
            Text((if (on) "✅  " else "❌  ") + text,
                color = if (on) fg else fg.copy(alpha = 0.5f), fontSize = 14.sp,
                fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier.padding(vertical = 2.dp))
        }
        // plan ki extra info lines
        p.info.forEach { line ->
            Text("✔  $line", color = fg, fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 2.dp))
        }
        Spacer(Modifier.height(14.dp))
        // busy wins over every other label, then upgrade, then a price above zero. Only a price of
        // zero or less falls through to the free label.
        val btnText = when {
            busy -> "Ruko..."
            p.upgrade -> "⬆ ${p.name} par upgrade  →"
            p.price > 0 -> "${p.name} kharido  →"
            else -> "Free shuru karo  →"
        }
        // The button inverts the card's colours: a white pill with purple text on the dark
        // gradient, and a dark pill with white text on the light cards. The click fires onBuy even
        // while busy, leaving the guard to PlanScreen.
        Text(btnText,
            color = if (dark) Color(0xFF5B21B6) else Color.White, fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(50))
                .background(if (dark) Color.White else Color(0xFF161235))
                .clickable { onBuy() }.padding(vertical = 14.dp))
    }
}

/*
 * Places a plan order and reports the outcome through the info setter; paid orders hand their HTTPS
 * payment link to PayFlow.
 */
// Plan order karo: free plan turant refresh hota hai, paid plan ka payment URL PayFlow ko diya jata hai.
private suspend fun buyPlan(store: DevStore, item: PlanItem, busy: (Int) -> Unit, info: (String) -> Unit) {
    val r = Plans.order(store, item.id, item.upgrade)
    // Busy is cleared once the order returns, before any branch runs.
    busy(0)
    if (!r.first) { info("⚠️ ${r.second}"); return }
    if (r.second == "free") { Plans.refresh(store); info("✅ Plan chalu ho gaya!"); return }
    if (r.third.startsWith("https://")) {
        // The current plan and expiry are saved first; an unparsable expiry becomes 0.
        PayFlow.startPlan = store.planName.value
        PayFlow.startExp = store.planExp.value.toLongOrNull() ?: 0L
        PayFlow.url = r.third
    } else {
        info("⚠️ Payment shuru nahi ho paya, dobara try karo.")
    }
}
