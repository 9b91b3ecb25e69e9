/*
 * Decides on the device whether recorded speech sounds like an enrolled owner, using averaged
 * MFCCs plus median pitch rather than a trained model. Audio from record, or PCM from elsewhere,
 * goes through extract, which keeps only loud frames. enroll turns several clips into a Profile,
 * and distance scores a new clip against it. Gate applies that score to a live stream of PCM16
 * chunks: it buffers each utterance until a verdict, then forwards or drops it. The DSP tables are
 * built once when the object initialises, while each Gate keeps its own per-utterance state that
 * reset clears at every segment end.
 */
package com.taltenia.dev.voice

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import com.taltenia.dev.data.DevStore
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

// Lightweight, fully-on-device "is this my voice?" gate.
//
// It is NOT speaker recognition — it's a per-utterance similarity check built
// from classic DSP features (MFCC means + median pitch). Strictness is
// user-tunable, and a master switch lets you turn it off entirely.
object VoicePrint {
    /**
     * Every sample count below assumes this rate: FRAME 400 is 25 ms, HOP 160 is 10 ms, and the
     * mel bin edges and pitch lag range are computed from it, so PCM at another rate gives shifted
     * features.
     */
    const val RATE = 16000
    private const val FRAME = 400      // 25 ms
    private const val HOP = 160        // 10 ms
    /**
     * Must be a power of two for the radix-2 FFT and at least FRAME; the 112 samples past the
     * frame are zero padding.
     */
    private const val NFFT = 512
    private const val NM = 26          // mel filters
    /**
     * Row 0 of the DCT is skipped in extract, so every feature vector has NC - 1 = 19 entries, and
     * Profile.mu and Profile.s must be at least that long.
     */
    private const val NC = 20          // MFCCs incl. c0 (c1..c19 used)

    /**
     * mu is the mean feature vector, s is the per-coefficient divisor used by distance, and f0 is
     * the median voiced pitch in Hz.
     */
    class Profile(val mu: DoubleArray, val s: DoubleArray, val f0: Double) {
        fun toJson(): String = JSONObject()
            .put("mu", JSONArray(mu.toList()))
            .put("s", JSONArray(s.toList()))
            .put("f0", f0).toString()
    }

    /**
     * Returns null on malformed JSON or a missing key; array lengths are not checked against NC -
     * 1.
     */
    fun parse(json: String): Profile? = try {
        val o = JSONObject(json)
        val muA = o.getJSONArray("mu"); val sA = o.getJSONArray("s")
        Profile(
            DoubleArray(muA.length()) { muA.getDouble(it) },
            DoubleArray(sA.length()) { sA.getDouble(it) },
            o.getDouble("f0")
        )
    } catch (_: Exception) { null }

    // ---------- precomputed tables ----------
    private val window = DoubleArray(FRAME) { 0.54 - 0.46 * cos(2 * PI * it / (FRAME - 1)) }
    /**
     * These two are inverses, so filter edges can be spaced evenly in mel and then mapped back to
     * Hz.
     */
    private fun hz2mel(f: Double) = 2595.0 * log10(1 + f / 700.0)
    private fun mel2hz(m: Double) = 700.0 * (10.0.pow(m / 2595.0) - 1)
    private val fb: Array<DoubleArray> = buildMel()
    /**
     * DCT-II matrix mapping NM log band energies to NC cepstral coefficients; row 0 only sums the
     * energies.
     */
    private val dct: Array<DoubleArray> = Array(NC) { i -> DoubleArray(NM) { j -> cos(PI * i * (j + 0.5) / NM) } }
    // FFT twiddles
    private val cosT = DoubleArray(NFFT / 2) { cos(2 * PI * it / NFFT) }
    /**
     * Negative sine gives the forward-transform twiddle; indices k * step stay below NFFT / 2.
     */
    private val sinT = DoubleArray(NFFT / 2) { -sin(2 * PI * it / NFFT) }

    private fun buildMel(): Array<DoubleArray> {
        // Edges are evenly spaced in mel from 100 to 6000 Hz and mapped to FFT bins as floor(513 *
        // hz / 16000), so 100 Hz lands in bin 3 and 6000 Hz in bin 192.
        val lo = hz2mel(100.0); val hi = hz2mel(6000.0)
        val bins = IntArray(NM + 2) { i ->
            val hz = mel2hz(lo + (hi - lo) * i / (NM + 1))
            ((NFFT + 1) * hz / RATE).let { floor(it).toInt() }
        }
        val out = Array(NM) { DoubleArray(NFFT / 2 + 1) }
        for (m in 1..NM) {
            val (l, c, r) = Triple(bins[m - 1], bins[m], bins[m + 1])
            // Each filter rises from 0 at edge l to 1 at c, then falls to 0 at r; maxOf(1, ...)
            // avoids dividing by zero when two edges share a bin.
            for (k in l until c) out[m - 1][k] = (k - l).toDouble() / maxOf(1, c - l)
            for (k in c until r) out[m - 1][k] = (r - k).toDouble() / maxOf(1, r - c)
        }
        return out
    }

    // Iterative radix-2 FFT power spectrum (first NFFT/2+1 bins)
    private fun power(x: DoubleArray, re: DoubleArray, im: DoubleArray, out: DoubleArray) {
        val n = NFFT
        for (i in 0 until n) { re[i] = x[i]; im[i] = 0.0 }
        // bit reversal
        var j = 0
        // Bit-reversal permutation; only re is swapped because im is still all zero at this point.
        for (i in 1 until n) {
            var bit = n shr 1
            while ((j and bit) != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) { val t = re[i]; re[i] = re[j]; re[j] = t }
        }
        var len = 2
        while (len <= n) {
            // Each pass does butterflies of width len, and step makes cosT[k * step] equal to the
            // angle 2πk/len.
            val half = len / 2; val step = n / len
            var i = 0
            while (i < n) {
                for (k in 0 until half) {
                    val wr = cosT[k * step]; val wi = sinT[k * step]
                    val a = i + k; val b = i + k + half
                    val tr = re[b] * wr - im[b] * wi
                    val ti = re[b] * wi + im[b] * wr
                    re[b] = re[a] - tr; im[b] = im[a] - ti
                    re[a] += tr; im[a] += ti
                }
                i += len
            }
            len = len shl 1
        }
        // Keeps power for bins 0..256, which matches the width of each fb row.
        for (k in 0..n / 2) out[k] = re[k] * re[k] + im[k] * im[k]
    }

    /**
     * The two lists are aligned by speech frame; an f0 entry is 0.0 where no confident pitch was
     * found.
     */
    class Feat(val mfcc: List<DoubleArray>, val f0: List<Double>)

    // Extract features from 16-bit mono 16 kHz PCM, speech frames only.
    fun extract(x: ShortArray): Feat? {
        /**
         * With 16000 samples this gives (16000 - 400) / 160 + 1 = 98 frames; fewer than 5 frames
         * means too little audio.
         */
        val n = if (x.size < FRAME) 0 else (x.size - FRAME) / HOP + 1
        if (n < 5) return null
        val rms = DoubleArray(n)
        for (i in 0 until n) {
            var s = 0.0
            for (k in 0 until FRAME) { val v = x[i * HOP + k].toDouble(); s += v * v }
            rms[i] = sqrt(s / FRAME)
        }
        val sorted = rms.sortedArray()
        /**
         * For n = 98 the index is floor(97 * 0.95) = 92. The threshold is at least 250 or 20% of
         * that loud-frame RMS, so quiet frames are skipped.
         */
        val p95 = sorted[((n - 1) * 0.95).toInt()]
        val thr = maxOf(250.0, 0.2 * p95)

        val mf = ArrayList<DoubleArray>(); val f0s = ArrayList<Double>()
        val buf = DoubleArray(NFFT); val re = DoubleArray(NFFT)
        val im = DoubleArray(NFFT); val pw = DoubleArray(NFFT / 2 + 1)
        val g = DoubleArray(FRAME)
        for (i in 0 until n) {
            if (rms[i] < thr) continue
            val o = i * HOP
            // Clearing buf keeps samples 400..511 at zero after earlier frames.
            buf.fill(0.0)
            // pre-emphasis + window
            buf[0] = x[o] * window[0]
            // Pre-emphasis with 0.97 boosts high frequencies before the Hamming window.
            for (k in 1 until FRAME) buf[k] = (x[o + k] - 0.97 * x[o + k - 1]) * window[k]
            power(buf, re, im, pw)
            // mel filterbank → log → DCT
            val e = DoubleArray(NM)
            for (m in 0 until NM) {
                var s = 0.0; val band = fb[m]
                for (k in 0..NFFT / 2) s += band[k] * pw[k]
                // The small offset keeps ln finite when a band has no energy.
                e[m] = ln(s + 1e-3)
            }
            // Reads dct[c + 1], dropping c0 so overall loudness does not enter the comparison.
            val cc = DoubleArray(NC - 1) { c ->
                var s = 0.0; val row = dct[c + 1]
                for (m in 0 until NM) s += row[m] * e[m]
                s
            }
            mf.add(cc)

            // pitch via autocorrelation (lag 40..246 ≈ 65–400 Hz)
            var mean = 0.0
            for (k in 0 until FRAME) mean += x[o + k]
            mean /= FRAME
            var r0 = 1e-9
            // Removing the mean stops a DC offset from inflating every lag; r0 normalises the lags
            // so a perfect match scores 1.
            for (k in 0 until FRAME) { g[k] = x[o + k] - mean; r0 += g[k] * g[k] }
            var best = 0.0; var bl = 0
            for (lag in 40..246) {
                var a = 0.0
                for (k in 0 until FRAME - lag) a += g[k] * g[k + lag]
                a /= r0
                if (a > best) { best = a; bl = lag }
            }
            // Pitch is accepted only if the normalised peak exceeds 0.45, for example best lag 100
            // gives 160 Hz; otherwise 0.0 marks an unvoiced frame.
            f0s.add(if (best > 0.45 && bl > 0) RATE.toDouble() / bl else 0.0)
        }
        /**
         * At least 30 speech frames, about 0.3 s at a 10 ms hop, are required.
         */
        if (mf.size < 30) return null
        return Feat(mf, f0s)
    }

    // Enroll from several clips → mean/std profile, validated for sufficient speech.
    fun enroll(clips: List<ShortArray>): Profile? {
        val all = ArrayList<DoubleArray>(); val st = ArrayList<DoubleArray>(); val f0 = ArrayList<Double>()
        for (c in clips) {
            // Clips with too little speech are skipped, not rejected.
            val f = extract(c) ?: continue
            all.addAll(f.mfcc)
            f0.addAll(f.f0.filter { it > 0 })
            // 1-second stat windows, 50% overlap
            var k = 0
            // Windows start every 50 frames and span up to 100. For 230 frames they are [0,100),
            // [50,150), [100,200) and [150,230).
            while (k + 50 <= f.mfcc.size) {
                st.add(mean(f.mfcc.subList(k, minOf(k + 100, f.mfcc.size))))
                k += 50
            }
        }
        // Across all clips this needs 300 speech frames, 5 stat windows and 40 pitched frames.
        if (all.size < 300 || st.size < 5 || f0.size < 40) return null  // ~3 s min speech
        val d = all[0].size
        val mu = mean(all)
        val fstd = DoubleArray(d) { i -> sqrt(all.sumOf { (it[i] - mu[i]).pow(2) } / all.size) }
        val cm = mean(st)
        val se = DoubleArray(d) { i -> sqrt(st.sumOf { (it[i] - cm[i]).pow(2) } / st.size) }
        // Takes the larger of 1.2 times the spread of window means and 15% of the per-frame
        // spread. For se 0.5 and fstd 6 that is max(0.6, 0.9) = 0.9.
        val s = DoubleArray(d) { i -> maxOf(se[i] * 1.2, fstd[i] * 0.15) }
        // Uses the middle element, or the upper of the two middle elements for an even count.
        return Profile(mu, s, f0.sorted()[f0.size / 2])
    }

    /**
     * The list must not be empty because l[0] is read. Every caller here passes lists that extract
     * or enroll have already size-checked.
     */
    private fun mean(l: List<DoubleArray>): DoubleArray {
        val d = l[0].size; val m = DoubleArray(d)
        for (v in l) for (i in 0 until d) m[i] += v[i]
        for (i in 0 until d) m[i] /= l.size
        return m
    }

    // Distance: per-coefficient z-distance RMS + weighted log-pitch ratio.
    fun distance(p: Profile, pcm: ShortArray): Double? {
        val f = extract(pcm) ?: return null
        val m = mean(f.mfcc)
        // RMS over coefficients of the clip's mean distance from mu, in units of s.
        val z = sqrt(m.indices.sumOf { i -> ((m[i] - p.mu[i]) / p.s[i]).pow(2) } / m.size)
        val v = f.f0.filter { it > 0 }.sorted()
        // Pitch counts only with at least 8 voiced frames. For 220 Hz against 200 Hz, |ln 1.1| ≈
        // 0.095, so 3.0 times that adds about 0.29.
        val pr = if (v.size >= 8) kotlin.math.abs(ln(v[v.size / 2] / p.f0)) else 0.0
        return z + 3.0 * pr
    }

    // Strictness presets → maximum accepted distance.
    fun threshold(level: String): Double = when (level) {
        "strict" -> 1.2
        "easy" -> 1.7
        else -> 1.4
    }

    fun profileOf(store: DevStore): Profile? =
        if (store.ownerVoice.value.isBlank()) null else parse(store.ownerVoice.value)

    /**
     * Returns null when the switch is off, or no profile is stored or it fails to parse.
     */
    fun gateFor(store: DevStore): Gate? {
        if (!store.ownerVoiceOn.value) return null
        val p = profileOf(store) ?: return null
        return Gate(p, threshold(store.ownerStrict.value))
    }

    // ---------- recording (shared) ----------

    // Records `ms` of 16-bit mono 16 kHz PCM. onLevel is called 0f..1f with
    // mic loudness. Returns null if less than half the requested audio was read.
    @SuppressLint("MissingPermission")
    fun record(ms: Int, onLevel: (Float) -> Unit): ShortArray? {
        val min = AudioRecord.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val r = try {
            // The buffer is at least 6400 bytes, that is 3200 samples or 200 ms.
            AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 6400)
            )
        } catch (e: Exception) {
            // A constructor failure returns null before any resource is held.
            return null
        }
        // An uninitialised recorder is released here because the finally below is never reached.
        if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); return null }
        // Best-effort echo cancellation and noise suppression before features;
        // harmless if the effect isn't available. Released with the recorder below.
        val effects = ArrayList<android.media.audiofx.AudioEffect>()
        try {
            // The effects attach to this recorder's session; unavailable or failing effects are
            // ignored.
            if (AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(r.audioSessionId)?.let { it.enabled = true; effects += it }
            if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(r.audioSessionId)?.let { it.enabled = true; effects += it }
        } catch (_: Exception) {}
        // For example, ms = 3000 gives 48000 samples.
        val out = ShortArray(RATE * ms / 1000)
        var got = 0
        try {
            r.startRecording()
            // Reads in 100 ms blocks, so onLevel fires about ten times per second.
            val buf = ShortArray(RATE / 10)
            while (got < out.size) {
                val n = r.read(buf, 0, minOf(buf.size, out.size - got))
                // An error code or zero read ends recording early with what was captured.
                if (n <= 0) break
                System.arraycopy(buf, 0, out, got, n)
                var s = 0.0
                for (i in 0 until n) s += buf[i].toDouble() * buf[i]
                // RMS is scaled so 6000 or louder reports 1.0.
                onLevel((sqrt(s / n) / 6000.0).coerceIn(0.0, 1.0).toFloat())
                got += n
            }
        } catch (_: Exception) {} finally { try { r.stop() } catch (_: Exception) {}; r.release(); effects.forEach { it.release() } }
        // Trims to the samples actually read.
        return if (got < out.size / 2) null else out.copyOf(got)
    }

    // ---------- on-device reply gate ----------

    // Buffers each detected utterance and only releases it if it sounds like
    // the enrolled owner. The verdict is decided incrementally (~0.7 s, then
    // ~1.6 s of speech); once passed, chunks stream through, with periodic
    // re-checks that cut the segment if the voice no longer matches.
    class Gate(private val profile: Profile, private val limit: Double) {
        private val pending = ArrayList<ByteArray>()     // buffered PCM16 chunks while undecided
        /**
         * Holds 96000 samples, 6 s at RATE.
         */
        private var pcm = ShortArray(RATE * 6)            // recent PCM for re-checks (~last 6 s)
        private var pcmLen = 0
        private var passing = false                       // streaming phase after a pass
        private var voicedMs = 0                          // speech accumulated this utterance
        /**
         * Measured in voicedMs units, not clock time.
         */
        private var lastRecheck = 0
        private var active = false
        /**
         * Uses the caller's now clock; the hang and 300 ms checks assume milliseconds.
         */
        private var lastVoice = 0L
        private var stage = 0                              // 0 = first gate (~0.7s), 1 = re-gate (~1.6s)
        /**
         * The quiet-frame update below never lets it drop under 250.
         */
        private var floor = 300.0                          // adaptive noise floor
        /**
         * Zero means unknown, which turns off the owner-loudness test in feed.
         */
        private var ownerLevel = 0.0                       // owner's typical speech loudness
        private var segSum = 0.0; private var segN = 0

        // RMS of little-endian PCM16 samples in the first n bytes.
        private fun level(b: ByteArray, n: Int): Double {
            var s = 0.0; var c = 0; var i = 0
            while (i + 1 < n) {
                // Low byte masked, high byte sign-extended, giving a little-endian signed 16-bit
                // sample; an odd trailing byte is ignored.
                val v = ((b[i].toInt() and 0xff) or (b[i + 1].toInt() shl 8)).toShort().toDouble()
                s += v * v; c++; i += 2
            }
            return if (c == 0) 0.0 else sqrt(s / c)
        }

        /**
         * floor, ownerLevel and lastVoice survive resets, so they adapt across utterances.
         */
        private fun reset() { pending.clear(); pcmLen = 0; voicedMs = 0; active = false; passing = false; stage = 0; segSum = 0.0; segN = 0; lastRecheck = 0 }

        // Fold the segment's average loudness into the owner's typical level.
        private fun learnLevel() {
            // Needs at least 3 voiced chunks.
            if (segN < 3) return
            val m = segSum / segN
            // Moves 30% toward the new segment, for example 2000 and 3000 give 2300.
            ownerLevel = if (ownerLevel <= 0.0) m else 0.7 * ownerLevel + 0.3 * m
        }

        private fun add(b: ByteArray, n: Int) {
            // keep last ~6 s of PCM for owner re-checks (drop oldest half on overflow)
            var i = 0
            // n bytes hold n / 2 samples; when they might not fit, only the newest 48000 samples
            // are kept, moved to the front.
            if (pcmLen >= pcm.size - n / 2) { val keep = pcm.size / 2; System.arraycopy(pcm, pcmLen - keep, pcm, 0, keep); pcmLen = keep }
            // Samples that still do not fit are dropped.
            while (i + 1 < n && pcmLen < pcm.size) {
                pcm[pcmLen++] = ((b[i].toInt() and 0xff) or (b[i + 1].toInt() shl 8)).toShort(); i += 2
            }
        }

        private fun matches(): Boolean {
            val ss = pcm.copyOf(pcmLen)
            // Too little speech for extract makes distance null, which counts as no match.
            val d = distance(profile, ss) ?: return false
            return d <= limit
        }

        // Returns PCM16 chunks to forward (in order) for this utterance, or empty.
        fun feed(buf: ByteArray, n: Int, now: Long): List<ByteArray> {
            // Copied so that later reuse of buf by the caller does not change queued chunks.
            val chunk = buf.copyOf(n)
            val lvl = level(buf, n)
            // adaptive noise floor — track quiet-ish frames so it follows ambient noise
            floor = if (lvl < floor * 1.2) maxOf(250.0, floor * 0.98 + 0.02 * lvl) else 0.999 * floor + 0.001 * lvl
            // Speech = clearly above ambient AND (if the owner level is known)
            // loud enough to be the owner.
            val voiced = lvl > maxOf(400.0, floor * 3.0) && (ownerLevel <= 0.0 || lvl >= ownerLevel * 0.4)
            // With floor 300, speech needs lvl above 900; with ownerLevel 2000 it also needs at
            // least 800.
            if (voiced) { lastVoice = now; segSum += lvl; segN++ }
            // Silence hang before a segment ends: 0.6 s while streaming, 0.7 s otherwise.
            val hang = if (passing) 600L else 700L
            // While idle, every unvoiced chunk ends up here, resetting and returning nothing.
            if (!voiced && (!active || now - lastVoice >= hang)) {
                // segment ended — emit a short buffered utterance if it matches;
                // matching and passed segments learn the level
                var out: List<ByteArray> = emptyList()
                // With stage still 0, voicedMs is 400 to 600 here, because reaching 700 runs gate
                // 1. Utterances that failed a gate are dropped.
                if (active && !passing && stage == 0 && voicedMs >= 400 && matches()) { out = ArrayList(pending); learnLevel() }
                else if (active && passing) learnLevel()
                reset(); return out
            }
            if (!active) { active = true }
            // Silence inside a segment is buffered too, so re-checks see the real audio.
            add(buf, n)
            // Each voiced chunk counts as 100 ms regardless of n.
            if (voiced) voicedMs += 100
            if (passing) {
                // re-check the owner from the last ~1.5 s every ~1.2 s of speech;
                // if it no longer sounds like the owner, close the segment now.
                if (voicedMs - lastRecheck >= 1200) {
                    lastRecheck = voicedMs
                    // 24000 samples is the last 1.5 s.
                    val tail = pcm.copyOfRange(maxOf(0, pcmLen - 24000), pcmLen)
                    val d = distance(profile, tail)
                    // The looser 1.25× limit tolerates drift; a null distance keeps streaming.
                    if (d != null && d > limit * 1.25) { reset(); return emptyList() }
                }
                // stop forwarding after 300 ms without speech
                if (!voiced && now - lastVoice >= 300) return emptyList()
                // Chunks within 300 ms of speech are forwarded.
                return listOf(chunk)
            }
            // undecided: buffer, and at ~0.7 s gate1 then ~1.6 s gate2.
            pending.add(chunk)
            // After two failures stage is 2, so no more checks run and the utterance is dropped at
            // its end. pending is capped at 60 chunks by discarding the oldest.
            if ((stage == 0 && voicedMs >= 700) || (stage == 1 && voicedMs >= 1600)) {
                val ok = matches(); stage++
                if (ok) { passing = true; lastRecheck = voicedMs; val o = ArrayList(pending); pending.clear(); return o }
            }
            // keep at most 60 buffered chunks
            if (pending.size > 60) pending.removeAt(0)
            return emptyList()
        }
    }
}
