package com.evsaria.dev.android.views.splash

import com.evsaria.dev.android.androiddevsup.R

/**
 * A progress circle with no frame, shown while a request runs.
 */
class SplashProgressTransparent : Splash(R.layout.splash_progress_transparent)
