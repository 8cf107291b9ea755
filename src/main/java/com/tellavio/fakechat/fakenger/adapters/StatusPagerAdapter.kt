package com.tellavio.fakechat.fakenger.adapters

/**
 * The two-page pager of EditStatusActivity (status list, entries) is the titled pager.
 */
typealias StatusPagerAdapter = TitledFragmentPagerAdapter
