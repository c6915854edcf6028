package app.animated

/** A node holding the value an [Animation] drives. */
public open class ValueAnimatedNode(@JvmField var value: Double = 0.0) : AnimatedNode() {
  override val name: String
    get() = "ValueAnimatedNode"
}
