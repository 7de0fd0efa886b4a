/*
 * Stores document metadata lists and CRDT trees as strings in the shared store, and holds the
 * online document state in a view model. The activity builds the model lazily and starts online
 * setup on the model's IO scope. startLive then polls a document's actions each second and applies
 * them to whichever tree is current.
 */
package com.calrivik.office.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.calrivik.library.util.DataStoreUtils
import java.io.File
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray

/**
 * saveDocs and loadDocs store these five fields by position in this order, so reordering them
 * breaks saved lists.
 */
data class OfficeDocMeta(val docId: String, val title: String, val keyB64: String, val ownerKeyB64: String, val role: String)

class OnlineOpen(val file: File, val name: String, val meta: OfficeDocMeta, val key: ByteArray)

fun DataStoreUtils.loadTree(docId: String) = getString("crdtTree:$docId")?.let { DocumentTreeCrdt(OfficeSync.deviceId, it) }

suspend fun DataStoreUtils.saveTree(docId: String, tree: DocumentTreeCrdt) = setString("crdtTree:$docId", tree.handle.toString())

/**
 * A missing key reads as an empty list, and each entry must be a five-string JSON array such as
 * ["i1","Old","","",""].
 */
fun DataStoreUtils.loadDocs(name: String) = JSONArray(getString(name) ?: "[]").let { docs ->
    List(docs.length()) { docs.getJSONArray(it).run { OfficeDocMeta(getString(0), getString(1), getString(2), getString(3), getString(4)) } }
}

suspend fun DataStoreUtils.saveDocs(name: String, docs: List<OfficeDocMeta>) =
    setString(name, JSONArray(docs.map { JSONArray(listOf(it.docId, it.title, it.keyB64, it.ownerKeyB64, it.role)) }).toString())

class OfficeViewModel(val application: Application) {
    // SupervisorJob keeps one failed child from cancelling the other jobs in the scope.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val onlineEnabledMutable = MutableStateFlow(false)
    val onlineEnabled: StateFlow<Boolean> = onlineEnabledMutable
    val onlineDocsMutable = MutableStateFlow(emptyList<OfficeDocMeta>())
    val pendingRequestsMutable = MutableStateFlow(emptyList<OfficeDocMeta>())
    val openedDocument = MutableStateFlow<OnlineOpen?>(null)
    val indexMutex = Mutex()
    var currentRole = ""
    var currentOwnerKey: ByteArray? = null
    val currentMembers = mutableListOf<ByteArray>()
    var currentEpoch = 0
    var currentTree: DocumentTreeCrdt? = null
    private var liveJob: Job? = null

    fun loadIndex(store: DataStoreUtils) = store.loadDocs("officeIndex")

    suspend fun saveIndex(store: DataStoreUtils, index: List<OfficeDocMeta>) = store.saveDocs("officeIndex", index)

    fun applySignedOp(tree: DocumentTreeCrdt, op: String) = OfficeNative.crdtApply(tree.handle, op)

    fun onOnlineDocumentOpened(open: OnlineOpen?) { openedDocument.value = open }

    fun startLive(docId: String, key: ByteArray) {
        // Cancelling first leaves at most one polling loop, for the last document started.
        liveJob?.cancel()
        liveJob = scope.launch {
            var cursor = DataStoreUtils.getInstance(application).getLong("crdtCursor:$docId") ?: 0
            while (true) {
                delay(1000)
                // Setting currentTree to null ends the loop at the next tick, and a replaced tree
                // receives later actions.
                val tree = currentTree ?: break
                val ops = OfficeSync.pullDocActions(docId, key, cursor.toInt())
                ops.items.forEach { applySignedOp(tree, it) }
                // The next pull starts at the returned seq.
                cursor = ops.seq
            }
        }
    }
}

class OfficeActivity : Activity() {
    val model by lazy { OfficeViewModel(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on the IO scope so onCreate returns at once, and this is the first use of model, so
        // the model is built here.
        model.scope.launch { initOnlineState(model) }
    }
}
