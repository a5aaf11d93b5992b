/*
 * Checks two parts of the chat library under Robolectric: how ScrollThresholdListener reports a
 * RecyclerView's scrolling, and which derived flags the chat models parsed with Gson expose. The
 * scroll test builds a list of fixed size so scrollBy moves real pixels, records every report and
 * compares the list after each batch of moves. The model test parses small JSON samples and reads
 * the computed properties.
 */
package com.synevik.library

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatData
import com.synevik.library.repository.models.remote.chats.chat_list_item.NLastMessage
import com.synevik.library.repository.models.remote.messages.NFile
import com.synevik.library.repository.models.remote.messages.NMessage
import com.synevik.library.repository.models.socket.new_api.onliner.SUserChanged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatModelsTest {

    /**
     * reified T hands the class to Gson at the call site, so parse<NMessage>(...) reads the JSON
     * into an NMessage.
     */
    private inline fun <reified T> parse(json: String): T = Gson().fromJson(json, T::class.java)

    @Test
    fun aListReportsScrollingPastTheThresholdDownThenUpAndAtTheTop() {
        val reports = mutableListOf<Boolean>()
        // 100 rows of 100 px make 10,000 px of content; in a list 1000 px high the offset runs
        // from 0 to 9000.
        val list = RecyclerView(RuntimeEnvironment.getApplication()).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(View(parent.context).apply { layoutParams = ViewGroup.LayoutParams(100, 100) }) {}
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
                override fun getItemCount() = 100
            }
            // Without measure and layout the list has no children and scrollBy moves nothing.
            measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 100, 1000)
            // The threshold is 300 px; the asserts expect true on the way down and false on the
            // way up.
            addOnScrollListener(ScrollThresholdListener(300f) { reports += it })
        }
        // Each move is its own scrollBy, so the listener sees every step apart.
        fun scroll(vararg moves: Int) = moves.forEach { list.scrollBy(0, it) }

        // 2000 down passes 300 at once: one true.
        scroll(2000)
        assertEquals(listOf(true), reports)
        // 200 down is left over, so the way back up must pass 500 before it reports
        scroll(200, -450)
        assertEquals(listOf(true), reports)
        // 100 more up makes 550 up since the 200 down, past 500: false; then 100 + 250 = 350 down
        // passes 300: true.
        scroll(-100, 100, 250)
        assertEquals(listOf(true, false, true), reports)
        // scrollBy stops at offset 0, the top, and a false is reported.
        scroll(-5000)
        assertEquals(listOf(true, false, true, false), reports)
    }

    @Test
    fun chatMessagesTellTheirKindFromTypeSenderAndBroadcastAndBlankTextsReadAsNone() {
        // A text of blanks only reads as null while htmlText is kept; an agent sender, message
        // type and broadcast 1/1 make a targeted auto message.
        val targeted = parse<NMessage>("""{"from": "agent", "type": "message", "text": "  ", "htmlText": "<b>Hi</b>", "broadcast": {"sendingType": 1, "type": 1}}""")
        assertNull(targeted.text)
        assertEquals("<b>Hi</b>", targeted.htmlText)
        assertTrue(targeted.isTargetedAutoMessage && !targeted.isChatManualMessage && !targeted.isResentIfUnseen)
        // A customer sender with broadcast 2/2 is a broadcast email, not a manual email.
        val fromCustomer = parse<NMessage>("""{"from": "customer", "broadcast": {"sendingType": 2, "type": 2}}""")
        assertFalse(fromCustomer.isEmailManualMessage)
        assertTrue(fromCustomer.isBroadcastEmailMessage)
        // A knowledgeBase type alone does not make a knowledge-base message.
        assertFalse(parse<NMessage>("""{"type": "knowledgeBase"}""").isKnowledgeBaseMessage)
        assertNull(parse<NLastMessage>("""{"text": " "}""").text)

        // When both are given "extensions" wins; alone, "extension" is used.
        assertEquals("pdf", parse<NFile>("""{"extensions": "pdf", "extension": "doc"}""").fileExtension)
        assertEquals("doc", parse<NFile>("""{"extension": "doc"}""").fileExtension)
        // hasBlockedState tells a missing "blocked" apart from false.
        val unknown = parse<SUserChanged>("""{"id": 3}""")
        val unblocked = parse<SUserChanged>("""{"id": 3, "blocked": false}""")
        assertTrue(!unknown.hasBlockedState && unblocked.hasBlockedState && !unblocked.isUserBlocked)
        // A department of 0 still counts as a department chat.
        val chat = parse<NChatData>("""{"department": 0, "type": "broadcastChat"}""")
        assertTrue(chat.isDepartmentChat && chat.isBroadcastChat)
        // The type is compared with its case, so "BroadcastChat" is no broadcast chat, and with no
        // department neither flag is set.
        assertFalse(parse<NChatData>("""{"type": "BroadcastChat"}""").let { it.isDepartmentChat || it.isBroadcastChat })
    }
}
