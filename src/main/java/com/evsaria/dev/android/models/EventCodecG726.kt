/*
 * Declares EventCodecG726, an empty class with no constructor parameters or members.
 */
package com.evsaria.dev.android.models

class EventCodecG726
