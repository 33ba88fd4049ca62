/*
 * Backs a Swing tree of coverage nodes whose data lives on the backend, reached through RD
 * protocol calls on rdTreeModel. The tree asks for the root and children on the background
 * invoker, and each node's children are fetched lazily by a blocking call that polls for the
 * result, gives up on timeout and yields to pending write actions. Fetched nodes are cached by id
 * in a map that only background-thread code touches. A backend change signal clears that cache and
 * the root id on the background thread, then asks the tree on the event thread to reload from a
 * hidden sentinel root. Changing the comparator on the event thread reloads the tree too, and each
 * getChildren call copies the current comparator onto the parent before returning its sorted
 * children.
 */
package com.jetbrains.dotCover.ui.coverageTree

import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.createLifetime
import com.intellij.ui.tree.BaseTreeModel
import com.intellij.util.concurrency.Invoker
import com.intellij.util.concurrency.InvokerSupplier
import com.jetbrains.rd.framework.IRdTask
import com.jetbrains.rd.framework.base.RdReactiveBase
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.framework.isCanceled
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.measureTimeMillis
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.hasValue
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rd.util.threading.SpinWait
import com.jetbrains.rd.util.threading.SynchronousScheduler
import com.jetbrains.rider.model.RdDotCoverCoverageNode
import com.jetbrains.rider.model.RdDotCoverCoverageTreeSearch
import com.jetbrains.rider.model.RdDotCoverCoverageTreeViewModel

import java.time.Duration
import java.util.HashMap
import java.util.concurrent.TimeoutException

class RiderDotCoverCoverageTreeModel(private val rdTreeModel: RdDotCoverCoverageTreeViewModel,
                                     rdTreeSearch: RdDotCoverCoverageTreeSearch
) : BaseTreeModel<RiderDotCoverCoverageTreeNode>(), InvokerSupplier {

    /**
     * Warn and error waits, in milliseconds, for executeCancelableSyncCall: passing the error wait
     * throws TimeoutException, while finishing after the warn wait is only logged.
     */
    private val myRpcTimeout = RpcTimeouts(3000, 30000)
    /**
     * Comparator changes and tree-change events run on the event dispatch thread through this
     * invoker.
     */
    private val myForeground = Invoker.forEventDispatchThread(this)
    /**
     * getRoot and getChildren run here under a read action, so their blocking backend calls stay
     * off the UI thread.
     */
    private val myBackground = Invoker.forBackgroundThreadWithReadAction(this)
    /**
     * Backend id of the top coverage node; null until the sentinel's children are first asked for,
     * and null again after each reset.
     */
    private var myRootId: Int? = null
    /**
     * Nodes keyed by backend id; written only by createNode during getChildren and cleared in
     * onRdTreeModelChanged, both on the background invoker, so the map needs no lock.
     */
    private val myNodesCache = HashMap<Int, RiderDotCoverCoverageTreeNode>()
    private val myTreeRoot = RootNode()
    /**
     * Backend subscriptions and the lifetime-bound calls use this lifetime, which ends when the
     * model is disposed.
     */
    private val lifetime = this.createLifetime()
    /**
     * Fired at once on each backend change, before the cache reset is queued, so listeners hear of
     * it earlier than the tree does.
     */
    val onRdTreeModelChanged: Signal<Unit> = Signal.Void()

    /**
     * Hidden sentinel above the real root; getChildren spots it by type and returns the single
     * backend root as its only child.
     */
    class RootNode {
        override fun toString(): String = label

        private companion object {
            // XOR-masked label, unmasked when the class loads
            private val label: String = run {
                val chars = "".toCharArray()
                for (index in chars.indices) {
                    val mask = when (index % 7) {
                        0 -> 61
                        1 -> 93
                        2 -> 9
                        3 -> 8
                        4 -> 124
                        5 -> 116
                        else -> 69
                    }
                    chars[index] = (chars[index].code xor mask).toChar()
                }
                String(chars).intern()
            }
        }
    }

    /**
     * Set only on the event thread; setting an equal value does nothing, and any other value
     * reloads the whole tree so that every expanded node re-sorts through getChildren.
     */
    var comparator: Comparator<RiderDotCoverCoverageTreeNode>? = null
        set(value) {
            assert(myForeground.isValidThread)
            if (field == value) {
                return
            }
            field = value
            // A null path reports a change to the entire structure, so the tree asks for the root
            // and children again.
            treeStructureChanged(null, null, null)
        }

    init {
        // Structure changes, data changes and finished searches all lead to the same full reset.
        rdTreeModel.treeStructureChanged.advise(lifetime) { onRdTreeModelChanged() }
        rdTreeModel.treeDataChanged.advise(lifetime) { onRdTreeModelChanged() }
        rdTreeSearch.searchIsFinished.advise(lifetime) { onRdTreeModelChanged() }
    }

    override fun getRoot() : Any {
        assert(myBackground.isValidThread)
        return myTreeRoot
    }

    override fun getChildren(parent : Any?) : List<RiderDotCoverCoverageTreeNode> {
        assert(myBackground.isValidThread)
        // The sentinel fetches the backend root once and then serves it from the cache until the
        // next reset clears both myRootId and the map together.
        if (parent is RootNode) {
            if (myRootId == null)
                myRootId = prepareRoot(lifetime)
            return listOf(myNodesCache[myRootId!!]!!)
        }
        if (parent !is RiderDotCoverCoverageTreeNode)
            return emptyList()
        // Null children means this node was never expanded, so its ids are fetched once and
        // resolved through the cache, where prepareChildren has just put every one of them.
        if (parent.children == null) {
            val ids = prepareChildren(lifetime, parent)
            parent.children = ids.map { myNodesCache[it]!! }
        }
        // Assigned before each read, so the returned order follows the comparator in force now
        // rather than the one in force when the children were fetched.
        parent.comparator = comparator
        return parent.sortedChildren!!
    }


    /**
     * The tree uses this to run model calls on the background invoker that the assertions in
     * getRoot and getChildren check for.
     */
    override fun getInvoker(): Invoker {
        return myBackground
    }

    /**
     * The call is started with SynchronousScheduler, so its result is stored on the protocol
     * thread while this background thread polls for it. The second argument is only the call name
     * used in timeout and log messages.
     */
    private fun prepareRoot(lifetime: Lifetime): Int {
        return createNode(executeCancelableSyncCall(rdTreeModel.getRoot.start(lifetime, Unit, SynchronousScheduler),
            decryptString(972408330 + (-32163).toChar().code, -972408330 - 26334, 51826397935688L.toInt())))
    }

    private fun prepareChildren(lifetime: Lifetime, parent: RiderDotCoverCoverageTreeNode): List<Int> {
        // The results are RD nodes whose ids are resolved against the cache below.
        val children = executeCancelableSyncCall(rdTreeModel.getChildren.start(lifetime, parent.id, SynchronousScheduler),
            decryptString(711710100 - (-8407).toChar().code, 711579030 + (-18645).toChar().code, 26151344227909L.toInt()))!!
        val result = ArrayList<Int>()
        for (rdNode in children) {
            // A cached node is reused rather than replaced, which keeps any children it has
            // already fetched. For example, if the backend returns ids 5 and 7 and only 5 is
            // cached, 7 becomes a new node and the result is [5, 7].
            val id = if (myNodesCache.containsKey(rdNode.id)) rdNode.id else createNode(rdNode)
            result.add(id)
        }
        return result
    }

    /**
     * Wraps the backend node and stores it under its id, replacing any earlier entry with that id.
     */
    private fun createNode(rdNode : RdDotCoverCoverageNode): Int {
        val node = RiderDotCoverCoverageTreeNode(rdNode)
        myNodesCache[node.id] = node
        return node.id
    }

    /**
     * Blocks until the task has a result. Lifetime.Eternal means only the timeout or a
     * cancellation ends the wait early, and checkForCanceled runs on each poll that still has no
     * value.
     */
    private fun <TRes> executeCancelableSyncCall(task: IRdTask<TRes>, name: String): TRes {
        val elapsed = measureTimeMillis {
            val completed = SpinWait.spinUntil(Lifetime.Eternal, Duration.ofMillis(myRpcTimeout.errorAwaitTimeMs)) {
                val hasValue = task.result.hasValue
                if (!hasValue) checkForCanceled()
                hasValue
            }
            // The message joins the call name and the error wait in milliseconds; no slow-call log
            // follows, because the exception leaves the timed block.
            if (!completed) {
                throw TimeoutException(
                    decryptString(854838540 - (-1890).toChar().code, -854707470 + -(-10185).toChar().code, 47742001701963L.toInt()) + name
                        + decryptString(854838540 - (-1891).toChar().code, -854838540 - -(-12235).toChar().code, 47742001701963L.toInt()) + myRpcTimeout.errorAwaitTimeMs
                        + decryptString(854838540 - (-1888).toChar().code, 854707470 + (-4926).toChar().code, 47742001701963L.toInt()))
            }
        }
        // A call that completes but takes longer than the warn wait is logged as an error with its
        // name and elapsed time, and its result is still returned.
        if (elapsed > myRpcTimeout.warnAwaitTimeMs) {
            RdReactiveBase.logAssert.error {
                decryptString(-791924940 + -(-22770).toChar().code, 791924940 + (-21165).toChar().code, 118589133961223L.toInt()) + name +
                    decryptString(-791924940 + -(-22771).toChar().code, 791924940 + 19160, 118589133961223L.toInt()) + elapsed +
                    decryptString(-791924940 + -(-22768).toChar().code, -791924940 - 15069, 118589133961223L.toInt())
            }
        }
        // A task cancelled on the protocol side, for example when the lifetime ends, surfaces as
        // ProcessCanceledException instead of a result.
        if (task.isCanceled())
            throw ProcessCanceledException()
        // Unwrapping rethrows a backend failure stored in the result.
        return task.result.valueOrThrow.unwrap()
    }

    /**
     * May be called on whatever thread RD delivers the signal on; the cache reset is moved onto
     * the background invoker so it cannot interleave with a running getChildren.
     */
    private fun onRdTreeModelChanged() {
        onRdTreeModelChanged.fire(Unit)
        myBackground.invoke {
            myNodesCache.clear()
            myRootId = null
            // Only after the cache is empty does the event thread tell the tree to reload, so the
            // tree's new requests start from a fresh root fetch.
            myForeground.invokeLater { treeStructureChanged(null, null, null) }
        }
    }

    /**
     * The background invoker holds a read action while it waits, so a pending write action would
     * stall; throwing ProcessCanceledException lets the read action end and the write action run.
     */
    private fun checkForCanceled() {
        val app = ApplicationManagerEx.getApplicationEx()
        if (app.isWriteActionPending) {
            throw ProcessCanceledException()
        }
    }

    private companion object {
        // Chunked, XOR-masked string table; each chunk after the first is prefixed by its length
        private val maskedStrings: Array<String?> = unmaskStringTable()
        /**
         * Per-slot cache for decryptString, the same size as the table.
         */
        private val decryptedStrings = arrayOfNulls<String>(17)

        private fun unmaskStringTable(): Array<String?> {
            val table = arrayOfNulls<String>(17)
            var count = 0
            var blob = ""
            var length = blob.length
            var chunkLength = 11
            var position = -1
            var secondBlob = false
            while (true) {
                if (blob.isEmpty()) break
                position++
                val chars = blob.substring(position, position + chunkLength).toCharArray()
                for (index in chars.indices) {
                    val mask = when (index % 7) {
                        0 -> 94
                        1 -> 16
                        2 -> 21
                        3 -> 107
                        4 -> 66
                        5 -> 89
                        else -> 16
                    }
                    chars[index] = (chars[index].code xor mask).toChar()
                }
                table[count++] = String(chars).intern()
                // Moves past the chunk; the char there gives the length of the next chunk, and the
                // loop goes on until the current blob is used up.
                position += chunkLength
                if (position < length) {
                    chunkLength = blob[position].code
                    continue
                }
                // After the second blob is used up the table is complete; the first blob's end
                // switches to the second blob, which starts with a chunk length of 2.
                if (secondBlob) {
                    break
                }
                blob = ""
                length = blob.length
                chunkLength = 2
                position = -1
                secondBlob = true
            }
            return table
        }

        // Decrypts a table entry on first use and caches the result
        private fun decryptString(slot: Int, seed: Int, key: Int): String {
            // The low 16 bits of the three XORed values pick the slot, and the result must lie
            // within the 17 entries or the array access throws.
            val index = (slot xor key xor 0xffffb029.toInt()) and 0xffff
            // Each slot is decoded at most once; later calls return the cached string.
            if (decryptedStrings[index] == null) {
                // An empty slot yields an empty string, which is not cached, so it is looked up
                // again on every call.
                val chars = maskedStrings[index]?.toCharArray() ?: return ""
                // The low byte of the first masked char selects a fixed shift through this lookup.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 109
                    1 -> 128
                    2 -> 212
                    3 -> 45
                    4 -> 154
                    5 -> 224
                    6 -> 159
                    7 -> 55
                    8 -> 21
                    9 -> 105
                    10 -> 169
                    11 -> 48
                    12 -> 104
                    13 -> 193
                    14 -> 173
                    15 -> 144
                    16 -> 185
                    17 -> 153
                    18 -> 136
                    19 -> 236
                    20 -> 120
                    21 -> 192
                    22 -> 180
                    23 -> 107
                    24 -> 219
                    25 -> 59
                    26 -> 38
                    27 -> 119
                    28 -> 122
                    29 -> 166
                    30 -> 225
                    31 -> 247
                    32 -> 250
                    33 -> 228
                    34 -> 65
                    35 -> 57
                    36 -> 37
                    37 -> 58
                    38 -> 86
                    39 -> 178
                    40 -> 140
                    41 -> 165
                    42 -> 108
                    43 -> 141
                    44 -> 42
                    45 -> 183
                    46 -> 161
                    47 -> 117
                    48 -> 232
                    49 -> 11
                    50 -> 96
                    51 -> 254
                    52 -> 118
                    53 -> 31
                    54 -> 147
                    55 -> 52
                    56 -> 146
                    57 -> 76
                    58 -> 97
                    59 -> 75
                    60 -> 201
                    61 -> 70
                    62 -> 214
                    63 -> 83
                    64 -> 7
                    65 -> 202
                    66 -> 46
                    67 -> 230
                    68 -> 9
                    69 -> 8
                    70 -> 167
                    71 -> 95
                    72 -> 90
                    73 -> 100
                    74 -> 87
                    75 -> 15
                    76 -> 220
                    77 -> 24
                    78 -> 93
                    79 -> 82
                    80 -> 221
                    81 -> 56
                    82 -> 158
                    83 -> 246
                    84 -> 207
                    85 -> 61
                    86 -> 204
                    87 -> 5
                    88 -> 184
                    89 -> 152
                    90 -> 177
                    91 -> 78
                    92 -> 182
                    93 -> 36
                    94 -> 197
                    95 -> 131
                    96 -> 223
                    97 -> 121
                    98 -> 233
                    99 -> 134
                    100 -> 238
                    101 -> 116
                    102 -> 149
                    103 -> 35
                    104 -> 22
                    105 -> 66
                    106 -> 181
                    107 -> 89
                    108 -> 150
                    109 -> 16
                    110 -> 164
                    111 -> 191
                    112 -> 216
                    113 -> 34
                    114 -> 138
                    115 -> 239
                    116 -> 160
                    117 -> 156
                    118 -> 189
                    119 -> 40
                    120 -> 3
                    121 -> 88
                    122 -> 51
                    123 -> 130
                    124 -> 19
                    125 -> 73
                    126 -> 10
                    127 -> 6
                    128 -> 251
                    129 -> 113
                    130 -> 85
                    131 -> 145
                    132 -> 126
                    133 -> 60
                    134 -> 26
                    135 -> 227
                    136 -> 162
                    137 -> 64
                    138 -> 211
                    139 -> 175
                    140 -> 111
                    141 -> 92
                    142 -> 41
                    143 -> 229
                    144 -> 44
                    145 -> 43
                    146 -> 69
                    147 -> 112
                    148 -> 20
                    149 -> 74
                    150 -> 39
                    151 -> 129
                    152 -> 200
                    153 -> 67
                    154 -> 91
                    155 -> 68
                    156 -> 248
                    157 -> 176
                    158 -> 151
                    159 -> 99
                    160 -> 79
                    161 -> 195
                    162 -> 206
                    163 -> 208
                    164 -> 103
                    165 -> 168
                    166 -> 205
                    167 -> 240
                    168 -> 255
                    169 -> 63
                    170 -> 29
                    171 -> 172
                    172 -> 62
                    173 -> 217
                    174 -> 142
                    175 -> 133
                    176 -> 127
                    177 -> 53
                    178 -> 137
                    179 -> 124
                    180 -> 210
                    181 -> 0
                    182 -> 54
                    183 -> 13
                    184 -> 222
                    185 -> 132
                    186 -> 213
                    187 -> 71
                    188 -> 110
                    189 -> 194
                    190 -> 12
                    191 -> 226
                    192 -> 114
                    193 -> 234
                    194 -> 101
                    195 -> 243
                    196 -> 252
                    197 -> 139
                    198 -> 115
                    199 -> 94
                    200 -> 196
                    201 -> 231
                    202 -> 32
                    203 -> 25
                    204 -> 249
                    205 -> 72
                    206 -> 218
                    207 -> 244
                    208 -> 47
                    209 -> 81
                    210 -> 209
                    211 -> 28
                    212 -> 157
                    213 -> 170
                    214 -> 2
                    215 -> 174
                    216 -> 245
                    217 -> 27
                    218 -> 163
                    219 -> 1
                    220 -> 77
                    221 -> 49
                    222 -> 148
                    223 -> 80
                    224 -> 102
                    225 -> 123
                    226 -> 235
                    227 -> 190
                    228 -> 155
                    229 -> 179
                    230 -> 199
                    231 -> 23
                    232 -> 84
                    233 -> 241
                    234 -> 18
                    235 -> 125
                    236 -> 30
                    237 -> 106
                    238 -> 215
                    239 -> 14
                    240 -> 33
                    241 -> 237
                    242 -> 50
                    243 -> 17
                    244 -> 98
                    245 -> 143
                    246 -> 135
                    247 -> 242
                    248 -> 203
                    249 -> 187
                    250 -> 4
                    251 -> 171
                    252 -> 188
                    253 -> 198
                    254 -> 253
                    else -> 186
                }
                // The low byte and the second byte of seed xor key, each minus the shift, give the
                // starting keys for even and odd positions.
                val mixed = seed xor key
                var evenKey = (mixed and 0xff) - shift
                // Wraps into 0..255; for example, a low byte of 10 with a shift of 20 gives -10,
                // which becomes 246.
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions run two separate key streams; after each char, its key is
                // rotated right by 3 within 8 bits and XORed with the decoded char, so each output
                // depends on the earlier chars of the same parity.
                for (position in chars.indices) {
                    val c = chars[position]
                    if (position % 2 == 0) {
                        chars[position] = (c.code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                    } else {
                        chars[position] = (c.code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                    }
                }
                // The decoded string is interned and stored so that the next call for this slot
                // skips decoding.
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }
}
