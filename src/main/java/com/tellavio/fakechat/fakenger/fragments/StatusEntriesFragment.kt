package com.tellavio.fakechat.fakenger.fragments

/**
 * The entries page of EditStatusActivity is StatusFragment.
 */
typealias StatusEntriesFragment = StatusFragment
