package com.calrivik.office.util

import com.calrivik.library.util.DataStoreUtils
import java.io.File
import kotlin.io.encoding.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

suspend fun OfficeViewModel.openOnlineDocumentBody(meta: OfficeDocMeta) {
        runCatching {
            OfficeSync.init(application)
            val store = DataStoreUtils.getInstance(application)
            val key = Base64.Default.decode(meta.keyB64)
            currentRole = meta.role
            // A blank owner key in the index means no owner key is known until one is fetched.
            currentOwnerKey = if (meta.ownerKeyB64.isBlank()) null else Base64.Default.decode(meta.ownerKeyB64)
            currentMembers.clear()
            // Resolve the owner's key; when it is our own identity we are the owner.
            val signedOwner = runCatching { fetchOwnerKey(meta.docId, meta.ownerKeyB64) }.getOrNull()
            if (signedOwner != null) {
                currentOwnerKey = signedOwner
                // The role is raised to "owner" only when the fetched key matches this device's
                // public bundle; otherwise the role from the index stays.
                if (signedOwner.contentEquals(OfficeSync.getIdentity().publicBundle)) currentRole = "owner"
            }
            // Resolve the current epoch and its content key.
            val (epoch, liveKey) = fetchCurrentKey(meta.docId, key, currentOwnerKey)
            currentEpoch = epoch
            // Use the locally saved tree, or start an empty one.
            val tree = store.loadTree(meta.docId) ?: DocumentTreeCrdt(OfficeSync.deviceId)
            // Members and title are fetched best-effort; on failure the
            // title from the index is kept.
            runCatching { fetchMembers(meta.docId, liveKey, currentOwnerKey) }
            val resolvedTitle = runCatching {
                fetchTitle(meta.docId, liveKey, currentOwnerKey)
            }.getOrNull() ?: meta.title
            if (resolvedTitle != meta.title) {
                // Keep the local index entry's title in step with the remote one.
                indexMutex.withLock {
                    val index = loadIndex(store).associateBy { it.docId }.toMutableMap()
                    val indexed = index[meta.docId]
                    if (indexed != null) {
                        index[meta.docId] = indexed.copy(title = resolvedTitle)
                        saveIndex(store, index.values.toList())
                    }
                }
            }
            val cursorKey = androidx.datastore.preferences.core.longPreferencesKey("crdtCursor:${meta.docId}")
            // With no saved cursor the pull starts from 0, so every action is fetched and applied
            // to the tree.
            val cursor = store.state.value[cursorKey]?.toInt() ?: 0
            val ops = OfficeSync.pullDocActions(meta.docId, liveKey, cursor)
            ops.items.forEach { applySignedOp(tree, it) }
            // The cursor is stored only after all pulled actions are applied and the tree is saved, so
            // a failure partway leaves it unchanged and the next open pulls the same actions again.
            store.saveTree(meta.docId, tree)
            store.setLong("crdtCursor:${meta.docId}", ops.seq)
            // Render the merged tree; a blank result means there is nothing to open.
            val fodt = OfficeNative.crdtRender(tree.handle)
            if (fodt.isBlank()) {
                // The tree is closed here because it is never assigned to currentTree on this
                // path.
                tree.close()
                withContext(Dispatchers.Main) { onOnlineDocumentOpened(null) }
                return@runCatching
            }
            // Name the opened document after its title.
            val name = resolvedTitle
            // sanitize the name and put it in a file
            val sanitizedName = name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "document" }
            val file = File(application.cacheDir, "online_${meta.docId}.fodt")
            file.writeText(fodt)
            withContext(Dispatchers.Main) { onOnlineDocumentOpened(OnlineOpen(file, sanitizedName, meta, liveKey)) }
            // Close the previous tree only when it is a different object, so re-opening the same
            // tree does not close the handle that is about to become current.
            currentTree?.takeIf { it !== tree }?.close()
            currentTree = tree
            startLive(meta.docId, liveKey)
        }.onFailure { withContext(Dispatchers.Main) { onOnlineDocumentOpened(null) } }
    }
