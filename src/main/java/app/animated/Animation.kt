package app.animated

import com.facebook.react.bridge.ReadableMap

/** An animation driving [target]'s value, advanced once per frame until [finished]. */
public abstract class Animation {
  @JvmField var finished: Boolean = false
  @JvmField var target: ValueAnimatedNode? = null

  public abstract fun configure(config: ReadableMap)

  public abstract fun advance(timeNanos: Long)
}
