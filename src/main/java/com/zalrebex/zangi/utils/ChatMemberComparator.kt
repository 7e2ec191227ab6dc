package com.zalrebex.zangi.utils

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.ChatMember
import java.util.Comparator
import java.util.regex.Pattern

/**
 * The own user sorts first, then names starting with "+", then other non-numeric names
 * alphabetically ignoring case, with numeric names last.
 */
class ChatMemberComparator : Comparator<ChatMember> {

    private val identityUsername: String
    private val numberRegex: String
    private var numberPattern: Pattern

    init {
        val settings = ZangiEngine.getInstance().configurationService
        identityUsername = settings.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")
        // This matches whole strings such as "-12", "+7" or "3.5"; matches() requires the full
        // name to fit.
        numberRegex = "[-+]?\\d*\\.?\\d+"
        numberPattern = Pattern.compile(numberRegex)
    }


    private fun isAnyNumeric (char1: String, char2: String) : Boolean {
        return isNumeric(char1) || isNumeric(char2)
    }

    private fun isNumeric(strNum: String): Boolean {
        val matcher = numberPattern.matcher(strNum)
        return matcher.matches()
    }

    override fun compare(str1: ChatMember, str2: ChatMember): Int {
        if (str2.getMemberJid().contains(identityUsername) && !str1.getMemberJid().contains(identityUsername)) {
            return 1
        } else if (str1.getMemberJid().contains(identityUsername) && !str2.getMemberJid().contains(identityUsername)) {
            return -1
        } else if (str2.getDisplayName().startsWith("+") && !str1.getDisplayName().startsWith("+")) {
            return -1
        } else if (str1.getDisplayName().startsWith("+") && !str2.getDisplayName().startsWith("+")) {
            return 1
        } else if (isNumeric(str2.getDisplayName().toString())) {
            // When both names are numeric, only their first characters are compared.
            return if (isNumeric(str1.getDisplayName().toString())) str1.getDisplayName().get(0).compareTo(str2.getDisplayName().get(0)) else -1
        } else if (isAnyNumeric(str1.getDisplayName().toString(), str2.getDisplayName().toString())) {
            return if (isNumeric(str1.getDisplayName().toString())) 1 else -1
        } else {
            val a = str1.getDisplayName().toString().toUpperCase()
            val b = str2.getDisplayName().toString().toUpperCase()
            return a.compareTo(b)
        }
    }

}
