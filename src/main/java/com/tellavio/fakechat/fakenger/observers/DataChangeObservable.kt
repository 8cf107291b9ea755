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
}
