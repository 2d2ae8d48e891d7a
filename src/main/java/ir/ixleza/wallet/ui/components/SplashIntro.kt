/*
 * Draws an animated splash screen: a vertical gradient background, a pulsing radial bloom,
 * drifting particles, a centred logo with a sweeping glint, two pulsing dots, a shimmering title,
 * an underline, a tagline and a bottom progress bar. Two kinds of animation drive it. A one-shot
 * coroutine sequence moves a set of Animatable values from 0 (or 0.55 for scale) to 1 at staggered
 * start times, and these gate the entrance of each element. Six infinite transitions feed the
 * looping effects, each multiplied with or layered over the entrance values. titleShimmerBrush
 * turns one loop phase into gradient stops for the title text.
 */
package ir.ixleza.wallet.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Palette shared by every layer below. The background pair forms the vertical gradient, and the
 * others tint the bloom, the particles, the dots, the glint, the shimmer and the bar.
 */
private val SplashBgTop = Color(0xFFF7FAF9)
private val SplashBgBottom = Color(0xFFE9F3EF)
private val SplashEmerald = Color(0xFF0C7569)
private val SplashGold = Color(0xFFC5A87C)
private val SplashGoldLight = Color(0xFFEBD9A2)
private val SplashKaren = Color(0xFF00A693)
private val SplashNila = Color(0xFF4A5FC1)
private val SplashMuted = Color(0xFF5C6B68)

// drifting particle palette (emerald + gold + nila)
private val ParticleColors = listOf(SplashEmerald, SplashGold, SplashNila)

/**
 * Takes only a modifier and keeps all state internally. Entrance values start hidden and are only
 * read inside graphicsLayer blocks, size fractions or draw lambdas, so each element appears as its
 * own Animatable reaches 1.
 */
@Composable
fun SplashIntro(modifier: Modifier = Modifier) {
    val logoScale = remember { Animatable(0.55f) }
    val logoAlpha = remember { Animatable(0f) }
    val dotKaren = remember { Animatable(0f) }
    val dotNila = remember { Animatable(0f) }
    val titlePos = remember { Animatable(0f) }
    val underline = remember { Animatable(0f) }
    val tagAlpha = remember { Animatable(0f) }
    val barAlpha = remember { Animatable(0f) }

    // scripted one-shot sequence
    LaunchedEffect(Unit) {
        launch { logoAlpha.animateTo(1f, tween(500)) }
        launch { logoScale.animateTo(1f, spring(dampingRatio = 0.72f, stiffness = 180f)) }
        launch {
            // A damping ratio of 0.55 is underdamped, so the dot overshoots past full size before
            // settling, giving a pop.
            delay(120); dotKaren.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 380f))
        }
        launch {
            delay(240); dotNila.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 380f))
        }
        launch {
            delay(400); titlePos.animateTo(1f, spring(dampingRatio = 0.7f, stiffness = 240f))
        }
        launch { delay(560); underline.animateTo(1f, tween(500, easing = EaseOutCubic)) }
        launch { delay(600); tagAlpha.animateTo(1f, tween(500)) }
        launch { delay(240); barAlpha.animateTo(1f, tween(300)) }
    }

    // continuous ambient loop — folds mesh + particles + coin shine + dot pulse + shimmer + bar
    val infinite = rememberInfiniteTransition(label = "splashLoop")
    // With Reverse, the value goes 0 to 1 to 0, so one full glow cycle takes 3000 ms. The Restart
    // loops below jump from 1 back to 0 instead.
    val glow by infinite.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(1500, easing = LinearEasing), RepeatMode.Reverse),
        label = "glow"
    )
    val coinShine by infinite.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Restart),
        label = "coinGlint"
    )
    val dotPulse by infinite.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Reverse),
        label = "dotPulse"
    )
    val shimmer by infinite.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(2000, easing = LinearEasing), RepeatMode.Restart),
        label = "titleSweep"
    )
    val barSweep by infinite.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart),
        label = "barSweep"
    )
    // A 45 s phase shared by every particle. Each particle scales it by its own speed and sway
    // frequency, so they never move in lockstep.
    val drift by infinite.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(45000, easing = LinearEasing), RepeatMode.Restart),
        label = "drift"
    )

    // (1 - cos(t·π))/2 eases t from 0..1 into a smooth 0..1, so the bloom alpha stays in
    // 0.06..0.14. For example, glow 0.5 gives 0.5 eased, and 0.06 + 0.04 = 0.10.
    val meshAlpha = 0.06f + ((1 - cos(glow * PI)) * 0.5f).toFloat() * 0.08f
    val pulseK = ((1 - cos(dotPulse * PI)) * 0.5f).toFloat()
    val karenScale = 1f + pulseK * 0.12f
    // Both scales use the same pulseK: at pulseK 0 the first dot is 1.0 and the second 1.12, and
    // at pulseK 1 they swap, so one grows while the other shrinks.
    val nilaScale = 1.12f - pulseK * 0.12f      // counterphase

    // seeded once
    val particles = remember {
        // A fixed seed inside remember gives the same 14 particles on every launch and keeps them
        // across recompositions.
        val rnd = Random(427)
        // i % 3 cycles the colours in order, so with 14 particles the first two colours get five
        // each and the third gets four.
        List(14) { i ->
            SplashParticle(
                x0 = rnd.nextFloat() * 0.88f + 0.06f,
                y0 = rnd.nextFloat(),
                speed = 0.05f + rnd.nextFloat() * 0.13f,   // screen heights per loop (slow, >40s)
                radiusDp = 1.5f + rnd.nextFloat() * 2.5f,
                alpha = 0.15f + rnd.nextFloat() * 0.3f,
                color = ParticleColors[i % ParticleColors.size],
                swayAmp = 0.012f + rnd.nextFloat() * 0.03f,
                swayFreq = 0.5f + rnd.nextFloat() * 1.5f,
                phase = rnd.nextFloat()
            )
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(SplashBgTop, SplashBgBottom)))
    ) {
        // 1) ambient gradient mesh: pulsing radial bloom
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(listOf(SplashEmerald.copy(alpha = meshAlpha), Color.Transparent))
                )
        )

        // 2) drifting particles (slow upward drift + gentle sway, looped by `drift`)
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            particles.forEach { p ->
                val rise = (p.y0 - drift * p.speed).let { ((it % 1f) + 1f) % 1f }
                // Horizontal position is a sine wobble around x0 in fractions of width. x0 lies in
                // 0.06..0.94 and the amplitude is at most 0.042, so circles stay inside the
                // canvas.
                val sway = p.x0 + p.swayAmp * sin(2f * PI * (drift * p.swayFreq + p.phase)).toFloat()
                drawCircle(
                    color = p.color,
                    radius = p.radiusDp.dp.toPx(),
                    center = Offset(sway * w, rise * h),
                    alpha = p.alpha
                )
            }
        }

        // 3) brand
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // logo + flat-vector coin glint (diagonal highlight sweep across the logo)
            Box(
                modifier = Modifier
                    .size(116.dp)
                    .graphicsLayer {
                        // Scale and alpha are read inside the layer block, so the whole logo box,
                        // glint included, grows and fades in together.
                        scaleX = logoScale.value; scaleY = logoScale.value; alpha = logoAlpha.value
                    }
            ) {
                IxlezaBrandLogo(size = 116.dp, modifier = Modifier.fillMaxSize())
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .clipToBounds()
                        .drawBehind {
                            // The glint band is 42% of the box width. This overlay is declared
                            // after the logo, so it paints over it, and clipToBounds keeps the
                            // band inside the 116 dp box.
                            val bandW = size.width * 0.42f
                            // start runs from -bandW to width + bandW, so the band is fully off
                            // the left at coinShine 0 and fully off the right at 1. With a 100 px
                            // box, it goes from -42 to 142.
                            val start = -bandW + (size.width + bandW * 2f) * coinShine
                            drawRect(
                                brush = Brush.linearGradient(
                                    0f to Color.Transparent,
                                    0.5f to SplashGold.copy(alpha = 0.35f),
                                    1f to Color.Transparent,
                                    start = Offset(start, 0f),
                                    end = Offset(start + bandW, size.height)
                                )
                            )
                        }
                )
            }

            Spacer(Modifier.height(16.dp))

            // dot pair (pulsing in counterphase)
            Row(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier
                        .size(11.dp)
                        .graphicsLayer { scaleX = dotKaren.value * karenScale; scaleY = dotKaren.value * karenScale }
                        .clip(CircleShape)
                        .background(SplashKaren)
                )
                Box(
                    Modifier
                        .size(11.dp)
                        .graphicsLayer { scaleX = dotNila.value * nilaScale; scaleY = dotNila.value * nilaScale }
                        .clip(CircleShape)
                        .background(SplashNila)
                )
            }

            Spacer(Modifier.height(22.dp))

            // wordmark + gold shimmer sweep
            Text(
                text = "کیف پول الکترونیکی کارنیلا",
                modifier = Modifier.graphicsLayer {
                    // At titlePos 0 the title sits 26 dp lower and is transparent, and at 1 it is
                    // in place. The 0.7 damping spring can briefly overshoot 1, nudging it
                    // slightly above.
                    translationY = 26.dp.toPx() * (1f - titlePos.value)
                    alpha = titlePos.value
                },
                style = TextStyle(
                    brush = titleShimmerBrush(shimmer),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            )

            Spacer(Modifier.height(13.dp))

            // gold underline grows out from centre
            Box(
                Modifier
                    .fillMaxWidth(0.56f * underline.value)
                    .height(1.5.dp)
                    .clip(CircleShape)
                    .background(SplashGold)
            )

            Spacer(Modifier.height(12.dp))

            Text(
                text = "ساخته شده با عشق برای مردم ایران",
                modifier = Modifier.graphicsLayer { alpha = tagAlpha.value },
                color = SplashMuted,
                fontSize = 11.5.sp
            )
        }

        // 4) progress bar: faint track + emerald sweeping segment
        Canvas(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 46.dp)
                .width(120.dp)
                .height(3.dp)
                .graphicsLayer { alpha = barAlpha.value }
                .clip(RoundedCornerShape(2.dp))
        ) {
            // The faint track is drawn first and fills the canvas. Half the height as corner
            // radius gives it fully rounded ends.
            drawRoundRect(
                color = SplashEmerald.copy(alpha = 0.13f),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(size.height / 2f)
            )
            val segW = size.width * 0.4f
            // Same travel formula as the coin glint. The segment is 40% of the 120 dp track and
            // enters from the left edge and leaves past the right, and the clip hides the parts
            // outside.
            val x = -segW + (size.width + segW * 2f) * barSweep
            drawRoundRect(
                brush = Brush.linearGradient(
                    0f to Color.Transparent,
                    0.5f to SplashEmerald,
                    1f to Color.Transparent,
                    start = Offset(x, 0f),
                    end = Offset(x + segW, 0f)
                ),
                topLeft = Offset(x, 0f),
                size = Size(segW, size.height),
                cornerRadius = CornerRadius(size.height / 2f)
            )
        }
    }
}

// sweeping diagonal emerald gradient whose bright stop travels the text
private fun titleShimmerBrush(sweep: Float): Brush {
    // pos spans -0.45..1.45 as sweep goes 0..1. Since the highlight's edges sit 0.16 either side,
    // it starts and ends fully outside the 0..1 gradient range.
    val pos = -0.45f + sweep * 1.9f
    val s1 = (pos - 0.16f).coerceIn(0f, 1f)
    val s2 = pos.coerceIn(0f, 1f)
    val s3 = (pos + 0.16f).coerceIn(0f, 1f)
    val stops = mutableListOf<Pair<Float, Color>>()
    var last = -1f
    // Keeps stops strictly increasing: a clamped stop that ties the previous one is pushed 0.001
    // past it. Any stop at 1 or beyond is dropped, and the closing stop at 1 is added separately.
    fun add(s: Float, c: Color) {
        val cs = if (s > last) s else last + 0.001f
        if (cs < 1f) {
            stops.add(cs to c); last = cs
        }
    }
    // At sweep 0.5, the stops are emerald at 0 and 0.34, light gold at 0.5, and emerald at 0.66
    // and 1. At sweep 0, ties give 0, 0.001, 0.002 and 0.003, so the gold is a hairline. At sweep
    // 1, only the final 1 stop remains, so the text is plain emerald.
    add(0f, SplashEmerald)
    add(s1, SplashEmerald)
    add(s2, SplashGoldLight)
    add(s3, SplashEmerald)
    if (last < 1f) stops.add(1f to SplashEmerald)
    // An end of Offset.Infinite resolves to the far corner of the drawn area, so the gradient runs
    // diagonally across the text's bounds.
    return Brush.linearGradient(*stops.toTypedArray(), start = Offset.Zero, end = Offset.Infinite)
}
