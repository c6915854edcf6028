/*
 * Moves a target value along an exponential decay curve, one frame per advance call. configure
 * resets timing and reads an optional iteration count, where -1 repeats endlessly and 0 finishes
 * at once. The first advance after a reset fixes the start time and origin.
 */
package app.animated

import com.facebook.react.bridge.ReadableMap
import kotlin.math.abs
import kotlin.math.exp

public class DecayAnimation(config: ReadableMap) : Animation() {
  private var velocity: Double = 0.0
  private var deceleration: Double = 0.0
  private var origin: Double = 0.0
  private var current: Double = 0.0
  private var startTime: Long = -1
  private var iterations: Int = 1
  private var iterationCount: Int = 1

  init {
    configure(config)
  }

  override fun configure(config: ReadableMap) {
    this.velocity = config.getDouble("velocity")
    this.deceleration = config.getDouble("deceleration")

    // Reset to initial state
    startTime = -1
    origin = 0.0
    current = 0.0

    // Iterations
    iterations = if (config.hasKey("iterations")) config.getInt("iterations") else 1
    iterationCount = 1

    finished = iterations == 0
  }

  override fun advance(timeNanos: Long) {
    val target = this.target ?: throw IllegalArgumentException("Animated value should not be null")
    val timeMs = timeNanos / 1000000
    if (startTime == -1L) {
      startTime = timeMs - 16
      if (origin == current) {
        // Start from the target's current value unless an origin differs from it,
        // in which case the target is moved to the origin
        origin = target.value
      } else {
        target.value = origin
      }
      current = target.value
    }
    // Elapsed milliseconds sit in the exponent, so the value approaches origin + velocity / (1 -
    // deceleration); velocity 1 with deceleration 0.998 tends to origin + 500.
    val value =
      origin +
        velocity /
          (1.0 - deceleration) *
          (1.0 - exp(-(1.0 - deceleration) * (timeMs - startTime)))

    // A step under 0.1 counts as settled; clearing startTime makes the next frame restart from the
    // fixed origin.
    if (abs(current - value) < 0.1) {
      if (iterations != -1 && iterationCount >= iterations) {
        finished = true
        return
      }
      startTime = -1
      iterationCount++
    }

    current = value
    target.value = value
  }
}
