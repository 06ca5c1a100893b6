/*
 * Declares an empty interface with no members or default methods.
 */
package com.evsaria.dev.brinetia

interface INFO_KTOTAM {
}
