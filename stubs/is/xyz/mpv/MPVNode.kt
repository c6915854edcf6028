// Stand-in for libmpv's node value (is.xyz.mpv.MPVNode): a string, integer, double, flag, array or map.
package `is`.xyz.mpv

class MPVNode internal constructor(private val value: Any?) {
    fun asString(): String? = value as? String

    fun asInt(): Long? = value as? Long

    fun asBoolean(): Boolean? = value as? Boolean

    @Suppress("UNCHECKED_CAST")
    fun asArray(): Array<MPVNode>? = (value as? List<MPVNode>)?.toTypedArray()

    /** The map entry [key], or null when this is no map or has no such entry. */
    operator fun get(key: String): MPVNode? = (value as? Map<*, *>)?.get(key) as? MPVNode

    internal companion object {
        /** A node for a plain value: Int becomes an integer node, lists and maps become nested nodes. */
        fun of(v: Any?): MPVNode = when (v) {
            is MPVNode -> v
            is Int -> MPVNode(v.toLong())
            is Float -> MPVNode(v.toDouble())
            is List<*> -> MPVNode(v.map { of(it) })
            is Map<*, *> -> MPVNode(v.entries.associate { (k, x) -> k.toString() to of(x) })
            else -> MPVNode(v)
        }
    }
}
