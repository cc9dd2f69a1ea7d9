/*
 * Checks the generated bindings ActivityMainBinding and ItemProfileBinding. Each field must be the
 * same view instance that findViewById returns, including credsInput nested inside importBox.
 * Inflating with attach set to true adds the row as the parent's first child. bind() on a tree
 * that lacks a required view fails with a message naming the missing resource ID.
 */
package com.jaldanex.umbra.databinding

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.jaldanex.umbra.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val inflater = LayoutInflater.from(context)

    @Test
    fun bothBindingsInflateTheirLayouts() {
        val main = ActivityMainBinding.inflate(inflater)
        assertSame(main.toggleButton, main.root.findViewById(R.id.toggleButton))
        assertSame(main.credsInput, main.importBox.findViewById(R.id.credsInput))
        val parent = LinearLayout(context)
        val row = ItemProfileBinding.inflate(inflater, parent, true)
        assertSame(row.root, parent.getChildAt(0))
        assertSame(row.profileDelete, row.root.findViewById(R.id.profileDelete))
    }

    @Test
    fun aLayoutLackingAViewFailsNamingIt() {
        val root = LinearLayout(context)
        // Only profileLabel and profileServer are present, so profileDelete is the one view that
        // bind must report.
        root.addView(TextView(context).apply { id = R.id.profileLabel })
        root.addView(TextView(context).apply { id = R.id.profileServer })
        val error = runCatching { ItemProfileBinding.bind(root) }.exceptionOrNull()!!
        assertEquals("Missing required view with ID: com.jaldanex.umbra:id/profileDelete", error.message)
    }
}
