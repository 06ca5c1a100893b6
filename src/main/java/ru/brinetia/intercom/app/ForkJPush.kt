/*
 * Keeps JPush off: the flag is false, init does nothing and the token is always empty.
 */
package ru.brinetia.intercom.app

class ForkJPush {

    companion object {

        const val isJPEnabled = false

        fun init(){
        }

        fun getTokenNow(): String{
            return ""
        }

    }

}
