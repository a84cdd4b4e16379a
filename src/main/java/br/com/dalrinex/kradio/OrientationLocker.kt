/*
 * Sets the requested screen orientation of an optional Activity: the lock methods force
 * sensor-driven portrait or landscape, and the sensor callback maps readings to four fixed
 * orientations unless the opposite axis is locked. Because manualMode is always true, the callback
 * returns at once, so only the lock methods change orientation. With a null Activity every
 * orientation write is skipped.
 */
package br.com.dalrinex.kradio

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.OrientationEventListener

/** Controla a orientação automática da Activity passada no construtor. */
class OrientationLocker(private val act: Activity?) : OrientationEventListener(act) {
    private var portraitLocked = false
    private var landscapeLocked = false
    private val manualMode = true

    /**
     * Sets landscape and clears the portrait lock, so only the callback's landscape branches could
     * apply.
     */
    fun lockLandscape() {
        act?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        landscapeLocked = true
        portraitLocked = false
    }


    fun lockPortrait() {
        act?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        portraitLocked = true
        landscapeLocked = false
    }


    override fun onOrientationChanged(orientation: Int) {
        if (manualMode) return

        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
            return

        // Normaliza a orientação para uma das quartro principais.
        var orientationIndex = -1
        // Only readings within 4 degrees of a cardinal angle are mapped; 93 becomes 90, while 45
        // or 358 leave the index at -1 and no branch runs.
        if (Math.abs(orientation + 0) < 5) {
            orientationIndex = 0
        } else if (Math.abs(orientation - 90) < 5) {
            orientationIndex = 90
        } else if (Math.abs(orientation - 180) < 5) {
            orientationIndex = 180
        } else if (Math.abs(orientation - 270) < 5) {
            orientationIndex = 270
        }

        when (orientationIndex) {
            // Each branch is skipped when the other axis is locked; otherwise it clears the lock
            // of its own axis.
            0 -> // Defina o modo retrato
                if (!landscapeLocked) {
                    act?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    portraitLocked = false
                }
            90 -> // Defina o modo paisagem (inversa)
                if (!portraitLocked) {
                    act?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    landscapeLocked = false
                }
            180 -> // Defina o modo retrato inverso
                if (!landscapeLocked) {
                    act?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    portraitLocked = false
                }
            270 -> // Defina o modo paisagem
                if (!portraitLocked) {
                    act?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    landscapeLocked = false
                }
        }
    }

    companion object
}
