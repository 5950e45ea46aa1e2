/*
 * Tests and a sample renderer for the sketch modifiers and the Rough generators. Compose scenes
 * draw each modifier offscreen, and the tests read the pixel map to check where ink lands, where
 * it must not, how translucent it is and whether later frames differ. The Rough test calls the
 * generators directly with fixed options and compares variants, seeds and bounds. Each scene is
 * closed after use: draw closes its own, and tests that keep a scene close it themselves.
 */
package dev.fenravio.inklet

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.math.hypot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// The README's example: writes a PNG of each sample to args[0].
fun main(args: Array<String>) {
  val samples = listOf<@Composable Modifier.() -> Modifier>(
    { inkletBorder(Color.Black) },
    { inkletSurface(Color.Yellow, Color.Blue, scribble = true) },
    { inkletDecoration(InkletDecoration.Highlight, Color.Magenta) },
    { inkletDecoration(InkletDecoration.Underline, Color.Red) },
    { inkletDecoration(InkletDecoration.Circle, Color.Blue) },
    { sketch(PenShape.Check, Color.Black) },
    { sketch(PenShape.Dot, Color.Black) },
  )
  // Seven 80 dp boxes with 8 dp padding on each side take 96 dp each, so 7 × 96 = 672 wide and 56
  // + 16 = 72 high at density 1.
  val scene = ImageComposeScene(672, 72) {
    InkletTheme(InkletStyle(animate = true)) {
      Row { samples.forEach { Box(Modifier.padding(8.dp).size(80.dp, 56.dp).it()) } }
    }
  }
  File(args[0]).writeBytes(scene.render().encodeToData()!!.bytes)
  scene.close()
}

// Each sketch fills a 100 x 60 scene at density 1, so a dp is a pixel.
class InkletTest {
  private fun scene(style: InkletStyle = InkletStyle(), sketch: @Composable Modifier.() -> Modifier) =
    ImageComposeScene(100, 60) { InkletTheme(style) { Box(Modifier.size(100.dp, 60.dp).sketch()) } }

  private fun ImageComposeScene.pixels(nanos: Long = 0) = render(nanos).toComposeImageBitmap().toPixelMap()

  private fun draw(style: InkletStyle = InkletStyle(), sketch: @Composable Modifier.() -> Modifier) =
    scene(style, sketch).run { pixels().also { close() } }

  /**
   * Passes only if some pixel in x by y has any alpha and no pixel in emptyX by emptyY has any.
   */
  private fun assertInks(x: IntRange, y: IntRange, emptyX: IntRange, emptyY: IntRange, sketch: @Composable Modifier.() -> Modifier) {
    val pixels = draw(sketch = sketch)
    val inked = { xs: IntRange, ys: IntRange -> xs.any { x -> ys.any { y -> pixels[x, y].alpha > 0f } } }
    assertTrue(inked(x, y) && !inked(emptyX, emptyY))
  }

  @Test
  fun borderOutlinesTheBox() = assertInks(0..6, 25..35, 15..85, 15..45) { inkletBorder(Color.Black) }

  @Test
  fun surfaceFillsAndScribblesInside() {
    // Row y = 30 from x 20 to 80 must hold the white fill and at least one other colour, the
    // scribble's ink.
    val row = draw { inkletSurface(Color.White, Color.Black, scribble = true) }.let { p -> (20..80).map { p[it, 30] } }
    assertTrue(Color.White in row && row.any { it != Color.White })
  }

  @Test
  fun decorationsMarkTheirPlace() {
    // At the box centre the highlight's alpha is 0.22 within 0.01, so it is laid on translucent.
    assertEquals(0.22f, draw { inkletDecoration(InkletDecoration.Highlight, Color.Red) }[50, 30].alpha, 0.01f)
    assertInks(40..60, 50..59, 0..99, 0..45) { inkletDecoration(InkletDecoration.Underline, Color.Red) }
    assertInks(0..6, 25..35, 30..70, 20..40) { inkletDecoration(InkletDecoration.Circle, Color.Red) }
  }

  @Test
  fun shapesDrawWhereTheyBelong() {
    // The tick's low point.
    assertInks(30..42, 50..59, 0..25, 0..20) { sketch(PenShape.Check, Color.Black) }
    assertInks(26..34, 25..35, 0..20, 0..59) { sketch(PenShape.Dot, Color.Black) }
  }

  @Test
  fun styleSetsRoughnessAndStrokeWidthOfALine() {
    // Roughness 0 draws the exact line: 6 dp wide at y = 30, it covers rows 27 to 32 alone.
    val line = draw(InkletStyle(roughness = 0.0, strokeWidth = 6.dp)) { sketch(PenShape.Line, Color.Black) }
    assertTrue((0..59).all { y -> (10..90).all { line[it, y].alpha == if (y in 27..32) 1f else 0f } })
  }

  @Test
  fun boilMovesTheSketchOnlyWhenAnimated() {
    for (animate in listOf(false, true)) {
      val scene = scene(InkletStyle(animate = animate)) { inkletBorder(Color.Black) }
      // 200 ms is past one 125 ms frame, so an animated theme shows the next variant then, while a
      // still one renders the same buffer.
      assertEquals(animate, !scene.pixels(0).buffer.contentEquals(scene.pixels(200_000_000).buffer))
      scene.close()
    }
  }

  @Test
  fun randomSeedStaysWhenRecomposed() {
    // neverEqualPolicy makes writing the same colour count as a change, forcing a recomposition;
    // matching buffers then show the sketch kept its seed.
    val ink = mutableStateOf(Color.Black, neverEqualPolicy())
    val scene = scene { inkletBorder(ink.value) }
    val before = scene.pixels().buffer
    ink.value = Color.Black
    assertTrue(before.contentEquals(scene.pixels().buffer))
    scene.close()
  }

  @Test
  fun roughShapesFollowTheSeedAndBoilWithinTheirWobble() {
    val opts = RoughOptions(seed = 1, roughness = 2.0, boil = 1.0)
    // With roughness 2 and boil 1 this is 2 × 2.1 + 1 = 5.2 dp, the margin any point may stray
    // outside the box.
    val wobble = opts.roughness * 2.1 + opts.boil
    // Generators over the box (10, 10) to (90, 50); the first two are closed outlines.
    listOf<(RoughOptions) -> List<PenStroke>>(
      { Rough.roundedRect(10.0, 10.0, 80.0, 40.0, 12.dp, it) },
      { Rough.ellipse(50.0, 30.0, 40.0, 20.0, it) },
      { Rough.line(10.0, 50.0, 90.0, 50.0, it) },
      { Rough.checkmark(10.0, 10.0, 80.0, 40.0, it) },
      { Rough.scribble(10.0, 10.0, 80.0, 40.0, it) },
    ).forEachIndexed { index, shape ->
      val variants = Rough.variants(opts, shape)
      // The same seed gives equal stroke lists, as each Pen reseeds its Random; seed 2 gives
      // different ones.
      assertTrue(variants == Rough.variants(opts, shape) && variants != Rough.variants(opts.copy(seed = 2), shape))
      // A boil of 0 yields a single variant; any other boil yields several.
      assertTrue(variants.size > 1 && Rough.variants(opts.copy(boil = 0.0), shape).size == 1)
      variants.zipWithNext { a, b ->
        assertTrue(a != b && a[0].closed == index < 2)
        // Neighbouring variants share the seed's wobble and each adds at most boil / 2 of jitter,
        // so matching points lie at most boil apart.
        a[0].points.zip(b[0].points) { p, q -> assertTrue(hypot(p.x - q.x, p.y - q.y) <= opts.boil) }
      }
      variants.flatten().flatMap { it.points }.forEach { assertTrue(it.x in 10 - wobble..90 + wobble && it.y in 10 - wobble..50 + wobble) }
    }
  }
}
