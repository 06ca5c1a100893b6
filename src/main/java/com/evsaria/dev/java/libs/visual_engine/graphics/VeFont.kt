package com.evsaria.dev.java.libs.visual_engine.graphics

/**
 * A named font with its base size.
 */
class VeFont(val name: String, val size: Float)
