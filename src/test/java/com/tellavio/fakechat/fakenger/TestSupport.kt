package com.tellavio.fakechat.fakenger

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.room.db.AppDatabase2
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.service.ConversationIntentService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Waits for queued database writes (AsyncTask's serial executor) and lets LiveData deliver. */
fun flush() {
    afterQueuedWrites {}
    repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
}

/** The first value Room computes for the LiveData. */
fun <T> LiveData<T>.await(): T? {
    var result: T? = null
    var received = false
    val observer = Observer<T> { result = it; received = true }
    observeForever(observer)
    repeat(500) { if (!received) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
    removeObserver(observer)
    return result
}

fun newContact(name: String, group: Boolean = false, change: ContactEntity.() -> Unit = {}): ContactEntity {
    val context = RuntimeEnvironment.getApplication()
    shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    AppDatabase2.insertContact(context, ContactEntity(name = name, isGroup = group).apply(change))
    flush()
    return AppDatabase2.getAllContacts(context).await()!!.last { it.name == name }
}

/** Starts the screen [A] for [contact] (extra "CONTACT"), as the app's screens open one another. */
inline fun <reified A : Activity> startFor(contact: ContactEntity): A = Robolectric.buildActivity(A::class.java,
    Intent(RuntimeEnvironment.getApplication(), A::class.java).putExtra("CONTACT", contact)).setup().get()

/** Runs the message services that the screens started (ConversationIntentService), on the writes' queue. */
fun runStartedMessageServices() {
    val app = RuntimeEnvironment.getApplication()
    while (true) {
        val intent = shadowOf(app).nextStartedService ?: break
        val service = Robolectric.buildIntentService(ConversationIntentService::class.java, intent).create().get()
        afterQueuedWrites { ReflectionHelpers.callInstanceMethod<Unit>(service, "onHandleIntent", ClassParameter.from(Intent::class.java, intent)) }
    }
}

/** The row view at a position, after laying the list out. */
fun RecyclerView.row(position: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY))
    layout(0, 0, 720, 2560)
    return findViewHolderForAdapterPosition(position)!!.itemView
}
