/*
 * A headless command-line starter that prints the options of one of three other starters, chosen
 * by the second argument. Every literal it uses (its command name, the three accepted names, the
 * printHelp titles and the bundle message keys) comes from a string table. The companion's init
 * block unpacks that table once when the class loads, and decode later unmasks single entries on
 * demand and caches them. processExternalCommandLine checks the argument count, matches args[1]
 * against the decoded names and passes the matching cliOptions to printHelp. start runs that same
 * path, reports the result and then exits the application.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.getApplication

/**
 * Reports itself as headless and as able to process external command lines, so both entry points
 * below reach the same argument handling.
 */
internal class UnattendedHostShowHelp : ModernApplicationStarter() {
    companion object {
        /**
         * Holds the twelve segments unpacked in init, each still masked; decode reads them by
         * index and never changes them.
         */
        private val encodedStrings: Array<String?>
        /**
         * Runs parallel to encodedStrings; a slot stays null until decode first unmasks that
         * index, and later calls return the stored interned string.
         */
        private val decodedCache: Array<String?>
        private val logger: Logger

        // Decodes and caches the string table entry selected by the given keys.
        @JvmStatic
        private fun decode(id: Int, salt: Int, key: Int): String {
            // Only the low 16 bits of id xor key xor the constant are kept, so the index lies in
            // 0..65535. Callers must pass values that land in 0..11, or the array access throws.
            val index = (id xor key xor 0xffffe380.toInt()) and 0xffff
            if (decodedCache[index] == null) {
                // Works on a copy of the entry's characters, so the stored masked text stays
                // unchanged for the table.
                val chars: CharArray = encodedStrings[index]!!.toCharArray()
                // The low byte of the first character picks the starting offset from the table
                // below. Cases 0..254 are listed and else covers 255, so every byte value maps to
                // exactly one offset.
                val first = chars[0].code and 0xff
                val offset: Int = when (first) {
                    0 -> 195
                    1 -> 74
                    2 -> 61
                    3 -> 254
                    4 -> 140
                    5 -> 70
                    6 -> 143
                    7 -> 110
                    8 -> 187
                    9 -> 120
                    10 -> 192
                    11 -> 153
                    12 -> 165
                    13 -> 227
                    14 -> 214
                    15 -> 111
                    16 -> 108
                    17 -> 233
                    18 -> 35
                    19 -> 34
                    20 -> 89
                    21 -> 215
                    22 -> 19
                    23 -> 235
                    24 -> 4
                    25 -> 218
                    26 -> 172
                    27 -> 68
                    28 -> 197
                    29 -> 115
                    30 -> 148
                    31 -> 107
                    32 -> 28
                    33 -> 94
                    34 -> 241
                    35 -> 221
                    36 -> 151
                    37 -> 82
                    38 -> 81
                    39 -> 194
                    40 -> 239
                    41 -> 63
                    42 -> 114
                    43 -> 236
                    44 -> 138
                    45 -> 7
                    46 -> 2
                    47 -> 202
                    48 -> 119
                    49 -> 22
                    50 -> 50
                    51 -> 37
                    52 -> 123
                    53 -> 128
                    54 -> 12
                    55 -> 58
                    56 -> 56
                    57 -> 67
                    58 -> 38
                    59 -> 117
                    60 -> 220
                    61 -> 152
                    62 -> 232
                    63 -> 225
                    64 -> 103
                    65 -> 10
                    66 -> 78
                    67 -> 72
                    68 -> 198
                    69 -> 104
                    70 -> 166
                    71 -> 60
                    72 -> 46
                    73 -> 196
                    74 -> 133
                    75 -> 92
                    76 -> 211
                    77 -> 39
                    78 -> 29
                    79 -> 83
                    80 -> 230
                    81 -> 44
                    82 -> 105
                    83 -> 101
                    84 -> 135
                    85 -> 177
                    86 -> 210
                    87 -> 145
                    88 -> 17
                    89 -> 40
                    90 -> 86
                    91 -> 59
                    92 -> 244
                    93 -> 65
                    94 -> 206
                    95 -> 180
                    96 -> 126
                    97 -> 109
                    98 -> 164
                    99 -> 176
                    100 -> 159
                    101 -> 77
                    102 -> 80
                    103 -> 16
                    104 -> 154
                    105 -> 15
                    106 -> 66
                    107 -> 183
                    108 -> 97
                    109 -> 222
                    110 -> 184
                    111 -> 229
                    112 -> 205
                    113 -> 53
                    114 -> 112
                    115 -> 209
                    116 -> 32
                    117 -> 242
                    118 -> 247
                    119 -> 139
                    120 -> 212
                    121 -> 167
                    122 -> 47
                    123 -> 24
                    124 -> 96
                    125 -> 207
                    126 -> 191
                    127 -> 75
                    128 -> 213
                    129 -> 255
                    130 -> 127
                    131 -> 122
                    132 -> 250
                    133 -> 252
                    134 -> 188
                    135 -> 171
                    136 -> 98
                    137 -> 36
                    138 -> 23
                    139 -> 217
                    140 -> 27
                    141 -> 246
                    142 -> 132
                    143 -> 0
                    144 -> 85
                    145 -> 13
                    146 -> 69
                    147 -> 129
                    148 -> 54
                    149 -> 87
                    150 -> 147
                    151 -> 102
                    152 -> 88
                    153 -> 149
                    154 -> 234
                    155 -> 31
                    156 -> 162
                    157 -> 161
                    158 -> 142
                    159 -> 253
                    160 -> 245
                    161 -> 134
                    162 -> 173
                    163 -> 185
                    164 -> 9
                    165 -> 243
                    166 -> 45
                    167 -> 226
                    168 -> 150
                    169 -> 131
                    170 -> 51
                    171 -> 190
                    172 -> 136
                    173 -> 43
                    174 -> 224
                    175 -> 216
                    176 -> 49
                    177 -> 189
                    178 -> 240
                    179 -> 73
                    180 -> 178
                    181 -> 52
                    182 -> 193
                    183 -> 168
                    184 -> 6
                    185 -> 84
                    186 -> 121
                    187 -> 204
                    188 -> 158
                    189 -> 160
                    190 -> 179
                    191 -> 93
                    192 -> 137
                    193 -> 42
                    194 -> 71
                    195 -> 8
                    196 -> 130
                    197 -> 144
                    198 -> 14
                    199 -> 99
                    200 -> 251
                    201 -> 116
                    202 -> 106
                    203 -> 55
                    204 -> 33
                    205 -> 155
                    206 -> 113
                    207 -> 20
                    208 -> 231
                    209 -> 248
                    210 -> 169
                    211 -> 237
                    212 -> 175
                    213 -> 11
                    214 -> 57
                    215 -> 141
                    216 -> 156
                    217 -> 100
                    218 -> 41
                    219 -> 26
                    220 -> 48
                    221 -> 76
                    222 -> 203
                    223 -> 90
                    224 -> 124
                    225 -> 223
                    226 -> 3
                    227 -> 186
                    228 -> 238
                    229 -> 163
                    230 -> 249
                    231 -> 228
                    232 -> 208
                    233 -> 199
                    234 -> 30
                    235 -> 118
                    236 -> 91
                    237 -> 21
                    238 -> 18
                    239 -> 5
                    240 -> 125
                    241 -> 181
                    242 -> 25
                    243 -> 200
                    244 -> 95
                    245 -> 64
                    246 -> 157
                    247 -> 1
                    248 -> 146
                    249 -> 201
                    250 -> 182
                    251 -> 174
                    252 -> 62
                    253 -> 219
                    254 -> 79
                    else -> 170
                }
                // salt and key are merged first. The low byte seeds the key for even positions and
                // the next byte seeds the key for odd positions, each reduced by the offset and
                // wrapped into 0..255. For example, a low byte of 16 with offset 40 gives 16 - 40
                // = -24, and adding 256 gives 232.
                val mixed = salt xor key
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) evenKey += 256
                var oddKey = (mixed and 0xffff).ushr(8) - offset
                if (oddKey < 0) oddKey += 256
                var pos = 0
                // Even and odd positions use two separate key streams, so each character depends
                // only on earlier characters of its own parity. Decoding must therefore run front
                // to back in one pass.
                while (pos < chars.size) {
                    if (pos % 2 == 0) {
                        chars[pos] = (chars[pos].code.xor(evenKey)).toChar()
                        // The next key is the 8-bit key rotated right by 3, xor the character just
                        // unmasked. For example, key 232 (11101000) rotates to 29, and an unmasked
                        // 'A' (65) gives 29 xor 65 = 92.
                        evenKey = ((evenKey.ushr(3) or evenKey.shl(5)) xor chars[pos].code) and 0xff
                    } else {
                        chars[pos] = (chars[pos].code.xor(oddKey)).toChar()
                        oddKey = ((oddKey.ushr(3) or oddKey.shl(5)) xor chars[pos].code) and 0xff
                    }
                    pos++
                }
                // Interning makes repeated decodes of one slot return the same String instance
                // that the cache holds.
                decodedCache[index] = String(chars).intern()
            }
            return decodedCache[index]!!
        }

        /**
         * Runs once when the companion loads, before any decode call, so the table and cache are
         * ready for the first use.
         */
        init {
            // Splits the packed data into length-prefixed segments and unmasks each one.
            val strings: Array<String?> = arrayOfNulls(12)
            var count = 0
            // The first segment's length is set in code. Each later segment is preceded by one
            // character whose code is its length.
            var data: String = "\u0006v\u0002q\u00c0\u00f4\u00bbs\u000cgH\u008e&\u0006y,\u0005\u0010\u0001?\u0008\u00ad{\u0024 AHZ\u0094\u001d@\u001f\u00e7\u000b\u0018a7\u0004\u00ac\u00fa\u0004\u000aE\u0015\u0097TL\u0019\u00a0\u00ef\u00e2\u00f7o\u00836\u00d3)\u0006f\u000df\u0082\u000e\u00efA'\u008b\u0009\u000a3\u008f`:\u000d\u00eb.\u008c\u000d\u000a\u00ae\u00aa\u00da\u001a\u0090\u00d4\u001e.\u0010\u00ba\u00ed\u00f6f>\u00d5_\u00de\u00b6`v\u0090\u00bb*\u005c\u0092"
            var dataLength = data.length
            var segmentLength = 17
            // position starts at -1 and is incremented at the top of the loop. After a segment, it
            // points at the next length character, and the increment then steps past it.
            var position = -1
            var xorKey = 36
            var secondPart = false
            while (true) {
                position++
                val chars: CharArray = data.substring(position, position + segmentLength).toCharArray()
                for (j in chars.indices) {
                    // The mask repeats every seven characters and is combined with the current
                    // part's xorKey, so both parts share the pattern but differ by key.
                    val mask = when (j % 7) {
                        0 -> 35
                        1 -> 47
                        2 -> 87
                        3 -> 92
                        4 -> 126
                        5 -> 22
                        else -> 114
                    }
                    chars[j] = (chars[j].code.xor(xorKey xor mask)).toChar()
                }
                // The stored text is still masked at this point; decode removes the second layer
                // later.
                strings[count++] = String(chars).intern()
                position += segmentLength
                // While data remains, the character at position gives the length of the next
                // segment, and the loop continues in the same part.
                if (position < dataLength) {
                    segmentLength = data[position].code
                    continue
                }
                // The flag stops the loop after the second data string is exhausted, so exactly
                // two parts are read.
                if (secondPart) break
                // The second part restarts with its own first length (47) and key (108), and the
                // same length-prefixed layout follows.
                data = ":7\u00cd6\u00f5\u00f58\u00d7\u00cb\u00b7d\u0003\u0090\u0019\u00fe,H\u0090Z\u0004\u007f-\u00ec\u00eb\u0089\u0093\u005cC\u0002\u00a9\u00fd\u00d2\u0093\u00ed\u00c7\u00d93\u00ca\u00ce\u00d7\u00e9\u00f0,\u00c8\u00b0\u0005\u00de,s\u00ef\u008f\u00f7\u00b4R\u0010#\u00ce)\u00c4\u00ea\u00b4}\u0018\u0017XA\u000c\u0016\u007f\u001c#\u00cey\u0017\u0002\u00ec\u00f5\u00d7\u00a1\u0081\u00c2\u008ed\u00f4\u00e0\u00c3\u0001@z>'\u00ea\u0024B\u00d7\u00d4\u0022T\u0006\u00ca\u00a9\u0095x\u00af\u00d0\u00cc*\u00bc\u00afSDm\u00b6S\u0008\u00a6L\u00c9|%\u00f6H\u00d1\u009e/\u0080\u00f3\u0024\u00d3\u0015\u001e\u0022\u00aaOn9\u00d8\u00a2+KT\u00c8\u001a\u00f2\u0083Z\u00c0\u00fc\u00ccM\u00ec\u0001p\u0001p"
                dataLength = data.length
                segmentLength = 47
                position = -1
                xorKey = 108
                secondPart = true
            }
            encodedStrings = strings
            // The cache has one slot per table entry, so any index valid for encodedStrings is
            // also valid here.
            decodedCache = arrayOfNulls(12)

            logger = Logger.getInstance(UnattendedHostShowHelp::class.java)
        }
    }
    /**
     * The arguments are arithmetic expressions that the index formula in decode reduces to one
     * table slot. The result is the decoded command name.
     */
    override fun getCommandName(): String {
        return decode(635820570 - 53104, -635820570 - -26033, 131932169627946L.toInt())
    }
    override fun isHeadless(): Boolean {
        return true
    }
    override fun canProcessExternalCommandLine(): Boolean {
        return true
    }
    /**
     * Only args[1] is inspected. Fewer than two arguments and more than two each return exit code
     * 1 with their own bundle message. Only exactly two arguments reach the name match.
     */
    override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
        // Every decode call in this method shares this key; Long.toInt keeps the low 32 bits.
        val key = 72964823436797L.toInt()
        if (args.size < 2) {
            return CliResult(1, CodeWithMeUnattendedHostBundle.message(decode(-1918995870 - 17382, -1918995870 - 23123, key)))
        }
        if (args.size != 2) {
            return CliResult(1, CodeWithMeUnattendedHostBundle.message(decode(-1918995870 - 17379, -1918995870 - 7860, key)))
        }
        // args[1] is compared by equality with each decoded name in turn, and the first match
        // wins. Each match prints help and returns exit code 0 with an empty message.
        when (args[1]) {
            // This branch prints help for the options of UnattendedHostStatusStarter.
            decode(-1918995870 - 17385, -1918995870 - 4683, key) -> {
                printHelp(decode(-1918995870 - 17384, -1918995870 - -1363, key),
                    UnattendedHostStatusStarter.cliOptions)
                return CliResult(0, "")
            }

            // This branch prints help for the options of UnattendedHostStarter.
            decode(-1918995870 - 17380, 1918995870 + 1759, key) -> {
                printHelp(decode(-1918995870 - 17383, -1918995870 - 12925, key),
                    UnattendedHostStarter.cliOptions)
                return CliResult(0, "")
            }

            // This branch prints help for the options of UnattendedHostCacheInvalidatorStarter.
            decode(-1918995870 - 17386, 1918995870 + 22507, key) -> {
                printHelp(decode(-1918995870 - 17389, -1918995870 - 23446, key),
                    UnattendedHostCacheInvalidatorStarter.cliOptions)
                return CliResult(0, "")
            }
        }
        // No name matched, so the bundle message is formatted with args[1] as its parameter and
        // the exit code is 1.
        return CliResult(1, CodeWithMeUnattendedHostBundle.message(decode(-1918995870 - 17390, 1918995870 + 25855, key), args[1]))
    }
    /**
     * Passes a null current directory, which processExternalCommandLine never reads. The message
     * is always logged but printed to standard output only when the exit code is non-zero.
     */
    override suspend fun start(args: List<String>) {
        val result: CliResult = processExternalCommandLine(args, null)
        logger.info(result.message)
        if (result.exitCode != 0) {
            println(result.message)
        }
        // Exit is requested whatever the result, and the CliResult exit code is not passed on to
        // it.
        getApplication().exit(true, true, false)
    }
}
