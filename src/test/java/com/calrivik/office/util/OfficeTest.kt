/*
 * Robolectric tests drive the view model against the in-memory OfficeSync fakes and the
 * process-wide DataStoreUtils singleton. Both keep state between tests, so each test uses its own
 * document ids.
 */
package com.calrivik.office.util

import com.calrivik.library.util.DataStoreUtils
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class OfficeTest {
    val app = RuntimeEnvironment.getApplication()
    val store = DataStoreUtils.getInstance(app)
    val key = ByteArray(0)
    fun meta(id: String, title: String = "") = OfficeDocMeta(id, title, "", "", "")
    /**
     * Registers a fake document with the shared empty key as owner and only key, no members, and
     * the given actions in order.
     */
    fun doc(id: String, title: String, vararg ops: String) = OfficeSync.docs.put(id, OfficeSync.Doc(key, title, listOf(), listOf(key), ops.toMutableList()))

    @Test
    fun startGoesOnlineAndSyncsInbox() = runBlocking {
        OfficeSync.init(app)
        doc("i1", "New")
        store.saveDocs("officeIndex", listOf(meta("i1", "Old")))
        // The inbox holds n1 twice and the already indexed i1, so only the later n1 entry may
        // remain pending.
        OfficeSync.inbox = listOf(meta("n1"), meta("i1"), meta("n1", "newer"))
        // Builds the activity on the main thread, where setup runs onCreate and so launches online
        // setup, which the next line waits for.
        val model = withContext(Dispatchers.Main) { Robolectric.buildActivity(OfficeActivity::class.java).setup().get() }.model
        model.scope.coroutineContext.job.children.forEach { it.join() }
        assertTrue(model.onlineEnabled.value)
        assertEquals(listOf(meta("n1", "newer")), model.pendingRequestsMutable.value)
        assertEquals("New", model.onlineDocsMutable.value.single().title)
        // With stored requests cleared, a second sync must leave none pending, so already pulled
        // invites are not delivered again.
        store.saveDocs("officeRequests", listOf())
        initInboxSync(model)
        assertEquals(listOf<OfficeDocMeta>(), model.pendingRequestsMutable.value)
    }

    @Test
    fun identityCodeIsSymmetricAndNullForUnknownKey() = runBlocking {
        var code: String? = null
        OfficeSync.keys["peer"] = key
        fetchIdentityCode(OfficeViewModel(app), "peer") { code = it }
        assertEquals(OfficeSync.securityCode(key, OfficeSync.getIdentity().publicBundle), code)
        fetchIdentityCode(OfficeViewModel(app), "unknown") { code = it }
        assertNull(code)
    }

    @Test
    fun openRendersFollowsLiveAndHandsNullForEmptyOrFailed() = runBlocking {
        val model = OfficeViewModel(app)
        // The fake keeps the last value per key, so p2's "d&e" replaces "b<c", and it renders keys
        // sorted: a, then d&amp;e.
        doc("o1", "A & b", "p2:b<c", "p1:a", "p2:d&e")
        doc("o2", "")
        store.saveDocs("officeIndex", listOf(meta("o1")))
        model.openOnlineDocumentBody(meta("o1"))
        val open = model.openedDocument.value!!
        assertTrue(open.file.readText().contains("<text:p>a</text:p>\n<text:p>d&amp;e</text:p>\n</"))
        assertEquals("A___b" to "A & b", open.name to model.loadIndex(store).single().title)
        OfficeSync.docs.getValue("o1").actions.add("p3:f")
        // Passes once the live loop, polling each second, applies the action added after opening.
        withTimeout(5000) { while (!model.currentTree!!.handle.has("p3")) delay(99) }
        // o2 has no actions and "gone" is not registered, and openedDocument is set first so that
        // null shows each open cleared it.
        for (id in listOf("o2", "gone")) {
            model.openedDocument.value = open
            model.openOnlineDocumentBody(meta(id))
            assertNull(model.openedDocument.value)
        }
    }
}
