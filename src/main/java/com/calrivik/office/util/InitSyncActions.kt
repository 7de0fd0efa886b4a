package com.calrivik.office.util

import com.calrivik.library.util.DataStoreUtils
import com.calrivik.office.odf.OoxmlXml
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Turns online mode on when it is enabled or an identity exists, loads the online index and pending requests, then refreshes. */
suspend fun initOnlineState(
    model: OfficeViewModel,
) {
    val shouldOnline = model.onlineEnabled.value || OoxmlXml.hasOnlineIdentity(model)
    if (!shouldOnline) return
    if (!model.onlineEnabled.value) model.onlineEnabledMutable.value = true
    runCatching {
        OfficeSync.init(model.application)
        val dataStore = DataStoreUtils.getInstance(model.application)
        model.onlineDocsMutable.value = OoxmlXml.loadIndex(model, dataStore)
        model.pendingRequestsMutable.value = OoxmlXml.loadRequests(model, dataStore)
    }
    // Outside runCatching, so the refresh still runs when loading failed.
    OoxmlXml.refreshOnline(model)
}

/** Inbox pull → merge invites into pending requests → remember cursor → refresh titles. */
suspend fun initInboxSync(
    model: OfficeViewModel,
) {
    runCatching {
        OfficeSync.init(model.application)
        val dataStore = DataStoreUtils.getInstance(model.application)
        // This return exits initInboxSync itself, so with no inbox nothing is merged or saved.
        val inbox = OoxmlXml.pullInboxInvites(model, dataStore) ?: return
        OoxmlXml.mergeRequests(model, dataStore, inbox)
        // Saved only after the merge returns, so a failed merge keeps the old cursor and the next
        // pull can fetch those invites again.
        dataStore.setLong("officeInboxCursor", inbox.seq)
        OoxmlXml.refreshTitles(model, dataStore)
    }
}

/** Security code between the own identity and the key for [peerPublicHex], or null, passed to [onComplete] on the main thread. */
suspend fun fetchIdentityCode(
    model: OfficeViewModel,
    peerPublicHex: String,
    onComplete: (String?) -> Unit
) {
    runCatching {
        OfficeSync.init(model.application)
        val peer = OfficeSync.getKey(peerPublicHex) ?: return@runCatching null
        val ownPublic = OfficeSync.getIdentity().publicBundle
        OfficeSync.securityCode(ownPublic, peer)
    }.getOrNull().let {
        withContext(Dispatchers.Main) {
            onComplete(it)
        }
    }
}
