package dev.fenravio.inklet

import androidx.compose.ui.unit.Dp
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

internal data class PenPoint(val x: Double, val y: Double)

internal data class PenStroke(val points: List<PenPoint>, val closed: Boolean)

internal data class RoughOptions(val seed: Int, val roughness: Double, val boil: Double, val variant: Int = 0)

// Hand-drawn strokes in dp. Each point strays by the seed's wobble, shared by all variants, plus its
// variant's jitter of up to boil / 2. Example: roughness 1 and boil 1 stray up to 2.1 + 0.5 dp.
internal object Rough {
  private const val VARIANTS = 4

  // The longest gap between two points, so long edges waver too.
  private const val STEP = 16.0

  fun variants(options: RoughOptions, block: (RoughOptions) -> List<PenStroke>) =
    if (options.boil == 0.0) listOf(block(options)) else List(VARIANTS) { block(options.copy(variant = it)) }

  fun roundedRect(x: Double, y: Double, w: Double, h: Double, cornerRadius: Dp, opts: RoughOptions): List<PenStroke> {
    val r = min(cornerRadius.value.toDouble(), min(w, h) / 2)
    // Four-point quarter arcs, clockwise from the bottom right one (0° to 90°).
    val corners = listOf(x + w - r to y + h - r, x + r to y + h - r, x + r to y + r, x + w - r to y + r)
    return listOf(Pen(opts).stroke(corners.flatMapIndexed { i, (cx, cy) -> arc(cx, cy, r, r, i * 3..i * 3 + 3, 12) }, true))
  }

  fun ellipse(cx: Double, cy: Double, rx: Double, ry: Double, opts: RoughOptions) =
    listOf(Pen(opts).stroke(arc(cx, cy, rx, ry, 0 until 16, 16), true))

  fun line(x1: Double, y1: Double, x2: Double, y2: Double, opts: RoughOptions) =
    listOf(Pen(opts).stroke(listOf(PenPoint(x1, y1), PenPoint(x2, y2)), false))

  fun checkmark(x: Double, y: Double, w: Double, h: Double, opts: RoughOptions) =
    listOf(Pen(opts).stroke(listOf(PenPoint(x, y + h * 0.55), PenPoint(x + w * 0.35, y + h), PenPoint(x + w, y)), false))

  fun dot(cx: Double, cy: Double, r: Double, opts: RoughOptions) = ellipse(cx, cy, r, r, opts)

  // A zigzag between the bottom and top edges, turning every 8 dp.
  fun scribble(x: Double, y: Double, w: Double, h: Double, opts: RoughOptions) =
    listOf(Pen(opts).stroke(List(ceil(w / 8).toInt() + 1) { PenPoint(min(x + it * 8, x + w), y + h * (it % 2)) }, false))

  // The points at the given steps of an ellipse cut into `steps`.
  private fun arc(cx: Double, cy: Double, rx: Double, ry: Double, range: IntRange, steps: Int) =
    range.map { PenPoint(cx + rx * cos(it * 2 * PI / steps), cy + ry * sin(it * 2 * PI / steps)) }

  private class Pen(private val opts: RoughOptions) {
    private val base = Random(opts.seed)
    private val jitter = Random(opts.seed * 31 + opts.variant + 1)

    // Example: with STEP 16, a 40 dp edge splits into three 13.3 dp pieces before the wobble.
    fun stroke(points: List<PenPoint>, closed: Boolean): PenStroke {
      val split = (if (closed) points + points[0] else points).zipWithNext { a, b ->
        val n = ceil(hypot(b.x - a.x, b.y - a.y) / STEP).toInt().coerceAtLeast(1)
        List(n) { PenPoint(a.x + (b.x - a.x) * it / n, a.y + (b.y - a.y) * it / n) }
      }.flatten() + if (closed) emptyList() else listOf(points.last())
      return PenStroke(split.map { jitter.nudge(base.nudge(it, opts.roughness * 2.1), opts.boil / 2) }, closed)
    }

    private fun Random.nudge(point: PenPoint, max: Double): PenPoint {
      val angle = nextDouble() * 2 * PI
      val length = nextDouble() * max
      return PenPoint(point.x + cos(angle) * length, point.y + sin(angle) * length)
    }
  }
}
