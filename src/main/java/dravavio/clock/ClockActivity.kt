/*
 * Full-screen host for the clock. It owns a SurfaceView and runs one DrawThread sized to that
 * surface. It copies each bitmap the thread passes to update onto the surface. Touches go to the
 * thread, and setTimer and cancelTimer forward alarm scheduling to an AlarmReceiver.
 */
package dravavio.clock

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import java.io.OutputStream
import java.io.PrintStream
import android.content.SharedPreferences

class ClockActivity: AppCompatActivity(), SurfaceHolder.Callback {
    private val blackFill = Paint()
    private var bitmap: Bitmap? = null
    private var drawThread: DrawThread? = null
    private val alarm = AlarmReceiver()
    private lateinit var preference: SharedPreferences
    private lateinit var surfaceView: SurfaceView

    init {
        blackFill.color = Color.BLACK
        blackFill.style = Paint.Style.FILL
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Stops the render loop and drops the last frame, so drawBitmap returns early until update
        // supplies a new one.
        drawThread?.interrupt()
        bitmap = null
    }

    /**
     * Called from DrawThread, so the surface is locked and posted on that thread.
     */
    fun update(bitmap: Bitmap) {
        this.bitmap = bitmap
        drawBitmap()
    }

    private fun drawBitmap() {
        drawBitmap(surfaceView.holder)
    }

    private fun drawBitmap(holder: SurfaceHolder) {
        if (this.bitmap == null) return
        // lockCanvas returns null when the surface cannot be drawn to; that frame is skipped.
        holder.lockCanvas()?.apply {
            bitmap?.let { drawBitmap(it, 0f, 0f, null) }
            holder.unlockCanvasAndPost(this)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Each size change replaces the thread, because DrawThread lays out its face and allocates
        // its bitmaps from the width and height it is constructed with.
        if (drawThread?.isAlive == true) drawThread?.interrupt()
        drawThread = DrawThread(this, width, height, preference)
        drawThread?.start()
        // Asks for a frame now rather than waiting for the thread's one-second tick.
        drawThread?.repaint()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen is kept on for as long as this window is shown.
        this.window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        //capture System.out and print to android log
        val stream: OutputStream = object: OutputStream() {
            var sb: StringBuilder = StringBuilder()
            // Collects bytes as chars until a newline, then logs the finished line at error level
            // under the "Clock" tag.
            override fun write(c: Int) {
                val ch = c.toChar()
                if (ch == '\n') {
                    Log.e("Clock", sb.toString())
                    sb = StringBuilder()
                } else sb.append(ch)
            }
        }
        val printStream = PrintStream(stream)
        System.setOut(printStream)

        preference = getSharedPreferences("clock", MODE_PRIVATE)

        surfaceView = SurfaceView(this)
        surfaceView.setOnTouchListener { _, event ->
            drawThread?.onTouch(event) ?: true
        }
        surfaceView.holder.addCallback(this)
        setContentView(surfaceView)
    }

    fun setTimer(time: Long) = alarm.setAlarm(this, time)

    fun cancelTimer() = alarm.cancelAlarm(this)
}
