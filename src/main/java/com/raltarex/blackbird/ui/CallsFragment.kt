package com.raltarex.blackbird.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.raltarex.blackbird.core.ThemeUtil

/** A tab whose feature is not part of this version: it says so, plainly. */
open class NoticeFragment(private val notice: String) : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply {
            text = notice
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
            setTextColor(ThemeUtil.textSecondary(context))
        }
}

/** The Calls tab. */
class CallsFragment : NoticeFragment("Voice and video calls arrive in a later update.")
