// Plain in-memory stand-ins for the native sync core, its relay server and the native CRDT core.
package com.calrivik.office.util

import android.content.Context
import java.security.MessageDigest
import kotlin.random.Random
import org.json.JSONObject

object OfficeSync {
    class Identity(val publicBundle: ByteArray)
    class Page<T>(val items: List<T>, val seq: Long)
    class Doc(val owner: ByteArray, val title: String, val members: List<ByteArray>, val keys: List<ByteArray>, val actions: MutableList<String>)

    val docs = mutableMapOf<String, Doc>()
    val keys = mutableMapOf<String, ByteArray>()
    var inbox: List<OfficeDocMeta>? = null
    var deviceId = ""

    @Synchronized
    fun init(context: Context) {
        if (deviceId.isEmpty()) deviceId = Random.nextBytes(32).also { keys[it.toHexString()] = it }.toHexString()
    }

    fun getIdentity() = Identity(keys.getValue(deviceId))

    fun getKey(hex: String) = keys[hex]

    fun securityCode(own: ByteArray, peer: ByteArray) = MessageDigest.getInstance("SHA-256").run {
        listOf(own, peer).sortedBy { it.toHexString() }.forEach(::update)
        digest().toHexString().take(30).chunked(5).joinToString(" ")
    }

    fun pullDocActions(docId: String, key: ByteArray, cursor: Int) = docs.getValue(docId).actions.toList().let { Page(it.drop(cursor), it.size.toLong()) }

    fun pullInbox(cursor: Long) = inbox?.let { Page(it.drop(cursor.toInt()), it.size.toLong()) }
}

private fun doc(docId: String) = OfficeSync.docs.getValue(docId)

fun OfficeViewModel.fetchOwnerKey(docId: String, ownerKeyB64: String) = doc(docId).owner

fun OfficeViewModel.fetchCurrentKey(docId: String, key: ByteArray, ownerKey: ByteArray?) = doc(docId).keys.let { it.lastIndex to it.last() }

fun OfficeViewModel.fetchMembers(docId: String, key: ByteArray, ownerKey: ByteArray?) = currentMembers.addAll(doc(docId).members)

fun OfficeViewModel.fetchTitle(docId: String, key: ByteArray, ownerKey: ByteArray?) = doc(docId).title

class DocumentTreeCrdt(deviceId: String, saved: String = "{}") : AutoCloseable {
    val handle = JSONObject(saved)

    override fun close() {}
}

object OfficeNative {
    fun crdtApply(handle: JSONObject, op: String) {
        handle.put(op.substringBefore(':'), op.substringAfter(':'))
    }

    fun crdtRender(handle: JSONObject) = if (handle.length() == 0) "" else handle.keys().asSequence().sorted().joinToString(
        "",
        "<office:document xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\"" +
            " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:mimetype=\"application/vnd.oasis.opendocument.text\">" +
            "<office:body><office:text>\n",
        "</office:text></office:body></office:document>\n",
    ) { "<text:p>" + handle.getString(it).replace("&", "&amp;").replace("<", "&lt;") + "</text:p>\n" }
}
