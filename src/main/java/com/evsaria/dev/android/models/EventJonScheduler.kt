/*
 * Wraps a JobParameters instance in EventJonScheduler and exposes it as the read-only params
 * property.
 */
package com.evsaria.dev.android.models

import android.app.job.JobParameters

class EventJonScheduler(val params: JobParameters)
