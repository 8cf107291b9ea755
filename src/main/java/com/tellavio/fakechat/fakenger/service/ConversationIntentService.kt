/*
 * Runs conversation database work on the IntentService worker thread. The companion's enqueueAdd,
 * enqueueUpdate and enqueueRemove put a ConversationEntity or a list under one shared extra key,
 * set an action string and start the service. onHandleIntent then matches the action and forwards
 * the extra to DatabaseRepository. The load action reads a contact id and a ResultReceiver,
 * queries conversations and sends them back in a Bundle with RESULT_OK. Any Throwable while
 * handling an intent is printed and swallowed, so callers get no failure signal.
 */
package com.tellavio.fakechat.fakenger.service

import android.app.Activity
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.os.ResultReceiver
import com.tellavio.fakechat.fakenger.room.db.DatabaseRepository
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity

/**
 * An [IntentService] subclass for handling conversation based asynchronous tasks on a background thread
 */
class ConversationIntentService : IntentService("ConversationIntentService") {
    override fun onHandleIntent(intent: Intent?) {
        // A null intent is ignored, and an action matching no branch does nothing.
        if (intent != null) {
            try{
                val action = intent.action
                if (actionLoad == action) {
                    // A missing contact id extra defaults to -1, which loadConversations treats as
                    // nothing to load.
                    loadConversations(intent.getIntExtra(extraContactId, -1),
                        intent.getParcelableExtra(extraLoadReceiver))
                } else if (actionAdd == action) {
                    // If the extra is absent, assigning the platform-typed result to this non-null
                    // variable throws. The catch below then swallows it, so nothing is saved.
                    val conversationEntity: ConversationEntity = intent.getParcelableExtra(extraConversation)
                    addConversation(conversationEntity)
                } else if (actionUpdate == action) {
                    val conversationEntities: ArrayList<ConversationEntity> = intent.getParcelableArrayListExtra(
                        extraConversation)
                    updateConversations(conversationEntities)
                } else if (actionRemove == action) {
                    val conversationEntity: ArrayList<ConversationEntity> = intent.getParcelableArrayListExtra(
                        extraConversation)
                    removeConversations(conversationEntity)
                }
            }catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Loads the conversation messages for a particular conversation from database

     * @param conversationId the conversation id
     * *
     * @param loadReceiver   a receiver to handle the loaded messages
     */
    private fun loadConversations(conversationId: Int, loadReceiver: ResultReceiver?) {
        // Returning on the -1 sentinel means no query is made and the receiver is never called
        // back.
        if (conversationId == -1) return
        val loadedConversations =
            DatabaseRepository.getInstance(applicationContext)?.getConversationsOfType(conversationId)
        //send the result to the receiver
        loadReceiver?.apply {
            val bundle = Bundle()
            loadedConversations?.apply {
                // Copies the result into an ArrayList because putParcelableArrayList needs one,
                // whatever collection the repository returns.
                val loadedItems = arrayListOf<ConversationEntity>()
                loadedItems.addAll(this)
                bundle.putParcelableArrayList(
                    extraConversation,
                    loadedItems)
            }
            send(Activity.RESULT_OK, bundle)
        }
    }

    /**
     * Updates a list of conversation messages in the database
     *
     * @param conversations the messages to be updated
     */
    private fun updateConversations(conversations: ArrayList<ConversationEntity>) {
        DatabaseRepository.getInstance(applicationContext)?.updateConversations(conversations)
    }

    /**
     * adds a conversation message in background thread
     *
     * @param conversation a [ConversationEntity] containing the message to be added
     */
    private fun addConversation(conversation: ConversationEntity){
        DatabaseRepository.getInstance(applicationContext)?.saveConversation(conversation)
    }

    /**
     * removes a [ConversationEntity] list in background thread
     *
     * @param conversationEntity the conversations to be removed
     */
    private fun removeConversations(conversationEntity: ArrayList<ConversationEntity>) {
        // Deletes entries one at a time by conversationId, so only that field of each entity
        // matters. An empty list deletes nothing.
        DatabaseRepository.getInstance(applicationContext).apply { conversationEntity.forEach { deleteConversation(it.conversationId) } }
    }

    companion object ConversationIntentFactory {
        private var actionLoad = "com.fakecenter.whatsfakeapp.service.action.LOAD"
        private var actionAdd = "com.fakecenter.whatsfakeapp.service.action.ADD"
        private var actionUpdate = "com.fakecenter.whatsfakeapp.service.action.UPDATE"
        private var actionRemove = "com.fakecenter.whatsfakeapp.service.action.REMOVE"

        private var extraConversation = "com.fakecenter.whatsfakeapp.service.extra.CONVERSATION"
        private var extraContactId = "com.fakecenter.whatsfakeapp.service.extra.EXTRA_CONTACT_ID"
        private var extraLoadReceiver = "com.fakecenter.whatsfakeapp.service.extra.LOAD_RECEIVER"

        /**
         * This is the only key readable outside the companion. It is also the key the load result
         * Bundle uses for its list.
         */
        val extraConversationKey: String
            get() = ConversationIntentFactory.extraConversation

        fun enqueueAdd(context: Context, conversationEntity: ConversationEntity) {
            val intent = Intent(context, ConversationIntentService::class.java)
            intent.action = actionAdd
            // The cast pins the Parcelable overload of putExtra, matching the getParcelableExtra
            // read in onHandleIntent.
            intent.putExtra(extraConversationKey, conversationEntity as android.os.Parcelable)
            // IntentService handles queued intents one after another on its single worker thread.
            // As a result, an add followed by an update for the same conversation runs in that
            // order.
            context.startService(intent)
        }

        fun enqueueRemove(context: Context, conversationEntity: ArrayList<ConversationEntity>) {
            val intent = Intent(context, ConversationIntentService::class.java)
            intent.action = actionRemove
            // The list goes in under the same key used for single adds, and onHandleIntent reads
            // it back as a parcelable array list.
            intent.putParcelableArrayListExtra(extraConversationKey, conversationEntity)
            context.startService(intent)
        }

        fun enqueueUpdate(context: Context, conversationEntities: ArrayList<ConversationEntity>) {
            val intent = Intent(context, ConversationIntentService::class.java)
            intent.action = actionUpdate
            intent.putParcelableArrayListExtra(extraConversationKey, conversationEntities)
            context.startService(intent)
        }
    }
}
