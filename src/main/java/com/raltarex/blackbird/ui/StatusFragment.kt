package com.raltarex.blackbird.ui

/** The Status tab. */
class StatusFragment : NoticeFragment("Status updates arrive in a later update.")
