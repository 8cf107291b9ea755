package com.tellavio.fakechat.fakenger.observers

import java.util.Observable

/**
 * The app-wide notice that stored conversations changed; screens observe it to refresh.
 */
class DataChangeObservable private constructor() : Observable() {

    companion object {
        private val instance = DataChangeObservable()

        fun getInstance(): DataChangeObservable = instance
    }

    /**
     * Tells every observer that stored conversations changed; [changed] is the changed row (the
     * observers take a non-null argument).
     */
    fun notifyChanged(changed: Any) {
        setChanged()
        notifyObservers(changed)
    }
}
