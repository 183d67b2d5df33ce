package org.lordaza.btleproximity

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.os.PowerManager
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BeaconTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.serve() = Robolectric.buildService(BeaconService::class.java, shadowOf(this).nextStartedService)
        .create().startCommand(0, 1).also { idle() }

    private fun MainActivity.nodes() = ((findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
        .getChildAt(0) as ViewRootForTest).semanticsOwner.getAllSemanticsNodes(true)
        .associateBy { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }

    private fun MainActivity.shows(vararg texts: Int) = assertTrue(nodes().keys.containsAll(texts.map(::getString)))

    private fun MainActivity.click(text: Int) =
        nodes().getValue(getString(text)).config[SemanticsActions.OnClick].action?.invoke().also { idle() }

    @Test
    fun startsAndStopsTheBeacon() = with(launch()) {
        shadowOf(this).grantPermissions("android.permission.BLUETOOTH_ADVERTISE", "android.permission.POST_NOTIFICATIONS")
        shows(R.string.app_name, R.string.expl_payload)
        click(R.string.btn_start)
        serve()
        shows(R.string.status_bt_off, R.string.btn_start)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        click(R.string.btn_start)
        serve()
        shows(R.string.status_running, R.string.btn_stop)
        click(R.string.btn_stop)
        serve()
        shows(R.string.status_stopped, R.string.btn_start)
    }

    @Test
    fun refusedPermissionStartsNothing() = with(launch()) {
        click(R.string.btn_start)
        val request = shadowOf(this).lastRequestedPermission
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, -1))
        idle()
        shows(R.string.status_permission_denied)
        assertEquals(null, shadowOf(this).nextStartedService)
    }

    @Test
    fun batteryButtonAsksOnlyWhenNotExempt() = with(launch()) {
        click(R.string.btn_battery)
        val intent = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", intent.action)
        assertEquals("package:$packageName", intent.dataString)
        shadowOf(getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(packageName, true)
        click(R.string.btn_battery)
        assertEquals(null, shadowOf(this).nextStartedActivityForResult)
    }
}
