package dravavio.clock

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.view.SurfaceView
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Robolectric, the app's host here, launches ClockActivity as the launcher would; this
 * class then does the window system's part, which Robolectric's SurfaceView does not: it calls the
 * holder's callbacks at a phone's size, lets the clock run two seconds and writes the frame that
 * DrawThread last handed to ClockActivity.update to target/clock.png. Run by
 * `mvn -B test -Dtest=ClockStart`; the normal test run does not pick it up.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClockStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(ClockActivity::class.java).setup().get()
        val surfaceView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as SurfaceView
        val holder = shadowOf(surfaceView).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        holder.emitSurfaceChanged(PixelFormat.RGB_565, 1080, 1920)
        Thread.sleep(2000)
        val frame = ClockActivity::class.java.getDeclaredField("bitmap")
            .apply { isAccessible = true }.get(activity) as Bitmap
        File("target/clock.png").outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
