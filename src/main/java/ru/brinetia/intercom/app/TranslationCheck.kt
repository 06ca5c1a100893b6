/*
 * A console check run through main: it prints to standard error every string name in the default
 * strings.xml that the Polish strings.xml lacks.
 */
package ru.brinetia.intercom.app

import com.evsaria.dev.java.tools.ToolsFiles

object TranslationCheck {

    fun prepare(tt: String): ArrayList<String>{
        val list = ArrayList<String>()
        // Text before the first tag is split off and added too, so the list starts with a non-name
        // entry.
        for(s in tt.split("<string name=\"")) {
            try {
                list.add(s.split("\">")[0])
            }catch (e: Exception){}
        }
        return list
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val strings = prepare(ToolsFiles.readString("C:\\inProgress\\intercom\\app\\src\\main\\res\\values\\strings.xml"))

        val stringsPL = prepare(ToolsFiles.readString("C:\\inProgress\\intercom\\app\\src\\safe\\res\\values-pl\\strings.xml"))

        for(s in strings){
            var has = false
            for(spl in stringsPL) if(s == spl) has = true
            if(!has) System.err.println(s)
        }


    }
}
