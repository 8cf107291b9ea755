/*
 * Serves a fixed list of fragments and their titles to a view pager, but shows only the first
 * pageCount of them; change the count with setPageCount, then call refresh.
 */
package com.tellavio.fakechat.fakenger.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class LimitedFragmentPagerAdapter(
  fm: FragmentManager,
  private val fragments: List<Fragment>,
  private val titles: List<String>,
  behaviour: Int
) : FragmentPagerAdapter(fm, behaviour) {
  var pageCount = fragments.size

  override fun getCount(): Int {
    // The count is capped at the list size, so a pageCount of 5 with 3 fragments still reports 3.
    return if (pageCount > fragments.size) fragments.size else pageCount
  }

  override fun getItem(position: Int): Fragment {
    return fragments[position]
  }

  /**
   * JvmName keeps this method from clashing on the JVM with the setter that the public pageCount
   * property already generates.
   */
  @JvmName("assignPageCount")
  fun setPageCount(pageCount: Int) {
    this.pageCount = pageCount
  }

  override fun getPageTitle(position: Int): CharSequence = titles[position]

  // Called after pageCount changes, so the pager and its tabs redraw with the new count
  fun refresh() = notifyDataSetChanged()

}
