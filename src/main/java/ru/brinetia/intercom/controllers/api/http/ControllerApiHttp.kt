/*
 * Loads a user's face images from a device in two stages. The first request reads the user's
 * faceCount, then one image request is sent per index, and results are gathered through shared
 * counter and error holders until all have arrived. The second part parses a text listing of face
 * users into FaceUser objects.
 */
package ru.brinetia.intercom.controllers.api.http

import java.util.regex.Pattern

import com.evsaria.dev.java.classes.items.Item

import ru.brinetia.intercom.controllers.api.http.face.RFaceImageGet
import ru.brinetia.intercom.controllers.api.http.face.RFaceUserGet
import ru.brinetia.intercom.controllers.face.FaceUser
import ru.brinetia.intercom.controllers.face.FaceUserImage
import ru.brinetia.intercom.models.Device

object ControllerApiHttp {

    fun getFaceImages(device: Device, userId: Int, onComplete: (ArrayList<FaceUserImage>) -> Unit, onError: (Exception) -> Unit) {
        RFaceUserGet(device, userId)
                .onResponse { r ->
                    val user = r.user
                    if (user == null) {
                        onError(IllegalArgumentException("User is null"))
                        return@onResponse
                    }
                    val list = ArrayList<FaceUserImage>()
                    // These are mutable holders, so that every image callback can update one
                    // shared count and one shared error flag.
                    val counter: Item<Int> = Item(0)
                    val error: Item<Boolean> = Item(false)
                    // With a faceCount of zero no request is sent, so onComplete is called
                    // at once with an empty list.
                    if (user.faceCount <= 0) {
                        onComplete.invoke(list)
                        return@onResponse
                    }
                    for (i in 0 until user.faceCount){
                        RFaceImageGet(device, userId, i)
                                .onResponse { r ->
                                    if (error.a) return@onResponse
                                    // Images are added in the order the responses arrive, which
                                    // may differ from index order.
                                    list.add(r.image)
                                    counter.a = counter.a + 1
                                    // Completion fires on the last success; with a faceCount of 3,
                                    // the third response calls onComplete.
                                    if (counter.a == user.faceCount){
                                        onComplete.invoke(list)
                                    }
                                }
                                .onError { e ->
                                    if (error.a) return@onError
                                    // The first failure sets the flag, so onError is reported once
                                    // and any later responses are ignored; onComplete never fires
                                    // after that.
                                    error.a = true
                                    onError.invoke(e)
                                }.send()
                    }
                }
                .onError { e ->
                    onError.invoke(e)
                }.send()
    }


    fun parseFaceUsersResponse(r: String): ArrayList<FaceUser> {
        val list = ArrayList<FaceUser>()
        // Each record needs exactly three tab-separated fields. For example, "5\tX\t0" gives id 5,
        // name X and 0.
        val pattern1 = Pattern.compile("(.*)\t(.*)\t(.*)")
        // Records are split on commas and line breaks, so a name containing a comma breaks its
        // record apart.
        val pattern2 = Pattern.compile(",|\n|\r")

        val strings = r.split(pattern2)
        for (s in strings) {
            val matcher = pattern1.matcher(s)
            if (matcher.matches()) {
                // A non-numeric first or third field throws NumberFormatException, which aborts
                // the whole parse.
                val `in` = Integer.parseInt(matcher.group(1).trim { it <= ' ' })
                val name = matcher.group(2).trim { it <= ' ' }
                val del = Integer.parseInt(matcher.group(3).trim { it <= ' ' })
                list.add(FaceUser(`in`, name, del))
            }
        }
        return list
    }
}
