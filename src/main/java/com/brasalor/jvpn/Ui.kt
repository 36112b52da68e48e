package com.brasalor.jvpn

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Holds the shared colour palette and small factories for building views in code. dp turns
 * density-independent units into whole pixels for the current screen. rounded, pillButton and the
 * spacers use it, so their sizes scale with display density. txt and pillButton return configured
 * widgets, and the spacers carry LinearLayout parameters, so they only lay out correctly inside a
 * LinearLayout.
 */
object Ui {
    // palette
    val BG = Color.rgb(6, 10, 9)
    val SURFACE = Color.rgb(16, 22, 20)
    val SURFACE2 = Color.rgb(20, 27, 24)
    val BORDER = Color.rgb(34, 48, 42)
    val TEXT = Color.rgb(242, 245, 243)
    val SUB = Color.rgb(157, 179, 168)
    val MUTED = Color.rgb(95, 114, 104)
    val GREEN = Color.rgb(46, 204, 143)
    val GREEN_DEEP = Color.rgb(27, 168, 108)
    val ON_GREEN = Color.rgb(4, 21, 12)
    val GOLD = Color.rgb(245, 197, 66)
    val GOLD_BG = Color.rgb(28, 26, 18)
    val RED = Color.rgb(255, 90, 90)
    val WHITE = Color.WHITE

    /**
     * toInt truncates the result. For example, 1 dp at density 2.625 gives 2.625 pixels, which
     * becomes 2.
     */
    fun dp(ctx: Context, v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics
    ).toInt()

    fun txt(ctx: Context, text: String, sp: Float, color: Int, bold: Boolean = false,
            gravity: Int = Gravity.START): TextView = TextView(ctx).apply {
        this.text = text
        // This setter interprets the value in sp, so the text follows the user's font scale.
        textSize = sp
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        this.gravity = gravity
    }

    fun rounded(color: Int, radiusDp: Int, ctx: Context, borderColor: Int? = null) =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            cornerRadius = dp(ctx, radiusDp).toFloat()
            // The 1 dp border is drawn only when borderColor is given; otherwise the shape is
            // plain fill.
            if (borderColor != null) setStroke(dp(ctx, 1), borderColor)
        }

    fun pillButton(ctx: Context, label: String, bg: Int, fg: Int, onClick: () -> Unit): Button =
        Button(ctx).apply {
            text = label
            setTextColor(fg)
            textSize = 19f
            typeface = Typeface.DEFAULT_BOLD
            // Keeps the label's case as written instead of the default all-caps button text.
            isAllCaps = false
            // A 40 dp corner radius gives fully rounded ends on buttons up to about 80 dp tall.
            background = rounded(bg, 40, ctx)
            setOnClickListener { onClick() }
        }

    fun vspace(ctx: Context, hDp: Int) = View(ctx).apply {
        // The width is one pixel and the height is hDp, so in a vertical LinearLayout this only
        // adds vertical gap.
        layoutParams = LinearLayout.LayoutParams(
            1, dp(ctx, hDp)
        )
    }

    fun weightSpacer(ctx: Context, weight: Float) = View(ctx).apply {
        // Zero size with a weight makes the view take a share of the layout's leftover space. Two
        // spacers of weight 1 split that space equally.
        layoutParams = LinearLayout.LayoutParams(0, 0, weight)
    }
}
