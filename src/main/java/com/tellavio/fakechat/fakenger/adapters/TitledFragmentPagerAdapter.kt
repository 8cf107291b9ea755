/*
 * Serves a fixed list of fragments to a view pager with one title per page, using
 * FragmentPagerAdapter's constructor that takes only a FragmentManager.
 */
package com.tellavio.fakechat.fakenger.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TitledFragmentPagerAdapter(
  fm: FragmentManager,
  private val fragments: List<Fragment>,
  private val titles: List<String>
) : FragmentPagerAdapter(fm) {

  override fun getCount(): Int {
    // The count follows fragments, so titles needs at least as many entries as there are pages.
    return fragments.size
  }

  override fun getItem(position: Int): Fragment {
    return fragments[position]
  }

  override fun getPageTitle(position: Int): CharSequence? {
    return titles[position]
  }

}
