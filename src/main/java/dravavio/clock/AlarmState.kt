package dravavio.clock

/**
 * Saved as ordinal under "alarmState"; reordering changes the meaning of stored values.
 */
enum class AlarmState {
    OFF,      //Alarm unset
    SET,      //Alarm set
    ARMED,    //Within alarm hour
    TRIGGERED //beeping
}
