package com.tellavio.fakechat.fakenger.observables

/**
 * A value shared between screens: whether the story tutorial is being shown.
 */
class ObservableValue private constructor() {

    private var value = false

    fun getValue(): Boolean = value

    companion object {
        private val instance = ObservableValue()

        fun getInstance(): ObservableValue = instance
    }
}
