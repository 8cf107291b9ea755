package com.tellavio.fakechat.fakenger.observables

import com.tellavio.fakechat.fakenger.ads.PreferenceStore

/**
 * A value shared between screens: whether the story tutorial is still to be shown. The app keeps
 * that in the "TUTORIAL_CREATE_STORY" preference, which MainActivity.showStoryTutorial sets once it
 * has shown the tutorial.
 */
class ObservableValue private constructor() {

    fun getValue(): Boolean = !PreferenceStore.getInstance().isClassEnabled("TUTORIAL_CREATE_STORY")

    companion object {
        private val instance = ObservableValue()

        fun getInstance(): ObservableValue = instance
    }
}
