/*
 * Reads the device's controller state with a GET to controller_cgi?action=get and parses the
 * line-based reply into a Controller with a type and a contact list. Lines are scanned in order: a
 * Type line sets the type, and a Delay line starts a new contact. A Status line completes the
 * current contact and appends it. A contact's Delay line must therefore come before its Status
 * line.
 */
package ru.brinetia.intercom.controllers.api.http.controller

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.device.Controller

class RControllerInfoGet(device: Device) : RIntercomRequest<RControllerInfoGet.Response>(device) {

    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest()
                .setUrl(getServer() + "/cgi-bin/controller_cgi?action=get")
                .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
                .setReadTimeout(Constants.REQUEST_TIMEOUT)
                .setGET()
    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response(result: ApiResult) : RIntercomResponse(result) {

        val controller = Controller()

        init {
            val list = ArrayList<Controller.Contact>()
            // If the device says the form is not defined, parsing is skipped and controller keeps
            // all its defaults, contacts included.
            if (!result.text.contains("Form controller_cgi is not defined")) {
                val ss = result.text.split("\r\n", "\n")
                var contact = Controller.Contact()
                var i = 0
                for (s in ss) {
                    // Matching uses contains, so a line holding any of these words anywhere
                    // counts. Type is tested first, then Delay, then Status.
                    if (s.contains("Type")) {
                        val ss = s.split("=")
                        if (ss.size > 1) controller.type = ss[1]
                    } else if (s.contains("Delay")) {
                        contact = Controller.Contact()
                        val ss = s.split("=")
                        if (ss.size > 1) {
                            var delay = ss[1].toDouble()
                            // Rounds a fractional delay up. 2.5 becomes 3.5 and truncates to 3,
                            // while 2.0 stays 2.
                            if (delay % 1 > 0) {
                                delay += 1.0
                            }
                            contact.delay = delay.toInt()
                        }
                    } else if (s.contains("Status")) {
                        val ss = s.split("=")
                        if (ss.size > 1) {
                            // Only the exact value "1" means true.
                            val status = "1" == ss[1]
                            // Contacts are numbered from 0 in the order their Status lines appear.
                            contact.number = i
                            contact.status = status
                            list.add(contact)
                            i++
                        }
                    }
                }
                // The list is assigned only when parsing ran, and it is empty if no Status line
                // had a value.
                controller.contacts = list
            }
        }
    }
}
