package app.dorlanex.launcher.data

import kotlin.text.Charsets

/**
 * Refuses a library for the wrong processor before the loader does.
 */
object ElfCheck {
    const val HEADER_BYTES = 20

    const val ARM = 40
    const val AARCH64 = 183
    const val X86_64 = 62

    /** The machine for a nativeLibraryDir, named by its ABI directory. */
    fun machineFor(nativeLibraryDir: String): Int = when (nativeLibraryDir.substringAfterLast('/')) {
        "arm" -> ARM
        "x86_64" -> X86_64
        else -> AARCH64
    }

    /** The user-facing problem, or null when the header is acceptable. */
    fun problem(head: ByteArray, machine: Int): String? {
        // Twenty bytes reach e_machine at offsets 18-19, the last field read.
        val elf = head.size >= HEADER_BYTES && head[0] == 0x7f.toByte() &&
            String(head, 1, 3, Charsets.US_ASCII) == "ELF"
        if (!elf) {
            return "This is not a library file.  Choose the libgame .so file made by " +
                "tools/build-game.sh."
        }

        fun u16(pos: Int) = (head[pos].toInt() and 0xff) or ((head[pos + 1].toInt() and 0xff) shl 8)

        // Class byte 1 means 32-bit, 2 means 64-bit; only arm is 32-bit here.
        val wordSize = if (machine == ARM) 1 else 2
        // Type 3 at offset 16 is a shared object.
        val sharedLibrary = head[5] == 1.toByte() && u16(16) == 3
        if (!sharedLibrary) return "This file is not a shared library."
        if (u16(18) != machine || head[4] != wordSize.toByte()) {
            return "This library was built for a different processor than this app.  " +
                "Build it on this phone."
        }
        return null
    }
}
