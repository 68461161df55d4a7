/*
 * Ensures, on hosts other than Windows, that an IDE installed outside the cache locations can be
 * reached through a symbolic link inside the cache's links directory. checkPath drives the flow.
 * It skips installs that already sit under the dist or links directory. Otherwise it scans the
 * direct children of each directory for a link whose target equals the install path, and creates a
 * link only if neither directory has one. All log messages and directory names come from a string
 * table that is unpacked when the object initializes and decoded lazily by decrypt, which caches
 * each result per slot.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import org.jetbrains.annotations.ApiStatus
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.stream.Collectors
import kotlin.io.path.absolutePathString
import kotlin.io.path.isDirectory

object CustomInstallPathHelper {
    // Substitution table used to derive the per-string key in decrypt()
    private val stringKeyTable = intArrayOf(
        246, 239, 85, 174, 163, 8, 60, 205, 237, 175,
        143, 200, 33, 29, 123, 158, 227, 216, 141, 194,
        188, 238, 66, 120, 234, 245, 189, 102, 47, 84,
        12, 240, 179, 201, 90, 51, 129, 91, 36, 21,
        101, 144, 94, 26, 9, 50, 222, 157, 233, 106,
        57, 5, 213, 126, 148, 74, 243, 195, 153, 226,
        56, 170, 27, 186, 41, 211, 121, 14, 202, 139,
        136, 206, 190, 224, 104, 71, 70, 40, 86, 173,
        113, 241, 161, 229, 217, 191, 212, 99, 7, 176,
        93, 53, 18, 83, 100, 72, 125, 4, 132, 111,
        103, 164, 154, 10, 151, 35, 108, 145, 67, 39,
        76, 133, 146, 115, 131, 192, 236, 20, 19, 3,
        138, 187, 218, 28, 232, 65, 88, 196, 95, 112,
        235, 75, 79, 177, 155, 98, 198, 167, 37, 156,
        135, 59, 149, 118, 172, 55, 122, 105, 89, 78,
        185, 180, 250, 242, 228, 248, 80, 214, 124, 166,
        117, 178, 147, 62, 184, 128, 24, 34, 25, 42,
        52, 152, 247, 32, 49, 0, 77, 197, 44, 150,
        210, 169, 127, 231, 64, 162, 38, 22, 183, 46,
        23, 81, 97, 17, 255, 204, 11, 31, 54, 63,
        119, 208, 48, 182, 116, 30, 215, 58, 92, 203,
        137, 165, 13, 114, 142, 134, 209, 223, 68, 45,
        193, 6, 73, 207, 219, 130, 199, 110, 61, 109,
        69, 221, 82, 160, 254, 2, 253, 230, 87, 244,
        159, 252, 168, 16, 96, 181, 43, 140, 15, 251,
        220, 1, 249, 107, 225, 171
    )

    // Rotating key applied while unpacking the packed string blocks
    private val unpackKey = intArrayOf(4, 84, 68, 104, 101, 118, 28)

    /**
     * Declared before the decoded fields below because a Kotlin object initializes in declaration
     * order and decrypt reads this table; the two key tables above must also be filled before
     * unpackStrings runs.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * One slot per table entry; a null slot means decrypt has not decoded that entry yet, so each
     * string is decoded at most once.
     */
    private val decryptedStrings = arrayOfNulls<String>(24)

    /**
     * Decoded eagerly during object initialization, so this line depends on both tables above
     * already being filled.
     */
    private val DIST: String = decrypt(-95147671, -95142206, 67271977604670L.toInt())
    private val USER_PROVIDED_DIST: String = decrypt(-95147670, 95143189, 67271977604670L.toInt())
    private val REMOTE_DEV_SELECTOR: String = decrypt(-95147669, 95133302, 67271977604670L.toInt())

    private val logger = Logger.getInstance(CustomInstallPathHelper::class.java)


    /**
     * Any Throwable, including a failure to create the link, is caught and logged as a warning
     * instead of propagating to the caller.
     */
    fun checkPath() {
        // toInt keeps only the low 32 bits of the Long literal; decrypt mixes the salt into both
        // the slot and the key, so each index here must be paired with this same salt.
        val salt = 65821483208897L.toInt()
        try {
            if (SystemInfo.isWindows) {
                return
            }
            val homePath = PathManager.getHomePath(true)
            val ideInstallPath = Paths.get(homePath)
            // An install whose parent lies inside or above either cache directory needs no link.
            if (isDefaultInstallationPath(ideInstallPath)) {
                logger.info(decrypt(1109376480 + 29089, -1109376480 - 17062, salt))
                return
            }

            // The dist directory is checked first, then the links directory; a matching link in
            // either one ends the check before anything is created.
            val ideDistDir = getIdeDistDir()
            val linkAlreadyCreatedInIdeDistDir = checkLinks(ideInstallPath, ideDistDir)
            if (linkAlreadyCreatedInIdeDistDir) {
                return
            }

            val ideLinksDir = getIdeLinksDir()
            val linkAlreadyCreatedInIdeLinksDir = checkLinks(ideInstallPath, ideLinksDir)
            if (linkAlreadyCreatedInIdeLinksDir) {
                return
            }
            // link is not created yet
            createLink(ideInstallPath, ideLinksDir)
        } catch(e: Throwable) {
            logger.warn(decrypt(1109376480 + 29088, -1109376480 - 18378, salt), e)
        }
    }

    private fun checkLinks(ideInstallPath: Path, dirToCheck: Path) : Boolean {
        val salt = 92096810690823L.toInt()
        logger.info("${decrypt(-173012400 - 29711, 173012400 + 21585, salt)}$dirToCheck${decrypt(-173012400 - 29712, 173012400 + 6916, salt)}$ideInstallPath")

        // A missing directory counts as having no link; createLink creates the links directory if
        // it is needed.
        if (!dirToCheck.isDirectory()) {
            return false
        }

        val linkAlreadyCreated = isLinkAlreadyCreated(ideInstallPath, dirToCheck)
        if (linkAlreadyCreated) {
            logger.info(decrypt(-173012400 - 29709, 173012400 + 12703, salt))
            return true
        }
        return false
    }

    private fun isDefaultInstallationPath(ideInstallPath: Path) : Boolean {
        val ideParentDir = ideInstallPath.parent
        val ideDistDir = getIdeDistDir()
        // Both directions are tested: for install /a/b/ide with parent /a/b and dist dir
        // /a/b/dist, the dist dir starts with the parent, so this is true.
        val isUnderIdeDistDir = ideParentDir.startsWith(ideDistDir) || ideDistDir.startsWith(ideParentDir)
        val ideLinksDir = getIdeLinksDir()
        val isUnderIdeLinksDir = ideParentDir.startsWith(ideLinksDir) || ideLinksDir.startsWith(ideParentDir)
        return isUnderIdeDistDir || isUnderIdeLinksDir
    }

    private fun isLinkAlreadyCreated(ideInstallPath: Path, dirToCheck: Path) : Boolean {
        val salt = 70853182673670L.toInt()
        // Depth 1 yields the directory itself plus its direct children, so nested links are not
        // found; use closes the stream and releases the directory handle.
        val symbolicLinks = Files.walk(dirToCheck, 1).use { paths ->
            paths.filter { Files.isSymbolicLink(it) }
                .collect(Collectors.toList())
        }
        for (symbolicLink in symbolicLinks) {
            try {
                val target = Files.readSymbolicLink(symbolicLink)
                // readSymbolicLink returns the stored target as written, so Path equality only
                // matches a link whose target text equals the install path; a relative target does
                // not match.
                if (target == ideInstallPath) {
                    return true
                }
            } catch (e: IOException) {
                logger.warn("${decrypt(-892801981, 892800929, salt)}$symbolicLink", e)
            }
        }
        return false
    }

    private fun createLink(ideInstallPath: Path, ideLinksDir: Path) {
        val salt = 136094621923144L.toInt()
        logger.info("${decrypt(-6815640 - -18330, 6815640 - 9168, salt)}$ideInstallPath${decrypt(-6815640 - -18331, -6815640 - -13138, salt)}$ideLinksDir")
        if (!ideLinksDir.isDirectory()) {
            logger.info("${decrypt(-6815640 - -18328, 6815640 - 25458, salt)}$ideLinksDir")
            // createDirectories also creates missing parents and succeeds if the directory already
            // exists.
            Files.createDirectories(ideLinksDir)
        }
        val linkName = getLinkName(ideInstallPath)
        val link = ideLinksDir.resolve(linkName)
        logger.info("${decrypt(-6815640 - -18329, -6815640 - -13690, salt)}$link${decrypt(-6815640 - -18334, -6815640 - -27742, salt)}$ideInstallPath")
        // If an entry with this name already exists the call throws, and the handler in checkPath
        // logs the exception.
        Files.createSymbolicLink(link, ideInstallPath)
    }

    /**
     * Removes every separator from the absolute path to form a flat name, for example
     * /opt/tools/ide becomes opttoolside with separator /.
     */
    private fun getLinkName(ideInstallPath: Path) : String {
        val fileSeparator = FileSystems.getDefault().separator
        return ideInstallPath.absolutePathString().replace(fileSeparator, "")
    }

    @ApiStatus.Internal
    fun getIdeDistDir(): Path {
        // The dist and links directories are both fixed children of the same cache directory.
        return getRemoteDevCacheDir().resolve(decrypt(1899777797, -1899772904, 43303760064585L.toInt()))
    }

    private fun getIdeLinksDir(): Path {
        return getRemoteDevCacheDir().resolve(decrypt(2088469380 + 20193, -2088469380 - 12177, 106448557960503L.toInt()))
    }

    @ApiStatus.Internal
    fun getRemoteDevCacheDir() =
        Path.of(PathManager.getDefaultSystemPathFor(decrypt(-1787493294, 1787478323, 22224668277506L.toInt())))

    // Splits the packed blocks into the encrypted string table
    private fun unpackStrings(): Array<String?> {
        val table = arrayOfNulls<String>(24)
        // The count returned by the first block is the start index for the second, so entries fill
        // the 24-slot table contiguously; the two blocks together must yield no more than 24
        // chunks.
        val count = unpackBlock("\u0012BR~s`\u000a\u0012BR~s`\u000a\u0012BR\u0001\u0012;U\u005cG\u0089\u008d\u0011i\u0090\u00bc\u00ed\u00ae 4\u0099\u00c4m\u00b9\u00c2\u009cK\u00f8\u00e3[\u00f1(\u009e\u00fc\u00c7\u0086\u0002\u00b7o\u0081\u00d1\u000e\u001fa\u000fW*3zg\u00df\u00a7\u00fbX\u0087\u0098\u00b5\u00a7)~\u00b7\u00f9\u008cT\u00e6\u00ce4;\u00b4\u00ea[p\u00cb\u0010&\u0095fZ\u008f\u0013?\u00e8\u00a3\u00900\u00a2\u000dG\u0015\u00a4\u00c8\u00d3\u00b2:=\u00fd\u00eaV3\u00be5\u00feJ\u00a6R\u007f\u00a1\u00bdR{\u00d3\u0005J\u000d\u00a1Xr\u00b0\u00a3\u0012\u008a\u00d4\u00d7r\u00b9_\u00e3\u000e\u0024\u00ee'\u00b3\u00bc\u001aw\u00ecl\u0017\u0005\u000d\u001d\u0022\u0095\u0007\u0022D\u007f\u00eb.\u001f\u00c0\u0014\u0004\u00af\u0004\u0084\u0024gX\u000f<\u00ad>0\u00cc\u00f2`\u0001\u0099c\u00e6\u00d3U\u00ea\u001b\u00c80\u00d0\u00ef\u001a\u00c7\u00c2u\u0095\u0083\u0012n\u000cW\u0014\u00a9\u000e\u00d9 \u008d\u00eb\u00d6\u00d1\u00d0\u00cf\u00c2\u005c\u00ce\u00cc\u0018\u00fb\u0011\u0086\u001bV\u00d0\u0096I\u00fa\u00cc\u0007\u00b6C\u00b80(\u00b2\u0095D\u0004\u00ec'\u001fn\u0013\u0015\u00f7\u0024M\u00d8\u00fa3\u00ba>pdu\u00daM \u0012DWu\u0017\u001f\u0006es\u00f0=6B\u009ex`\u009eO\u00c0m(\u00e7\u008f~\u00cb\u00fc\u0090\u00c7\u0004qY\u00fcm\u0001\u0012\u0004\u0001\u00bfs)\u0001\u0012", 17, 41, table, 0)
        unpackBlock("a\u00ea\u00edkr\u00e3pG\u0089KI\u00b3d\u00fcB\u00c3\u0001\u0007\u0009\u00b8\u0096\u001d-A\u0082\u009d\u008de\u0001\u0007\u0001\u0007\u0004L=m\u00ce\u00101?\u00e7\u00d13\u00b4X\u00ad\u008c\u0016\u00e9\u0018p\u0089\u00c0m\u00098\u009f\u000d\u000cC\u00a6\u00dd\u0009m", 16, 60, table, count)
        return table
    }

    // The first chunk has the given length, every following chunk is prefixed by a length char
    private fun unpackBlock(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var pos = 0
        while (true) {
            // Each chunk must be at least one char long, because the do-while below decodes
            // chars[0] before testing the size.
            val chars = packed.substring(pos, pos + length).toCharArray()
            var idx = 0
            do {
                // Example: with key 41 the first char is XORed with 41 xor 4 = 45; the rotating
                // key repeats every 7 chars.
                chars[idx] = (chars[idx].code xor (key xor unpackKey[idx % 7])).toChar()
                idx++
            } while (idx < chars.size)
            table[count++] = String(chars).intern()
            pos += length
            if (pos >= packed.length) {
                return count
            }
            // The next chunk length is the char code itself, so a chunk can be up to 65535 chars
            // long.
            length = packed[pos].code
            pos++
        }
    }

    // Decrypts and caches an entry of the encrypted string table
    private fun decrypt(index: Int, key: Int, salt: Int): String {
        // The masked result selects one of 24 slots, so every index and salt pair passed in must
        // map into 0..23.
        val slot = (index xor salt xor 0x3f42) and 0xffff
        if (decryptedStrings[slot] == null) {
            val chars = encryptedStrings[slot]!!.toCharArray()
            // The low byte of the first stored char picks a shift from the 256-entry table; both
            // starting keys are reduced by it modulo 256.
            val shift = stringKeyTable[chars[0].code and 0xff]
            val mixed = key xor salt
            // Example: a low byte of 10 in mixed with a shift of 30 gives -20, which wraps to 236.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions use separate keys. After each char, its key is rotated right
            // by 3 within 8 bits and mixed with the char just decoded, so every char depends on
            // earlier ones of the same parity. Example: key 1 rotates to 32.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // Interned and stored, so later calls for the same slot return the cached string
            // without decoding again; key and salt are ignored once the slot is filled.
            decryptedStrings[slot] = String(chars).intern()
        }
        return decryptedStrings[slot]!!
    }
}
