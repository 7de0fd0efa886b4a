/*
 * Merges pulled inbox invites into the stored pending requests and refreshes indexed titles under
 * the view model's index lock, saving each result before publishing it.
 */
package com.calrivik.office.odf

import com.calrivik.library.util.DataStoreUtils
import com.calrivik.office.util.*
import kotlin.io.encoding.Base64
import kotlinx.coroutines.sync.withLock

object OoxmlXml {
    fun hasOnlineIdentity(model: OfficeViewModel) = OfficeSync.deviceId.isNotEmpty()

    fun loadIndex(model: OfficeViewModel, store: DataStoreUtils) = model.loadIndex(store)

    fun loadRequests(model: OfficeViewModel, store: DataStoreUtils) = store.loadDocs("officeRequests")

    suspend fun refreshOnline(model: OfficeViewModel) = initInboxSync(model)

    /**
     * Resumes from the stored inbox cursor, or from 0 when none is saved.
     */
    fun pullInboxInvites(model: OfficeViewModel, store: DataStoreUtils) = OfficeSync.pullInbox(store.getLong("officeInboxCursor") ?: 0)

    suspend fun mergeRequests(model: OfficeViewModel, store: DataStoreUtils, inbox: OfficeSync.Page<OfficeDocMeta>) {
        // associateBy keeps the last entry for each docId, and ids already in the index then drop
        // out: stored [], inbox [n1, i1, n1 "newer"] and index [i1] give [n1 "newer"].
        val requests = ((loadRequests(model, store) + inbox.items).associateBy { it.docId } - model.loadIndex(store).map { it.docId }).values.toList()
        store.saveDocs("officeRequests", requests)
        model.pendingRequestsMutable.value = requests
    }

    suspend fun refreshTitles(model: OfficeViewModel, store: DataStoreUtils) = model.indexMutex.withLock {
        val index = model.loadIndex(store).map {
            // A failed fetch or an undecodable key keeps the old entry.
            runCatching { it.copy(title = model.fetchTitle(it.docId, Base64.decode(it.keyB64), null)) }.getOrDefault(it)
        }
        model.saveIndex(store, index)
        model.onlineDocsMutable.value = index
    }
}
