package com.evsaria.dev.java.classes.items

/**
 * A mutable holder, so lambdas and other threads can write a value the caller reads.
 */
class Item<K>(@Volatile var a: K)
