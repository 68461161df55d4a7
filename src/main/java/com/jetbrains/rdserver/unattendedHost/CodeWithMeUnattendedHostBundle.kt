/*
 * Looks up a key in the messages.CodeWithMeUnattendedHostBundle resources and fills its {0}-style
 * placeholders with params; a missing key throws.
 */
package com.jetbrains.rdserver.unattendedHost

import java.text.MessageFormat
import java.util.ResourceBundle

object CodeWithMeUnattendedHostBundle {
    private val bundle = ResourceBundle.getBundle("messages.CodeWithMeUnattendedHostBundle")

    fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
