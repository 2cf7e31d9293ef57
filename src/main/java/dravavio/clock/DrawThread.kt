/*
 * Draws an analog clock with alarm and stopwatch controls on a background thread. DrawThread wakes
 * every second, or sooner when repaint notifies it. It draws into one of two bitmaps and passes
 * each frame to ClockActivity.update. Alarm and stopwatch state lives in the shared "clock"
 * preferences (alarmState, alarmTime, stopWatchOn, stopWatchStart); onTouch writes these keys, and
 * AlarmReceiver sets TRIGGERED when the alarm fires. Tapping the alarm box moves OFF to SET to
 * ARMED to OFF, and the red alarm hands can be dragged only while the state is SET.
 * SimpleDrawThread is a simpler single-bitmap clock that stores its alarm under "time".
 */
package dravavio.clock

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.SeekBar
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

private val TAU = 2 * PI

/**
 * Single-bitmap clock that reads and writes the alarm time under the "time" preference key and
 * promotes SET to ARMED itself in run.
 */
class SimpleDrawThread(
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

    private lateinit var bitmap: Bitmap

    /**
     * tickRadius is 45% of the shorter side, so the tick ring spans 90% of it; drawLine measures
     * its a and b fractions against this radius.
     */
    private val tickRadius = min(ww, wh) * 0.9f / 2
    private val handSize = min(ww, wh) * 0.35f / 2
    private var now = System.currentTimeMillis()

    /**
     * Progress sets a grey background level: progress 128 gives argb(255, 128, 128, 128).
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

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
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
        init(ww, wh)
    }

    private fun init(width: Int, height: Int) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        repaint()

        // With no stored alarm time, schedules an alarm 20 seconds from now.
        if (preference.getLong("time", 0) == 0L) {
            ctx.setTimer(System.currentTimeMillis()+20000)
        }
    }

    fun repaint() {
        //draw to bitmap
        val canvas = Canvas(bitmap)

        fun drawHand(color: Int, time: Long, weight: Float, timeDiv: Int, length: Float) {
            // t is the fraction of one turn. For the seconds hand with time % 60000 = 15000, t =
            // 0.25, which points to 3 o'clock.
            val t = (time%timeDiv)/timeDiv.toFloat()
            paint.color = color
            paint.strokeWidth = weight
            drawLine(paint, canvas, 0.5f, length, (TAU*t).toFloat())
        }

        fun drawProp(color: Int, prop: Float) {
            paint.color = color
            paint.style = Paint.Style.FILL
            // Filled pie starting at 270°, which is 12 o'clock in Canvas angles, and sweeping
            // clockwise by prop of a full turn.
            canvas.drawArc(((ww - tickRadius*2)/2), (wh - tickRadius*2)/2, (ww + tickRadius*2)/2, (wh + tickRadius*2)/2,
                270f, 360f * prop, true, paint)
            paint.style = Paint.Style.STROKE
        }

        //bg
        canvas.drawRect(0f, 0f, ww.toFloat(), wh.toFloat(), Paint().apply { color = bgColor })

        now = System.currentTimeMillis()

        //ticks
        for (i in 0 until 12) {
            // Ticks 0, 3, 6 and 9 (12, 3, 6 and 9 o'clock) are twice as thick.
            paint.strokeWidth = if (i%3==0) 10f else 5f
            drawLine(paint, canvas, 0.9f, 1f, TAU.toFloat()*i/12f)
        }

        //PM marks
        if (time.get(Calendar.HOUR_OF_DAY) >= 12) {
            // Only for afternoon alarm times: a 3 pm alarm has HOUR 3 and gives a quarter pie.
            drawProp(tickColor, time.get(Calendar.HOUR)/12f)
        }

        drawHand(Color.WHITE, now, 5f, 1000*60, handSize)//seconds
        drawHand(Color.WHITE, now, 15f, 1000*60*60, handSize-10)//minutes
        drawHand(Color.WHITE, now, 35f, 1000*60*60, handSize/2)//minutes
        drawHand(Color.WHITE, now, 25f, 1000*60*60*12, handSize/3*2)//hours

        //alarm hand
        if (enabled) {
            // Hours since the epoch mod 24 places the alarm hand on a 24-hour dial by UTC hour;
            // 18:00 UTC lands at 270°.
            drawLine(paint, canvas, 0f, 1f, TAU.toFloat()*((time.timeInMillis/3600000f)%24f)/24f)
        }

        paint.style = Paint.Style.STROKE
        canvas.drawCircle((ww/2).toFloat(), (wh/2).toFloat(), (tickRadius-20), paint)
        paint.style = Paint.Style.FILL
        canvas.drawCircle((ww/2).toFloat(), (wh/2).toFloat(), 20f, paint)

        ctx.update(bitmap)
    }

    override fun run() {
        while (true) {
            now = System.currentTimeMillis()
            alarmState = preference.getInt("alarmState", AlarmState.OFF.ordinal)
            time.time = Date(preference.getLong("time", 0))

            // Promotes SET to ARMED once the time is less than an hour away; because only SET
            // qualifies, ARMED is written once and not every second.
            if (now >= time.timeInMillis-1000*60*60 && enabled && alarmState == AlarmState.SET.ordinal) {
                //alarm armed
                val pref = ctx.getSharedPreferences("clock", Context.MODE_PRIVATE)
                val editor = pref.edit()
                editor.putInt("alarmState", AlarmState.ARMED.ordinal)
                editor.apply()
            }

            repaint()

            try {
                // An interrupt during the sleep ends the thread.
                sleep(1000)
            } catch (e: InterruptedException) {
                break
            }
        }
    }

    /**
     * a and b are fractions of tickRadius along a ray whose angle runs clockwise from 12 o'clock;
     * y uses -cos because screen y grows downward. For example, angle 0 with a = 0.9 and b = 1
     * gives a short tick straight up.
     */
    private fun drawLine(paint: Paint, canvas: Canvas, a: Float, b: Float, angle: Float) {
        val innerX = ww/2+a*tickRadius*sin(angle)
        val innerY = wh/2+a*tickRadius*-cos(angle)
        val outerX = ww/2+b*tickRadius*sin(angle)
        val outerY = wh/2+b*tickRadius*-cos(angle)
        canvas.drawLine(innerX, innerY, outerX, outerY, paint)
    }

    fun onTouch(ev: MotionEvent): Boolean {
        ev.run {
            val margin = 50
            // Angle of the vector from the touch to a point margin/2 right of and below the
            // centre, in -π..π. A touch directly left of that point gives 0, and one directly
            // above gives π/2.
            val angle = atan2(
                (margin + (wh - margin)/2f - y).toDouble(),
                (margin + (ww - margin)/2f - x).toDouble())
            // Sets the alarm to the start of the current hour plus angle/TAU of an hour. An angle
            // of π/2 gives 15 minutes past; negative angles fall before the hour start.
            time.timeInMillis = now - now % (1000*60*60) + (angle / TAU * 1000f * 60f * 60f).toLong()
            with (preference.edit()) {
                putLong("time", time.timeInMillis)
                apply()
            }
            repaint()
        }
        return true
    }
}

/**
 * Double-buffered clock renderer driven by ClockActivity through repaint and onTouch; alarmTime
 * holds the alarm being edited until it is armed.
 */
class DrawThread(private val clockActivity: ClockActivity, private val width: Int, private val height: Int, private var preference: SharedPreferences) : Thread() {
    /**
     * Index of the bitmap that receives the next frame; it flips between 0 and 1 on every frame.
     */
    private var bitmapArrPos = 0
    /**
     * Set on ACTION_DOWN over the red minute or hour hand and cleared on ACTION_UP; they choose
     * which hand ACTION_MOVE drags.
     */
    private var hrdown = false
    private var mindown = false
    /**
     * Monitor that run waits on and repaint notifies, giving one-second ticks that can be cut
     * short.
     */
    private val lock = Object()
    private val bitmapArr = arrayOfNulls<Bitmap>(2)

    private var center = PointF(0F, 0F)

    // some formats to use for date drawing
    private val coarseDateFormat = SimpleDateFormat("EEEE, MMMM dd")
    private val fineDateFormat = SimpleDateFormat("h:mm:ss")

    // paint to draw face numbers
    private val textPaint = Paint()
    private val linePaint = Paint()

    // paint to draw thin minor-tick-marks
    private val minorTickPaint = Paint()
    // paint to draw thick major-tick-marks
    private val majorTickPaint = Paint()
    private val labelPaint = Paint()
    private val digitPaint = Paint()
    private val datePaint = Paint()
    private val handPaint = Paint()
    private val alarmHandPaint = Paint()
    private val alarmPaint = Paint()
    private val stopWatchPaint = Paint()
    /**
     * Hit rectangles for the two labels, also drawn as their frames; sized once in init from the
     * label text.
     */
    private var stopWatchRect = RectF(0F, 0F, 0F, 0F)
    private val alarmArcPaint = Paint()
    private val stopWatchArcPaint = Paint()
    private var alarmRect = RectF(0F, 0F, 0F, 0F)
    /**
     * Padding in pixels between label text and its rectangle.
     */
    private val buffer = 25

    // Paths to draw hand shapes
    private val hrHand = Path()  // hour hand path
    private val minHand = Path() // minute hand path

    /**
     * Built in init while center is still (0, 0), so they span x from 0 to 30 (or 20) and
     * mirror-repeat from there.
     */
    private val hrHandGradient: LinearGradient
    private val minHandGradient: LinearGradient

    /**
     * Angles in degrees clockwise from 12 o'clock, the form Canvas.rotate takes about the centre.
     */
    private data class HandAngles(val hAng: Float, val mAng: Float, val sAng: Float)

    private var radius = 0f

    /**
     * Alarm time in epoch ms while it is being set; it is written to "alarmTime" when the alarm is
     * armed.
     */
    private var alarmTime :Long = 0L

    init {
        hrHandGradient = LinearGradient(center.x, center.y, center.x+30, center.y, 0xffffffff.toInt(), 0xff505050.toInt(), Shader.TileMode.MIRROR)
        minHandGradient = LinearGradient(center.x, center.y, center.x+20, center.y, 0xffffffff.toInt(), 0xff505050.toInt(), Shader.TileMode.MIRROR)
        // two bitmaps which are drawn to alternately (ping-pong)
        bitmapArr[0] = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        bitmapArr[1] = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)

        // some initial setup to draw the clock face
        center = PointF(width / 2f, height / 2f + height / 24f)
        radius = width / 2f

        textPaint.color = 0xffe0e0e0.toInt()
        textPaint.style = Paint.Style.FILL
        textPaint.textSize = 64f
        textPaint.isAntiAlias = true
        datePaint.color = 0xffe0e0e0.toInt()
        datePaint.style = Paint.Style.FILL
        datePaint.textSize = 32f
        datePaint.isAntiAlias = true
        labelPaint.color = 0xffe0e0e0.toInt()
        labelPaint.style = Paint.Style.FILL
        labelPaint.textSize = 32f
        labelPaint.isAntiAlias = true
        linePaint.color = 0xffe0e0e0.toInt()
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = 1f
        linePaint.isAntiAlias = true
        minorTickPaint.color = 0xefe0e0e0.toInt()
        minorTickPaint.style = Paint.Style.STROKE
        minorTickPaint.strokeWidth = 2f
        minorTickPaint.isAntiAlias = true
        majorTickPaint.color = 0xefe0e0e0.toInt()
        majorTickPaint.style = Paint.Style.STROKE
        majorTickPaint.strokeWidth = 6f
        majorTickPaint.isAntiAlias = true

        handPaint.color = 0xffe0e0e0.toInt()
        handPaint.style = Paint.Style.FILL
        handPaint.isAntiAlias = true
        alarmHandPaint.color = 0xffc00000.toInt()
        alarmHandPaint.style = Paint.Style.STROKE
        alarmHandPaint.strokeWidth = 3f
        alarmHandPaint.isAntiAlias = true

        digitPaint.color = 0xffe0e0e0.toInt()
        digitPaint.style = Paint.Style.FILL
        digitPaint.textSize = 96f
        digitPaint.isAntiAlias = true
        alarmPaint.color = 0xffff0000.toInt()
        alarmPaint.style = Paint.Style.FILL
        alarmPaint.textSize = 96f
        alarmPaint.isAntiAlias = true
        stopWatchPaint.color = 0xff00ff00.toInt()
        stopWatchPaint.style = Paint.Style.FILL
        stopWatchPaint.textSize = 96f
        stopWatchPaint.isAntiAlias = true
        alarmArcPaint.color = 0xffff0000.toInt()
        alarmArcPaint.style = Paint.Style.STROKE
        alarmArcPaint.strokeWidth = 10f
        alarmArcPaint.isAntiAlias = true
        stopWatchArcPaint.color = 0xff00ff00.toInt()
        stopWatchArcPaint.style = Paint.Style.STROKE
        stopWatchArcPaint.strokeWidth = 10f
        stopWatchArcPaint.isAntiAlias = true


        var r = Rect()
        // The stopwatch box starts 0.8·radius left of the centre and 0.2·radius from the top,
        // padded by buffer around the measured "Stopwatch" text.
        labelPaint.getTextBounds("Stopwatch", 0, 9, r)
        stopWatchRect.left = center.x - 0.8f * radius - buffer
        stopWatchRect.right = center.x - 0.8f * radius + buffer + r.width()
        stopWatchRect.top = 0.2f * radius - buffer
        stopWatchRect.bottom = 0.2f * radius + buffer + r.height()

        // The alarm box mirrors it on the right and is sized once from " Alarm ", so all four
        // state labels share one box.
        labelPaint.getTextBounds(" Alarm ", 0, 7, r)
        alarmRect.left = center.x + 0.8f * radius - buffer - r.width()
        alarmRect.right = center.x + 0.8f * radius + buffer
        alarmRect.top = 0.2f * radius - buffer
        alarmRect.bottom = 0.2f * radius + buffer + r.height()

        // Both hand paths point to 12 o'clock and are rotated into place when drawn. The hour hand
        // is 30 px wide, reaches 0.12·radius behind the centre and ends in a point at 0.52·radius.
        hrHand.moveTo(center.x - 15f, center.y + 0.12f * radius)
        hrHand.lineTo(center.x - 15f, center.y - 0.48f * radius)
        hrHand.lineTo(center.x, center.y - 0.52f * radius)
        hrHand.lineTo(center.x + 15f, center.y - 0.48f * radius)
        hrHand.lineTo(center.x + 15f, center.y + 0.12f * radius)
        hrHand.close()

        minHand.moveTo(center.x - 10f, center.y + 0.12f * radius)
        minHand.lineTo(center.x - 10f, center.y - 0.65f * radius)
        minHand.lineTo(center.x, center.y - 0.69f * radius)
        minHand.lineTo(center.x + 10f, center.y - 0.65f * radius)
        minHand.lineTo(center.x + 10f, center.y + 0.12f * radius)
        minHand.close()
        // Until a stored time is loaded, the alarm starts at the moment this thread is created.
        alarmTime = System.currentTimeMillis()
    }

    // draws alarm hands
    private fun drawAlarmHands(c: Canvas) {

        // The red alarm hands reuse the shapes of the real hands but are drawn as outlines only.
        val handangles = getHandAngles(alarmTime)

        //draw hour hand
        c.save()
        c.rotate(handangles.hAng, center.x, center.y)
        c.drawPath(hrHand, alarmHandPaint)
        c.restore()

        //draw min hand
        c.save()
        c.rotate(handangles.mAng, center.x, center.y)
        c.drawPath(minHand, alarmHandPaint)
        c.restore()
    }

    override fun run() {
        // Both exits are needed: an interrupt during wait throws, and an interrupt between waits
        // sets the flag checked here.
        while (!isInterrupted) {
            synchronized(lock) {
                try {
                    lock.wait(1000)
                } catch (e: InterruptedException) {
                    return
                }
            }
            drawClock()
        }
    }

    private fun drawLabel(c: Canvas) {

        // Saved so the state colours set below do not carry over into the next frame.
        val currColor = labelPaint.color
        val currColor2 = labelPaint.color

        // The stopwatch label and frame turn green while the stopwatch runs.
        if (preference.getBoolean("stopWatchOn", false)) {
            labelPaint.color = 0xff00ff00.toInt()
            linePaint.color = 0xff00ff00.toInt()
        }
        c.drawText("Stopwatch", stopWatchRect.left+buffer, stopWatchRect.top+2*buffer, labelPaint)
        c.drawRect(stopWatchRect, linePaint)
        // restore
        labelPaint.color = currColor
        linePaint.color = currColor2

        // Label text and colour follow alarmState; TRIGGERED keeps the default colour.
        val alarmState = preference.getInt("alarmState", AlarmState.OFF.ordinal)
        if (alarmState == AlarmState.OFF.ordinal) {
            c.drawText("Alarm", alarmRect.left+buffer, alarmRect.top+2*buffer, labelPaint)
            c.drawRect(alarmRect, linePaint)
        } else if (alarmState == AlarmState.SET.ordinal) {
            labelPaint.color = 0xffff0000.toInt()
            linePaint.color = 0xffff0000.toInt()
            c.drawText("  Set  ", alarmRect.left+buffer, alarmRect.top+2*buffer, labelPaint)
            c.drawRect(alarmRect, linePaint)
        } else if (alarmState == AlarmState.ARMED.ordinal) {
            labelPaint.color = 0xffff0000.toInt()
            linePaint.color = 0xffff0000.toInt()
            c.drawText("Cancel ", alarmRect.left+buffer, alarmRect.top+2*buffer, labelPaint)
            c.drawRect(alarmRect, linePaint)
        } else if (alarmState == AlarmState.TRIGGERED.ordinal) {
            c.drawText(" Stop ", alarmRect.left+buffer, alarmRect.top+2*buffer, labelPaint)
            c.drawRect(alarmRect, linePaint)
        }

        // restore labelPaint color
        labelPaint.color = currColor
        linePaint.color = currColor2
    }

    // draws clock face
    private fun drawFace(c: Canvas) {
        // Ticks and numerals scale from 1.33·radius: major ticks span about 0.73 to 0.84 of
        // radius, and numerals sit near 0.6.
        val r = radius * 1.33f

        // draw major ticks
        c.save()
        for (i in 1..12) {
            // Rotating before drawing puts the first tick at 1 o'clock; after twelve 30° turns the
            // canvas is back at its start, and restore resets it anyway.
            c.rotate(30F, center.x, center.y)
            c.drawLine(center.x, center.y - 0.55f * r, center.x, center.y - 0.63f * r, majorTickPaint)
        }
        c.restore()

        // draw minor ticks
        c.save()
        for (i in 1..60) {
            c.rotate(6F, center.x, center.y)
            c.drawLine(center.x, center.y - 0.59f * r, center.x, center.y - r * 0.63f, minorTickPaint)
        }
        c.restore()

        // draw Arabic numbers
        for (i in 1..12) {
            val sDigit = "$i"

            val bounds = Rect()
            textPaint.getTextBounds(sDigit, 0, sDigit.length, bounds)

            // Numeral i sits i·30° clockwise from 12. Subtracting half the text width and adding
            // half its height centres the glyph on that point, so "3" is centred about 0.6·radius
            // right of centre.
            c.drawText(sDigit, center.x + (0.45f * r * sin(i * (Math.PI / 6))).toFloat() - bounds.width() / 2, center.y - (0.45f * r * cos(i * (Math.PI / 6))).toFloat() + bounds.height() / 2, textPaint)
        }
    }

    // return angles (in degrees) of each hand given a time
    private fun getHandAngles(time: Long): HandAngles {
        // GregorianCalendar uses the default time zone, so the hands show local time.
        val cal = GregorianCalendar()
        cal.timeInMillis = time
        return getHandAngles(cal)
    }

    private fun getHandAngles(time: GregorianCalendar): HandAngles {
        // calculate hour, minute, second angles (as radians), then convert to degrees
        val hr = time.get(Calendar.HOUR)
        val min = time.get(Calendar.MINUTE)
        val sec = time.get(Calendar.SECOND)

        val secAngle = sec * Math.PI / 30
        // Each hand adds the fraction of its turn made by the next smaller unit, so the minute
        // hand moves between minutes.
        val minAngle = min * Math.PI / 30 + secAngle / 60
        val hrAngle = hr * Math.PI / 6 + minAngle / 12

        return HandAngles(((hrAngle * 180 / Math.PI).toFloat()), ((minAngle * 180 / Math.PI).toFloat()), ((secAngle * 180 / Math.PI).toFloat()))
    }

    // draw hour, minute, second hands of clock and digital date
    // hour, min hands are thick and gradient colored
    // second hand is a thin line and only has a short part on back side
    // of center
    // date and digital time are drawn below the clock
    private fun drawHandsAndDigits(c: Canvas) {
        var drawAlarm = false

        // get status of the stop watch
        val drawSW = preference.getBoolean("stopWatchOn", false)
        val alarmState = preference.getInt("alarmState", AlarmState.OFF.ordinal)
        // The alarm countdown shows only while an alarm is set or armed, not once it has
        // triggered.
        if (alarmState == AlarmState.SET.ordinal  || alarmState == AlarmState.ARMED.ordinal) {
            drawAlarm = true
        }

        val time = System.currentTimeMillis()
        // draw stopwatch and/or alarm digits and arc,
        // alternating every 3 seconds when both are on
        if (drawAlarm && drawSW) {
            // time/3000 counts 3-second periods; even periods show the stopwatch, odd ones the
            // alarm.
            if (time/3000 % 2L == 0L) {
                drawStopwatchDigitAndArc(c)
            } else {
                drawAlarmDigitAndArc(c)
            }
        } else if (drawSW) {
            drawStopwatchDigitAndArc(c)
        } else if (drawAlarm) {
            drawAlarmDigitAndArc(c)
        }

        val dateString = coarseDateFormat.format(time)
        val timeString = fineDateFormat.format(time)

        val boundsDate = Rect()
        datePaint.getTextBounds(dateString, 0, dateString.length, boundsDate)
        c.drawText(dateString, center.x - boundsDate.width() / 2, center.y + radius, datePaint)

        val boundsTime = Rect()
        // "h:mm:ss" is 7 characters before 10 o'clock and 8 from then on. A fixed sample of the
        // same length is measured, so the text does not shift as digits change.
        if (timeString.length == 8)
            digitPaint.getTextBounds("12:12:12", 0, 8, boundsTime)
        else
            digitPaint.getTextBounds("2:12:12", 0, 7, boundsTime)

        // The digital time sits 1.2 text heights below the date, which is drawn at centre +
        // radius.
        c.drawText(timeString, center.x - boundsTime.width() / 2, center.y + radius + boundsTime.height() * 1.2f, digitPaint)

        val handangles = getHandAngles(time)

        // draw hour hand
        c.save()
        handPaint.shader = hrHandGradient
        c.rotate(handangles.hAng, center.x, center.y)
        c.drawPath(hrHand, handPaint)
        c.restore()

        // draw min hand 
        c.save()
        handPaint.shader = minHandGradient
        c.rotate(handangles.mAng, center.x, center.y)
        c.drawPath(minHand, handPaint)
        c.restore()

        // draw sec hand
        c.save()
        // The gradient is cleared, and strokeWidth gives the second hand's line width.
        handPaint.shader = null
        handPaint.strokeWidth = 5f
        c.rotate(handangles.sAng, center.x, center.y)
        c.drawLine(center.x, center.y + 0.12f * radius, center.x, center.y - 0.7f * radius, handPaint)
        c.restore()
    }

    // draws the alarm digits and alarm time arcs
    private fun drawAlarmDigitAndArc(c: Canvas) {

        // an armed alarm keeps its time in the preferences
        if (preference.getInt("alarmState", AlarmState.OFF.ordinal) == AlarmState.ARMED.ordinal) {
            // When ARMED, the stored time replaces the in-memory one, which a newly built thread
            // has reset to its creation time.
            alarmTime = preference.getLong("alarmTime", System.currentTimeMillis())
        }

        // get now and alarm time
        var now = System.currentTimeMillis()

        // compute hand angles for alarm and now
        val alarmHandAngles = getHandAngles(alarmTime)
        val nowHandAngles = getHandAngles(now)

        // Whole seconds until the alarm, truncated toward zero; after it passes, the value is
        // negative and shown with a minus, so -75 s becomes "-00:01:15".
        val signedDelta = (alarmTime-now)/1000
        var deltaTime = signedDelta
        var isNeg = false
        if (deltaTime < 0) {
            deltaTime = -deltaTime
            isNeg = true
        }
        val deltaSec = deltaTime%60
        val deltaMin = deltaTime/60
        val deltaMinRem = deltaMin%60
        // Hours wrap at 24, so a gap of 25 hours displays as 01.
        val deltaHr = (deltaMin/60)%24

        val boundsTime = Rect()
        digitPaint.getTextBounds("12:12:12", 0, 8, boundsTime)

        var sign = ""
        if (isNeg) {
            sign = "-"
        }
        var deltaHrRawStr = String.format("%02d", deltaHr)
        var deltaMinRawStr = String.format("%02d", deltaMinRem)
        var deltaSecRawStr = String.format("%02d", deltaSec)
        var alarmStr = sign + ""+ deltaHrRawStr +":"+ deltaMinRawStr+ ":" + deltaSecRawStr

        // print time above the clock
        c.drawText(alarmStr, center.x - boundsTime.width() / 2, center.y - radius, alarmPaint)

        // The hand chosen for the arc depends on the time left: over an hour uses the hour hand,
        // over a minute the minute hand, otherwise the second hand; nothing is drawn once the
        // alarm is due.
        if (signedDelta > 3600) {
            val ap = Path()
            val scale = 0.86f
            var arcRadius = radius*scale
            var oval = RectF(center.x-arcRadius, center.y-arcRadius, center.x+arcRadius, center.y+arcRadius)
            var diff = alarmHandAngles.hAng - nowHandAngles.hAng
            // Canvas arc angles start at 3 o'clock, so subtracting 90 lines up with hand angles
            // measured from 12. The negative sweep runs counter-clockwise from the alarm back to
            // now, with diff moved into 0..360. For example, alarm at 90° and now at 30° draws
            // from 3 o'clock back to 1 o'clock.
            ap.arcTo(oval, alarmHandAngles.hAng - 90, -if (diff<0) diff+360 else diff)
            c.drawPath(ap, alarmArcPaint)
        } else if (signedDelta > 60) {
            val ap = Path()
            val scale = 0.86f
            var arcRadius = radius*scale
            var oval = RectF(center.x-arcRadius, center.y-arcRadius, center.x+arcRadius, center.y+arcRadius)
            var diff = alarmHandAngles.mAng - nowHandAngles.mAng
            ap.arcTo(oval, alarmHandAngles.mAng - 90, -if (diff<0) diff+360 else diff)
            c.drawPath(ap, alarmArcPaint)
        } else if (signedDelta > 0) {
            val ap = Path()
            val scale = 0.86f
            var arcRadius = radius*scale
            var oval = RectF(center.x-arcRadius, center.y-arcRadius, center.x+arcRadius, center.y+arcRadius)
            var diff = alarmHandAngles.sAng - nowHandAngles.sAng
            ap.arcTo(oval, alarmHandAngles.sAng - 90, -if (diff<0) diff+360 else diff)
            c.drawPath(ap, alarmArcPaint)
        }
    }

    // draws stopWatch
    private fun drawStopwatchDigitAndArc(c: Canvas) {
        var now = System.currentTimeMillis()
        // With no start time stored, the start defaults to now and the display reads 00:00:00.
        val stopWatchStart = preference.getLong("stopWatchStart", now)

        // compute hand angles for stopwatch start and now
        val startHandAngles = getHandAngles(stopWatchStart)
        val nowHandAngles = getHandAngles(now)

        // Elapsed whole seconds; the arc then runs from the current hand position back to where
        // that hand was at start.
        var deltaTime = (now-stopWatchStart)/1000
        val deltaSec = deltaTime%60
        val deltaMin = deltaTime/60
        val deltaMinRem = deltaMin%60
        val deltaHr = (deltaMin/60)%24

        val boundsTime = Rect()
        digitPaint.getTextBounds("12:12:12", 0, 8, boundsTime)

        var deltaHrRawStr = String.format("%02d", deltaHr)
        var deltaMinRawStr = String.format("%02d", deltaMinRem)
        var deltaSecRawStr = String.format("%02d", deltaSec)
        var stopWatchStr = "" + deltaHrRawStr + ":" + deltaMinRawStr + ":" + deltaSecRawStr

        // print time above the clock
        c.drawText(stopWatchStr, center.x - boundsTime.width() / 2, center.y - radius, stopWatchPaint)

        if (deltaTime > 3600) {
            val ap = Path()
            val scale = 0.86f
            var arcRadius = radius*scale
            var oval = RectF(center.x-arcRadius, center.y-arcRadius, center.x+arcRadius, center.y+arcRadius)
            var diff = nowHandAngles.hAng - startHandAngles.hAng
            ap.arcTo(oval, nowHandAngles.hAng - 90, -if (diff<0) diff+360 else diff)
            c.drawPath(ap, stopWatchArcPaint)
        } else if (deltaTime > 60) {
            val ap = Path()
            val scale = 0.86f
            var arcRadius = radius*scale
            var oval = RectF(center.x-arcRadius, center.y-arcRadius, center.x+arcRadius, center.y+arcRadius)
            var diff = nowHandAngles.mAng - startHandAngles.mAng
            ap.arcTo(oval, nowHandAngles.mAng - 90, -if (diff<0) diff+360 else diff)
            c.drawPath(ap, stopWatchArcPaint)
        } else {
            val ap = Path()
            val scale = 0.86f
            var arcRadius = radius*scale
            var oval = RectF(center.x-arcRadius, center.y-arcRadius, center.x+arcRadius, center.y+arcRadius)
            var diff = nowHandAngles.sAng - startHandAngles.sAng
            ap.arcTo(oval, nowHandAngles.sAng - 90, -if (diff<0) diff+360 else diff)
            c.drawPath(ap, stopWatchArcPaint)
        }
    }

    // draws the entire clock to a ping-pong canvas, then swap
    private fun drawClock() {
        val bitmap = bitmapArr[bitmapArrPos]
        // The background is black except while TRIGGERED, when it turns red on even seconds so the
        // face flashes once a second.
        var bgcolor = 0xff000000.toInt()

        if (preference.getInt("alarmState", AlarmState.OFF.ordinal) == AlarmState.TRIGGERED.ordinal) {
            if (System.currentTimeMillis()/1000L % 2L == 0L){
                bgcolor =  0xffff0000.toInt()
            }
        }
        bitmap?.eraseColor(bgcolor)

        // The next frame goes into the other bitmap, so drawing alternates between the two
        // buffers.
        bitmapArrPos = (bitmapArrPos + 1) % 2

        drawClock(Canvas(bitmap!!))

        // update draws the bitmap onto the surface before returning, on this thread.
        clockActivity.update(bitmap)
    }

    private fun drawClock(c: Canvas) {
        drawFace(c)
        drawHandsAndDigits(c)
        drawLabel(c)
        // Red alarm hands appear only while SET, the one state in which they can be dragged.
        if (preference.getInt("alarmState", 0) == AlarmState.SET.ordinal) {
            drawAlarmHands(c)
        }
    }

    fun repaint() {
        // Wakes run early only if it is waiting on lock at that moment.
        synchronized(lock) {
            lock.notify()
        }
    }

    // returns true if touched point is on hand
    private fun touchIsOnHand(handrad: Double, x: Float, y: Float): Boolean {

        // limit range to box
        if (Math.abs(x - center.x) < 100f && Math.abs(y - center.y) < 100f) {
            return false
        }

        // limit range to circle
        if (Math.abs(x - center.x) > radius || Math.abs(y - center.y) > radius) {
            return false
        }

        // atan2(dx, -dy) measures clockwise from 12 o'clock in radians, matching the hand angles
        // converted by the caller.
        val touchRad = Math.atan2((x - center.x).toDouble(), (center.y - y).toDouble())
        val xx = Math.cos(touchRad) - Math.cos(handrad)
        val yy = Math.sin(touchRad) - Math.sin(handrad)

        // This is the squared distance between the two points on a unit circle, 2 − 2cos(d). Below
        // 0.08 means cos(d) > 0.96, so the touch is within about 16° of the hand.
        return ((xx * xx + yy * yy) < 0.08)
    }

    fun onTouch(event: MotionEvent): Boolean {

        var redraw = false

        val pointerIndex = event.actionIndex
        // The coordinates come from the pointer that caused this event.
        val x = event.getX(pointerIndex)
        val y = event.getY(pointerIndex)

        // get status of the stop watch
        val drawSW = preference.getBoolean("stopWatchOn", false)
        val alarmState = preference.getInt("alarmState", AlarmState.OFF.ordinal)

        when (event.action) {
            // event press motion
            MotionEvent.ACTION_DOWN -> {
                // if timer is playing, touching the display stops the playing
                if (alarmState == AlarmState.TRIGGERED.ordinal) {
                    val editor = preference.edit()
                    editor.putInt("alarmState", AlarmState.OFF.ordinal)
                    editor.apply()
                    clockActivity.cancelTimer()
                }
                // press in stop watch?
                else if (stopWatchRect.contains(x, y)) {
                    val editor = preference.edit()
                    // Stopping only clears the flag; starting also records a new start time.
                    if (drawSW) {
                        editor.putBoolean("stopWatchOn", false)
                        editor.apply()
                    } else {
                        editor.putBoolean("stopWatchOn", true)
                        val cal = GregorianCalendar.getInstance()
                        editor.putLong("stopWatchStart", cal.timeInMillis)
                        editor.apply()
                    }
                    redraw = true
                }
                // press in alarm box
                else if (alarmRect.contains(x, y)) {
                    // OFF -> SET -> ARMED -> OFF

                    val editor = preference.edit()
                    // OFF→SET resumes the stored alarm time, moved up to now if it has already
                    // passed.
                    if (alarmState == AlarmState.OFF.ordinal) {
                        val now = System.currentTimeMillis()
                        alarmTime = preference.getLong("alarmTime", now)
                        if (alarmTime < now) {
                            alarmTime = now
                        }
                        editor.putInt("alarmState", AlarmState.SET.ordinal)
                        editor.apply()
                    } else if (alarmState == AlarmState.SET.ordinal) {
                        // SET→ARMED saves alarmTime and schedules it with AlarmManager through the
                        // activity.
                        editor.putInt("alarmState", AlarmState.ARMED.ordinal)
                        editor.putLong("alarmTime", alarmTime)
                        editor.apply()
                        // schedule the alarm
                        clockActivity.setTimer(alarmTime)
                    } else if (alarmState == AlarmState.ARMED.ordinal) {
                        editor.putInt("alarmState", AlarmState.OFF.ordinal)
                        editor.apply()
                        clockActivity.cancelTimer()
                    }
                    redraw = true
                }
                // touched alarm position?
                if (preference.getInt("alarmState", AlarmState.OFF.ordinal) == AlarmState.SET.ordinal) {
                    val handAngles = getHandAngles(alarmTime)

                    // The minute hand is tested first, so it wins where both hands are under the
                    // finger.
                    if (touchIsOnHand(handAngles.mAng * Math.PI / 180f, x, y)) {
                        mindown = true
                    } else if (touchIsOnHand(handAngles.hAng * Math.PI / 180f, x, y)) {
                        hrdown = true
                    }
                }
            }
            // event press release motion
            MotionEvent.ACTION_UP -> {
                mindown = false
                hrdown = false
            }
            MotionEvent.ACTION_MOVE -> {
                // limit range to box
                if (Math.abs(x - center.x) < 100f && Math.abs(y - center.y) < 100f) {
                } else if (mindown) {
                    val h = getHandAngles(alarmTime)
                    var touchAngle = Math.atan2((x - center.x).toDouble(), (center.y - y).toDouble())
                    touchAngle = TAU + touchAngle
                    // Moves the touch angle into 0..2π, then converts it to degrees.
                    touchAngle = touchAngle%TAU
                    touchAngle = touchAngle*180/Math.PI
                    var delta = touchAngle - h.mAng
                    // Takes the shorter way round. With the touch at 10° and the hand at 350°,
                    // delta is −340, which becomes +20.
                    if (delta > 180) {
                        delta = -360+touchAngle-h.mAng
                    } else if (delta < -180) {
                        delta = 360+touchAngle-h.mAng
                    }
                    // The minute hand turns 6° per minute, so each degree of drag moves the alarm
                    // 10 s.
                    alarmTime += (10000*delta).toLong()
                    var now = System.currentTimeMillis()
                    // Keeps the alarm no more than 43100000 ms ahead and never before now.
                    if (alarmTime - now > 43100000L) {
                        alarmTime = now + 43100000L
                    }
                    if (alarmTime < now) {
                        alarmTime = now
                    }
                    redraw = true

                } else if (hrdown) {
                    val h = getHandAngles(alarmTime)
                    var touchAngle = Math.atan2((x - center.x).toDouble(), (center.y - y).toDouble())
                    touchAngle = TAU + touchAngle
                    touchAngle = touchAngle%TAU
                    touchAngle = touchAngle*180/Math.PI
                    var delta = touchAngle - h.hAng
                    if (delta > 180) {
                        delta = -360+touchAngle-h.hAng
                    } else if (delta < -180) {
                        delta = 360+touchAngle-h.hAng
                    }
                    // Each degree of hour-hand drag moves the alarm 60 s.
                    alarmTime += (60*1000*delta).toLong()
                    var now = System.currentTimeMillis()
                    if (alarmTime - now > 43100000L) {
                        alarmTime = now + 43100000L
                    }
                    if (alarmTime < now) {
                        alarmTime = now
                    }
                    redraw = true

                }
            }
        }
        if (redraw) {
            repaint()
        }
        // The event is always consumed, so the view keeps receiving the gesture's move and up
        // events.
        return true
    }
}
