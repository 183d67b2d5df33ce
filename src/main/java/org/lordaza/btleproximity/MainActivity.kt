/*
 * Shows a Compose screen that starts and stops BeaconService and can ask for exemption from
 * battery optimization. The screen reads the service's shared uiState flow, so it redraws whenever
 * the service publishes a new message or running flag. Starting runs through
 * requestPermissionsAndStart, which asks for runtime permissions first and starts the foreground
 * service only when every one is granted. Stopping sends the service an intent carrying a STOP
 * action string.
 */
package org.lordaza.btleproximity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { BeaconScreen() } }
    }
}

@Composable
fun BeaconScreen() {
    val context = LocalContext.current
    // Each new value from the flow causes a recomposition; its running flag decides whether the
    // Stop or Start button is drawn.
    val uiState by BeaconService.uiState.collectAsState()
    // Holds the text shown under the buttons after a denied request; null hides it.
    var permissionError by remember { mutableStateOf<String?>(null) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val denied = grants.filterValues { !it }.keys
        if (denied.isEmpty()) {
            context.startForegroundService(Intent(context, BeaconService::class.java))
        } else {
            permissionError = context.getString(R.string.status_permission_denied)
        }
    }

    // Used only to open a settings screen; nothing is read back when the user returns.
    val batteryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { /* result irrelevant – user returning from settings */ }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Text(uiState.message, style = MaterialTheme.typography.bodyLarge)

        if (uiState.running) {
            Button(
                onClick = {
                    context.startService(
                        Intent(context, BeaconService::class.java).setAction("org.lordaza.btleproximity.action.STOP"),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.btn_stop)) }
        } else {
            Button(
                onClick = { requestPermissionsAndStart(context, permissionLauncher) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.btn_start)) }
        }

        HorizontalDivider()
        Text(stringResource(R.string.expl_payload), style = MaterialTheme.typography.bodySmall)
        OutlinedButton(
            onClick = {
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                if (!pm.isIgnoringBatteryOptimizations(context.packageName)) {
                    val intent = Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${context.packageName}"),
                    )
                    // If no activity handles the per-package request intent, launch throws, and
                    // the catch opens the general battery-optimization list instead.
                    try {
                        batteryLauncher.launch(intent)
                    } catch (_: Exception) {
                        batteryLauncher.launch(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.btn_battery)) }

        permissionError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

private fun requestPermissionsAndStart(
    context: Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    // Asks only for the permissions the running API level has: from S onward BLUETOOTH_ADVERTISE,
    // and from TIRAMISU onward POST_NOTIFICATIONS as well. Below S the list is empty.
    val permissions = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.BLUETOOTH_ADVERTISE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
    }
    // With nothing to ask, the service starts at once, the same as the all-granted branch of the
    // launcher callback.
    if (permissions.isEmpty()) {
        context.startForegroundService(Intent(context, BeaconService::class.java))
    } else {
        launcher.launch(permissions.toTypedArray())
    }
}
