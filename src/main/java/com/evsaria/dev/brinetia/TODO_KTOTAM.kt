package com.evsaria.dev.brinetia

/**
 * Declares an empty interface carrying no members or default methods.
 */
interface TODO_KTOTAM{
}
