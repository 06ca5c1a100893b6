/*
 * A Parcelable controller record: a type string and a list of Contact entries, each with a number,
 * a status and a delay. writeToParcel writes the type and then the typed contact list, and the
 * private Parcel constructor reads them back in that same order. toContentValues turns each
 * contact into one ContentValues row keyed "number", "delay" and "status".
 */
package ru.brinetia.intercom.models.device

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable

class Controller() : Parcelable {

    var type: String? = null
    var contacts: ArrayList<Contact> = ArrayList()

    /**
     * Parceled as int number, byte status, int delay; the Parcel constructor must read in exactly
     * this order.
     */
    class Contact() : Parcelable{

        var number: Int = 0
        var status: Boolean = false
        var delay: Int = 0

        constructor(parcel: Parcel) : this() {
            number = parcel.readInt()
            // status travels as a byte, written as 1 or 0; any non-zero byte reads back as true.
            status = parcel.readByte() != 0.toByte()
            delay = parcel.readInt()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(number)
            parcel.writeByte(if (status) 1 else 0)
            parcel.writeInt(delay)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Contact> = object : Parcelable.Creator<Contact> {
                override fun createFromParcel(parcel: Parcel): Contact {
                    return Contact(parcel)
                }

                override fun newArray(size: Int): Array<Contact?> {
                    return arrayOfNulls(size)
                }
            }
        }

    }


    /**
     * Null entries in the read list are skipped. If createTypedArrayList returns null, contacts
     * stays as the empty list.
     */
    private constructor(parcel: Parcel) : this() {
        type = parcel.readString()
        parcel.createTypedArrayList(Contact.CREATOR)?.let {
            for (i in it) {
                i ?: continue
                contacts.add(i)
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeTypedList(contacts)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun addContact(c: Contact) {
        contacts.add(c)
    }

    /**
     * Gives one row per contact in list order, with capacity preset to the contact count. An empty
     * contact list gives an empty result.
     */
    fun toContentValues(): ArrayList<ContentValues> {
        val list = ArrayList<ContentValues>(contacts.size)
        contacts.forEach {
            var tmp = ContentValues()
            tmp.put("number", it.number)
            tmp.put("delay", it.delay)
            tmp.put("status", it.status)
            list.add(tmp)
        }

        return list
    }

    /**
     * Naming the companion CREATOR gives Controller the static CREATOR field that Parcelable
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<Controller> {
        override fun createFromParcel(parcel: Parcel): Controller {
            return Controller(parcel)
        }

        override fun newArray(size: Int): Array<Controller?> {
            return arrayOfNulls(size)
        }
    }

}
