/*
 * Models a tree node whose child list is created on the first addChild. Adding or removing a child
 * calls that child's onAttached or onDetached hook with this node as parent, and describe appends
 * the space-joined children to the name.
 */
package app.animated

public abstract class AnimatedNode {
  @JvmField var children: MutableList<AnimatedNode>? = null
  @JvmField var index: Int = 0
  @JvmField var depth: Int = 0
  @JvmField var tag: Int = -1

  public abstract val name: String

  public open fun onAttached(parent: AnimatedNode) {}

  public open fun onDetached(parent: AnimatedNode) {}

  public open fun onReset() {}

  public fun addChild(child: AnimatedNode) {
    children = (children ?: ArrayList(1)).apply { add(child) }
    child.onAttached(this)
  }

  public fun removeChild(child: AnimatedNode) {
    // With no list yet, removal does nothing and onDetached is not called.
    children?.let {
      child.onDetached(this)
      it.remove(child)
    }
  }

  public fun describe(): String {
    val childNames = children?.joinToString(" ")
    return name +
      if (childNames.isNullOrBlank()) {
        ""
      } else {
        " children: $childNames"
      }
  }

  public companion object

}
