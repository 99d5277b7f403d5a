// Stand-in for LiteCommon's IOUtils (com.litesuits.common.io): a plain stream copy.
package com.litesuits.common.io

import java.io.InputStream
import java.io.OutputStream

object IOUtils {
    /** Copies [input] to [output] without closing either; returns the bytes copied, or -1 past Int.MAX_VALUE. */
    fun copy(input: InputStream, output: OutputStream): Int {
        val count = input.copyTo(output)
        return if (count > Int.MAX_VALUE) -1 else count.toInt()
    }
}
