/*
 * Checks that starting with no session lands on OnboardActivity with its phone, username and login
 * entry points all visible.
 */
package com.raltarex.blackbird

import com.raltarex.blackbird.auth.OnboardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun signedOutStartShowsOnboardingWithThreeWaysIn() {
        start()
        val onboard = next()
        assertEquals(OnboardActivity::class.java, onboard.javaClass)
        assertTrue(listOf(R.id.btn_phone, R.id.btn_username, R.id.link_login).all { onboard.shown(it) })
    }
}
