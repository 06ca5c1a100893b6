/*
 * Holds four mutable floats, x, y, w and h, with no behaviour of its own.
 */
package com.evsaria.dev.java.classes.geometry

class Rectangle(var x: Float, var y: Float, var w: Float, var h: Float)
