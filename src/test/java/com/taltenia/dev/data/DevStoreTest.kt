/*
 * Checks DevStore's derived plan rules by writing its raw string fields and reading back the
 * results: whether the plan is active, which features it allows and how many days are left. It
 * also checks that the assistant name and wake phrase follow the chosen gender.
 */
package com.taltenia.dev.data

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DevStoreTest {
    private val store = DevStore(RuntimeEnvironment.getApplication())

    @Test
    fun planActiveComparesExpiryWithServerClock() {
        val now = System.currentTimeMillis() / 1000
        // A planSkew of 3600 puts the server an hour ahead. An expiry of now+1800 is therefore
        // already past by server time, while now+7200 is still ahead. A non-numeric expiry counts
        // as inactive.
        store.planSkew.update("3600")
        store.planExp.update((now + 1800).toString())
        // Active by the device clock, but the server is an hour ahead: expired.
        assertFalse(store.planActive())
        store.planExp.update((now + 7200).toString())
        assertTrue(store.planActive())
        store.planExp.update("garbage")
        assertFalse(store.planActive())
    }

    @Test
    fun allowNeedsActivePlanAndExactFeature() {
        store.planExp.update((System.currentTimeMillis() / 1000 + 86400 * 3).toString())
        // The test expects "doctor", written after a comma and a space, not to count as the
        // feature "doctor"; only "astro" is allowed.
        store.planFeat.update("astro, doctor")
        assertTrue(store.allow("astro"))
        assertFalse(store.allow("doctor"))
        // An expiry three days out gives 3 days left. An expiry of 0 gives 0 days and turns the
        // allowed feature off.
        assertEquals(3, store.planDaysLeft())
        store.planExp.update("0")
        assertFalse(store.allow("astro"))
        assertEquals(0, store.planDaysLeft())
    }

    @Test
    fun genderPickFollowsGender() {
        // The name is set while the gender is male. Switching to female gives the female default,
        // and the wake phrase follows it in lower case. Switching back brings the saved male name
        // again.
        store.gender.update("male")
        store.assistantName.update("Arjun")
        store.gender.update("female")
        assertEquals("Ziya", store.assistantName.value)
        assertEquals("hello ziya", store.wakeEffective())
        store.gender.update("male")
        assertEquals("Arjun", store.assistantName.value)
    }
}
