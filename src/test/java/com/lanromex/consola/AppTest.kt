package com.lanromex.consola

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startOpensTheSessionList() {
        useGateway()
        bindableService()
        launchApp()
        assertEquals("Consola", app.getString(R.string.app_name))
        compose.onNodeWithText("consola").assertIsDisplayed()
        compose.onNodeWithText("▶ lanzar").assertIsDisplayed()
    }
}
