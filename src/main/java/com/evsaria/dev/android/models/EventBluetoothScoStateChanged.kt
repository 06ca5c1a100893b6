package com.evsaria.dev.android.models

/**
 * The Bluetooth SCO audio state changed. Carries no data.
 */
class EventBluetoothScoStateChanged
