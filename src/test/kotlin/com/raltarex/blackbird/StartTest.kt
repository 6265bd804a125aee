package com.raltarex.blackbird

import android.view.View
import com.raltarex.blackbird.auth.OnboardActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun signedOutStartShowsOnboardingWithThreeWaysIn() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(OnboardActivity::class.java.name, next.component?.className)
        val onboard = Robolectric.buildActivity(OnboardActivity::class.java, next).setup().get()
        for (id in listOf(R.id.btn_phone, R.id.btn_username, R.id.link_login))
            assertEquals(View.VISIBLE, onboard.findViewById<View>(id).visibility)
    }
}
