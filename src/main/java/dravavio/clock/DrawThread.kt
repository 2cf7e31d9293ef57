package dravavio.clock

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.SeekBar
import java.util.Calendar
import java.util.Date
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * One full turn in radians.
 */
private val TAU = 2 * PI

class DrawThread(
    private val ctx: ClockActivity,
    private val ww: Int,
    private val wh: Int,
    private val preference: SharedPreferences
): Thread() {
    private val paint = Paint().apply {
        textSize = 50f
        isFakeBoldText = true
    }
    private var bgColor = Color.DKGRAY
    private val tickColor = Color.WHITE

    private val scale = 0.5f
    private lateinit var bitmap: Bitmap

    /**
     * For example, on a 1080x1920 surface: 1080 * 0.9 / 2 = 486 px.
     */
    private val tickRadius = min(ww, wh) * 0.9f / 2
    /**
     * For example, on the same surface: 1080 * 0.35 / 2 = 189 px.
     */
    private val handSize = min(ww, wh) * 0.35f / 2
    private var now = System.currentTimeMillis()

    /**
     * Progress 0..255 maps to a grey background, from black to white.
     */
    private val seek = SeekBar(ctx).apply {
        max = 255
        progress = 0
        setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                bgColor = Color.argb(255, progress, progress, progress)
                repaint()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekbBar: SeekBar?) {}
        })
    }

    //alarm time
    private var time: Calendar = run {
        val calendar = Calendar.getInstance()
        calendar.time = Date(preference.getLong("time", 0))
        calendar
    }

    private var alarmState = preference.getInt("alarmState", AlarmState.OFF.ordinal)

    private fun storeEnabled(enabled: Boolean) {
        val editor = preference.edit()
        editor.putInt("alarmState",
            if (enabled) AlarmState.SET.ordinal else AlarmState.OFF.ordinal)
        editor.apply()
    }

    /**
     * Any state other than OFF counts as enabled. The setter only writes preferences, so the
     * getter changes after run reloads alarmState.
     */
    private var enabled: Boolean
        get() = alarmState != AlarmState.OFF.ordinal
        set(enabled) {
            storeEnabled(enabled)
        }

    init {
        now -= 1000 * 60 * 60

        val params = FrameLayout.LayoutParams(ww, wh)
        seek.layoutParams = params

        paint.color = Color.WHITE
    }

    private fun init(width: Int, height: Int) {
        bitmap = Bitmap.createBitmap((ww*scale).toInt(), (wh*scale).toInt(), Bitmap.Config.ARGB_8888)
        repaint()

        // When no alarm time is stored, an alarm is scheduled 20 seconds from now.
        if (preference.getLong("time", 0) == 0L) {
            ctx.setTimer(System.currentTimeMillis()+20000)
        }
    }

    fun repaint() {
        //draw to bitmap
        val canvas = Canvas(bitmap)

        fun drawHand(color: Int, time: Int, weight: Float, timeDiv: Int, length: Float) {
            // This is the fraction of a turn. For example, 45000 with a timeDiv of 60000 gives
            // 0.75, so the hand points left.
            val t = (time/timeDiv.toFloat())%1f
            paint.color = color
            paint.strokeWidth = weight
            drawLine(paint, canvas, 0.5f, length, (TAU*t).toFloat())
        }

        fun drawProp(color: Int, prop: Float) {
            paint.color = color
            paint.style = Paint.Style.FILL
            // 270° is 12 o'clock in Canvas angles, and the arc sweeps clockwise by prop of a full
            // circle.
            canvas.drawArc(((ww - tickRadius*2)/2), (wh - tickRadius*2)/2, tickRadius*2, tickRadius*2,
                270f, 360f * prop, true, paint)
            paint.style = Paint.Style.STROKE
        }

        //bg
        canvas.drawRect(0f, 0f, ww.toFloat(), wh.toFloat(), object: Paint() {init {color = bgColor}})

        now = System.currentTimeMillis()

        //ticks
        for (i in 0 until 12) {
            // Every third tick (12, 3, 6 and 9) is drawn thicker.
            paint.strokeWidth = if (i%3==0) 10f else 5f
            drawLine(paint, canvas, 0.9f, 1f, TAU.toFloat()*i/12f)
        }

        //PM marks
        if (time.get(Calendar.HOUR_OF_DAY) >= 12) {
            drawProp(tickColor, ((time.get(Calendar.HOUR) - 1000f * 60f)/(1000f*60f*60f)))
        }

        drawHand(Color.WHITE, now.toInt(), 5f, 1000*15, handSize)//seconds
        drawHand(Color.WHITE, now.toInt(), 15f, 1000*60, handSize-10)//minutes
        drawHand(Color.WHITE, now.toInt(), 35f, 1000*60, handSize/2)//minutes
        drawHand(Color.WHITE, now.toInt(), 25f, 1000*60*60, handSize/3*2)//hours

        //alarm hand
        if (enabled) {
            // One turn per day, using UTC hours of timeInMillis. For example, 6 hours into the day
            // gives a quarter turn, pointing right.
            drawLine(paint, canvas, 1f, 1f, TAU.toFloat()*((time.timeInMillis/3600000f)%24f)/24f)
        }

        paint.style = Paint.Style.STROKE
        canvas.drawCircle((ww/2).toFloat(), (wh/2).toFloat(), (tickRadius-20), paint)
        paint.style = Paint.Style.FILL
        canvas.drawCircle((ww/2).toFloat(), (wh/2).toFloat(), 20f, paint)

        ctx.update(bitmap)
    }

    override fun run() {
        // State and time are reread every second because the receiver and touch handling write
        // them elsewhere. The loop ends only when interrupted during sleep.
        while (true) {
            now = System.currentTimeMillis()
            alarmState = preference.getInt("alarmState", AlarmState.OFF.ordinal)
            time.time = Date(preference.getLong("time", 0))

            // Moves from SET to ARMED within the hour before the alarm; since SET is then no
            // longer the state, this writes once.
            if (now >= time.timeInMillis-1000*60*60 && enabled && alarmState == AlarmState.SET.ordinal) {
                //alarm armed
                val pref = ctx.getSharedPreferences("clock", Context.MODE_PRIVATE)
                val editor = pref.edit()
                editor.putInt("alarmState", AlarmState.ARMED.ordinal)
                editor.apply()
            }

            repaint()

            try {
                sleep(1000)
            } catch (e: InterruptedException) {
                break
            }
        }
    }

    /**
     * a and b are fractions of tickRadius from the centre. Angle 0 points to 12 o'clock and grows
     * clockwise, because y points down.
     */
    private fun drawLine(paint: Paint, canvas: Canvas, a: Float, b: Float, angle: Float) {
        val innerX = (ww/2+a*tickRadius*sin(angle)).toFloat()
        val innerY = (wh/2+a*tickRadius*-cos(angle)).toFloat()
        val outerX = (ww/2+b*tickRadius*sin(angle)).toFloat()
        val outerY = (wh/2+b*tickRadius*-cos(angle)).toFloat()
        canvas.drawLine(innerX, innerY, outerX, outerY, paint)
    }

    fun onTouch(ev: MotionEvent): Boolean {
        ev.run {
            val margin = 50
            val angle = atan2(
                (margin + (wh - margin)/2f - y).toDouble(),
                (margin + (ww - margin)/2f - x).toDouble())
            time.timeInMillis = (angle / TAU * 1000f * 60f * 60f).toLong()
            // Persisted at once, because run reloads time from preferences every second and would
            // otherwise revert the change.
            with (preference.edit()) {
                putLong("time", time.timeInMillis)
                apply()
            }
            repaint()
        }
        return true
    }
}
