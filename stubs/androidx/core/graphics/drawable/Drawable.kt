// Stand-in for androidx.core.graphics.drawable.toBitmap: draws the Drawable into a new Bitmap of the given size.
package androidx.core.graphics.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable

fun Drawable.toBitmap(width: Int = intrinsicWidth, height: Int = intrinsicHeight): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val old = Rect(bounds)
    setBounds(0, 0, width, height)
    draw(Canvas(bitmap))
    setBounds(old)
    return bitmap
}
