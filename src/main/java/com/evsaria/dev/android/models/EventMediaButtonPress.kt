package com.evsaria.dev.android.models

/**
 * A headset media button was pressed. Carries no data.
 */
class EventMediaButtonPress
