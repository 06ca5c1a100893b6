package com.evsaria.dev.android.models

/**
 * The activity's configuration changed (for example the orientation). Carries no data.
 */
class EventConfigurationChanged
