package com.jaldanex.umbra.ui

import android.widget.Button
import android.widget.TextView
import android.view.View
import com.jaldanex.umbra.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensDisconnectedWithEmptyList() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.status_disconnected), activity.findViewById<TextView>(R.id.statusTitle).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.profilesEmpty).visibility)
        assertFalse(activity.findViewById<Button>(R.id.toggleButton).isEnabled)
    }
}
