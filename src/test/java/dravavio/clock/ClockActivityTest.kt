/*
 * Robolectric tests that drive ClockActivity through touches on its SurfaceView and check what it
 * leaves behind: the "clock" preferences, the shadow AlarmManager, started activities and the
 * pixels of frames. start() builds the activity and then fires the surface callbacks in the order
 * a window system would, created and then changed, so drawing begins. tap, drag and touch send
 * events at coordinates taken from the 1080x1920 layout. frameUntil polls the activity's private
 * "bitmap" field, because frames arrive from another thread. tearDown destroys the surface after
 * every test so no draw thread lives on.
 */
package dravavio.clock

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Looper
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.WindowManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.util.DataSource
import java.util.Calendar
import kotlin.math.cos
import kotlin.math.sin

/**
 * Drives ClockActivity as a user does, on a surface delivered as the start delivers it, and reads
 * the results from what the app writes: the preferences "clock", the AlarmManager, the activity
 * and ringtone that AlarmReceiver starts, and the frames that DrawThread hands ClockActivity.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClockActivityTest {
    /**
     * Kept so tearDown can put System.out back; the first test's check that println lands in the
     * log under "Clock" shows that the app redirects it.
     */
    private val out = System.out
    private val app = RuntimeEnvironment.getApplication()
    private val preference = app.getSharedPreferences("clock", Context.MODE_PRIVATE)
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private lateinit var activity: ClockActivity
    private lateinit var holder: ShadowSurfaceView.FakeSurfaceHolder

    // DrawThread's layout on a 1080x1920 surface: centre (w/2, h/2 + h/24), radius w/2, the label
    // boxes 0.2 radius from the top, 0.8 radius left and right of the centre.
    private val cx = 540f
    /**
     * 1920 / 2 + 1920 / 24 = 960 + 80 = 1040.
     */
    private val cy = 1040f
    private val radius = 540f
    /**
     * Tap points inside the label boxes, whose edges are at x = 540 ± 0.8 × 540, which is 108 and
     * 972, and at y = 0.2 × 540 = 108.
     */
    private val stopwatchBox = floatArrayOf(120f, 120f)
    private val alarmBox = floatArrayOf(950f, 120f)

    /**
     * These test a pixel against channel thresholds rather than exact values. red and green also
     * require the other two channels to stay below 80.
     */
    private val red = { c: Int -> Color.red(c) > 150 && Color.green(c) < 80 && Color.blue(c) < 80 }
    private val green = { c: Int -> Color.green(c) > 200 && Color.red(c) < 80 && Color.blue(c) < 80 }
    private val bright = { c: Int -> Color.red(c) > 150 && Color.green(c) > 150 && Color.blue(c) > 150 }

    @After
    fun tearDown() {
        // Destroying the surface stops the draw thread, as the first test shows, so one test's
        // thread cannot draw into the next.
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
        System.setOut(out)
    }

    /**
     * setup() runs the activity through create, start and resume. Only after that do the fake
     * holder's callbacks see the surface created and then sized.
     */
    private fun start(width: Int = 1080, height: Int = 1920) {
        activity = Robolectric.buildActivity(ClockActivity::class.java).setup().get()
        holder = shadowOf(surfaceView()).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        holder.emitSurfaceChanged(PixelFormat.RGB_565, width, height)
    }

    /**
     * The SurfaceView is expected as the first child of the content view. Any other child type
     * fails the cast.
     */
    private fun surfaceView() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as SurfaceView

    /**
     * Reads a private field by reflection. A wrong T only fails where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String) =
        ClockActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T

    /**
     * The event has down time and event time 0 and meta state 0. The return value is whether the
     * view handled it.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        surfaceView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    private fun tap(at: FloatArray) {
        touch(MotionEvent.ACTION_DOWN, at[0], at[1])
        touch(MotionEvent.ACTION_UP, at[0], at[1])
    }

    /** Drags an alarm hand that stands at `from` degrees to `to` degrees, 0.4 radius out. */
    private fun drag(from: Double, to: Double) {
        // Angles run clockwise from twelve, at 0.4 × 540 = 216 px from the centre. For example,
        // 90° gives (756, 1040).
        fun at(action: Int, deg: Double) = Math.toRadians(deg).let {
            touch(action, cx + 0.4f * radius * sin(it).toFloat(), cy - 0.4f * radius * cos(it).toFloat())
        }
        // Down, move and up must come in this order so the grabbed hand follows the move and is
        // let go.
        at(MotionEvent.ACTION_DOWN, from)
        at(MotionEvent.ACTION_MOVE, to)
        at(MotionEvent.ACTION_UP, to)
    }

    /** About `hours` ahead, at a minute that puts the minute hand opposite the hour hand. */
    private fun storeAlarmAhead(hours: Int, minute: Int? = null, second: Int = 0) = Calendar.getInstance().apply {
        // Calendar.HOUR runs from 0 to 11. At hour 3 the minute becomes 45, which puts the minute
        // hand at 270° and the hour hand at 112.5°. The hands are roughly opposite, so a drag 0.4
        // radius out grabs the intended one.
        add(Calendar.HOUR_OF_DAY, hours)
        set(Calendar.MINUTE, minute ?: ((get(Calendar.HOUR) * 5 + 30) % 60))
        set(Calendar.SECOND, second)
        set(Calendar.MILLISECOND, 0)
        // commit() writes synchronously, so the activity created afterwards reads the value.
        preference.edit().putLong("alarmTime", timeInMillis).commit()
    }

    /**
     * 30° per hour plus 0.5° per minute. For example, 3:45 gives 112.5°.
     */
    private fun Calendar.hourAngle() = get(Calendar.HOUR) * 30.0 + get(Calendar.MINUTE) / 2.0

    /**
     * The state is stored as an ordinal, and a missing key gives the first entry.
     */
    private fun state() = AlarmState.entries[preference.getInt("alarmState", 0)]

    private fun storedAlarm() = preference.getLong("alarmTime", 0)

    /**
     * Allows 3 seconds, since the expected and stored times are taken at slightly different
     * moments.
     */
    private fun assertNear(expected: Long, actual: Long) = assertEquals(expected.toDouble(), actual.toDouble(), 3000.0)

    /** Waits, up to ten seconds, for a frame handed to ClockActivity.update that passes `test`. */
    private fun frameUntil(what: String, test: (Bitmap) -> Boolean): Bitmap {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            // A copy gives the test a snapshot that the draw side cannot change mid-check. Returns
            // as soon as a frame passes the test.
            field<Bitmap?>("bitmap")?.copy(Bitmap.Config.ARGB_8888, false)?.let { if (test(it)) return it }
            Thread.sleep(50)
        }
        throw AssertionError("no frame showed $what")
    }

    /**
     * Right and bottom are exclusive, as with Rect.
     */
    private fun Bitmap.count(area: Rect, color: (Int) -> Boolean) =
        (area.left until area.right).sumOf { x -> (area.top until area.bottom).count { y -> color(getPixel(x, y)) } }

    // Regions of a frame by its width: the two labels at the top, the digits above the dial.
    private fun Bitmap.stopwatchLabel() = Rect(0, 0, width / 2, width / 4)
    private fun Bitmap.alarmLabel() = Rect(width / 2, 0, width, width / 4)
    /**
     * At width 1080 this is (270, 324, 810, 507).
     */
    private fun Bitmap.digits() = Rect(width / 4, width * 3 / 10, width * 3 / 4, width * 47 / 100)

    /**
     * The first tap sets the alarm (SET) and the second arms it (ARMED), as the tests below
     * assert.
     */
    private fun armAlarm() {
        storeAlarmAhead(2)
        start()
        tap(alarmBox)
        tap(alarmBox)
    }

    private fun ring() {
        armAlarm()
        // The host's media part: the default alarm tone is known to the player, its stream is audible.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // The media info gives a 60-second duration and no preparation delay, so the player can
        // start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(60000, 0))
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        // Fires the scheduled PendingIntent as AlarmManager would at trigger time. Idling the main
        // looper then lets AlarmReceiver run.
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startKeepsTheScreenOnAndDrawsUntilTheSurfaceGoes() {
        start()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        println("to the log")
        assertEquals("to the log", ShadowLog.getLogsForTag("Clock").last().msg)
        val frame = frameUntil("the clock") { true }
        assertEquals(1080, frame.width)
        assertEquals(1920, frame.height)
        val thread = field<Thread>("drawThread")
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
        // Waits up to 5 seconds for the thread to end after the surface is gone.
        thread.join(5000)
        assertFalse(thread.isAlive)
    }

    @Test
    fun faceShowsTicksAndTheTimeBelowTheDial() {
        start()
        val frame = frameUntil("the face") { true }
        // Major ticks at 12 and 3 o'clock, 0.78 radius out, on a black background.
        assertTrue(bright(frame.getPixel(540, (cy - 0.785f * radius).toInt())))
        assertTrue(bright(frame.getPixel((cx + 0.785f * radius).toInt(), cy.toInt())))
        assertEquals(Color.BLACK, frame.getPixel(100, 1800))
        // The dial's bottom is at cy + radius = 1580, so this box lies just below it.
        assertTrue(frame.count(Rect(200, 1580, 880, 1700), bright) > 500)
    }

    @Test
    fun stopwatchStartsStopsAndAlternatesWithTheAlarm() {
        start()
        tap(stopwatchBox)
        assertTrue(preference.getBoolean("stopWatchOn", false))
        assertNear(System.currentTimeMillis(), preference.getLong("stopWatchStart", 0))
        frameUntil("a green stopwatch") { it.count(it.stopwatchLabel(), green) > 0 && it.count(it.digits(), green) > 200 }
        tap(alarmBox)
        // The next two waits show the digits alternating between green and red while both are on.
        frameUntil("the alarm set") { it.count(it.alarmLabel(), red) > 0 }
        frameUntil("the stopwatch's digits") { it.count(it.digits(), green) > 200 }
        frameUntil("the alarm's digits") { it.count(it.digits(), red) > 200 }
        tap(stopwatchBox)
        assertFalse(preference.getBoolean("stopWatchOn", true))
    }

    @Test
    fun alarmIsSetByDraggingItsHands() {
        // The hands start roughly opposite each other, so each drag grabs only the hand it aims
        // at.
        val alarm = storeAlarmAhead(2)
        start()
        tap(alarmBox)
        assertEquals(AlarmState.SET, state())
        frameUntil("a red label and red hands") {
            // This box is the centre ± 250 px.
            it.count(it.alarmLabel(), red) > 0 && it.count(Rect(290, 790, 790, 1290), red) > 300
        }
        val hour = alarm.hourAngle()
        drag(hour, hour + 30)
        // Thirty minutes on, the minute hand stands half a turn further.
        val minute = alarm.get(Calendar.MINUTE) * 6.0 + 180
        drag(minute, minute + 30)
        tap(alarmBox)
        // 35 minutes: the thirty the comment above attributes to the hour drag, plus 30° of minute
        // hand at 6° a minute.
        assertNear(alarm.timeInMillis + 35 * 60000, storedAlarm())
    }

    @Test
    fun armingSchedulesAnExactWakeUpBroadcast() {
        armAlarm()
        assertEquals(AlarmState.ARMED, state())
        val scheduled = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type)
        assertEquals(storedAlarm(), scheduled.triggerAtTime)
        // A window of 0 means an exact alarm.
        assertEquals(0L, scheduled.windowLengthMs)
        val operation = shadowOf(scheduled.operation)
        assertTrue(operation.isBroadcast)
        assertEquals(71392, operation.requestCode)
        assertEquals(AlarmReceiver::class.java.name, operation.savedIntent.component!!.className)
    }

    @Test
    fun cancellingTurnsTheAlarmOff() {
        armAlarm()
        tap(alarmBox)
        assertEquals(AlarmState.OFF, state())
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun alarmRingsAndFlashes() {
        ring()
        assertEquals(AlarmState.TRIGGERED, state())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ClockActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP, started.flags)
        assertTrue(sound!!.isPlaying)
        // A wake lock was taken while ringing began and is no longer held once the looper is idle.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // The background alternates between red and black while ringing.
        frameUntil("a red background") { it.getPixel(100, 1800) == Color.RED }
        frameUntil("a black background") { it.getPixel(100, 1800) == Color.BLACK }
    }

    @Test
    fun anyTouchStopsTheRinging() {
        ring()
        // The touch lands away from both labels, showing that any touch stops the ringing.
        touch(MotionEvent.ACTION_DOWN, 100f, 1800f)
        assertEquals(AlarmState.OFF, state())
        assertFalse(sound!!.isPlaying)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun dragWrapsAcrossTwelve() {
        // 59:10 puts the minute hand at 355 degrees; a step to 5 degrees is 10 degrees forward.
        val alarm = storeAlarmAhead(2, 59, 10)
        start()
        tap(alarmBox)
        drag(355.0, 5.0)
        tap(alarmBox)
        // 10° at 6° a minute is 100 seconds.
        assertNear(alarm.timeInMillis + 100000, storedAlarm())
    }

    @Test
    fun alarmStaysBetweenNowAndTwelveHoursAhead() {
        // An hour in the past. Setting and arming it brings it up to now.
        preference.edit().putLong("alarmTime", System.currentTimeMillis() - 3600000).commit()
        start()
        tap(alarmBox)
        tap(alarmBox)
        assertNear(System.currentTimeMillis(), storedAlarm())
        // A tap on an armed alarm turns it off, ready for the next case.
        tap(alarmBox)

        val late = storeAlarmAhead(10).hourAngle()
        tap(alarmBox)
        drag(late, late + 150)
        tap(alarmBox)
        // 43,100,000 ms is 100 seconds short of twelve hours (43,200,000 ms).
        assertNear(System.currentTimeMillis() + 43100000, storedAlarm())
        tap(alarmBox)

        val soon = storeAlarmAhead(2).hourAngle()
        tap(alarmBox)
        // Dragging the hour hand back 150° from two hours ahead would land in the past, so the
        // alarm ends up at now.
        drag(soon, soon - 150)
        tap(alarmBox)
        assertNear(System.currentTimeMillis(), storedAlarm())
    }

    @Test
    fun stateSurvivesANewDrawThreadAndANewActivity() {
        armAlarm()
        tap(stopwatchBox)
        val first = field<Thread>("drawThread")
        // A new size ends the running draw thread, which join then confirms.
        holder.emitSurfaceChanged(PixelFormat.RGB_565, 720, 1280)
        first.join(5000)
        assertFalse(first.isAlive)
        val both = { it: Bitmap -> it.count(it.stopwatchLabel(), green) > 0 && it.count(it.alarmLabel(), red) > 0 }
        frameUntil("the resized clock with both on") { it.width == 720 && both(it) }
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }

        // A fresh activity must rebuild both the stopwatch and the armed alarm from the
        // preferences.
        start()
        frameUntil("the new clock with both on", both)
        tap(alarmBox)
        assertEquals(AlarmState.OFF, state())
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
