/*
 * Orders chat members for display. The member whose jid contains the stored identity username
 * comes first. Then come names that are not numeric or '+'-prefixed, in case-insensitive order.
 * Then fully numeric names, and '+'-prefixed names come last. The identity username and the
 * compiled number pattern are read once per comparator instance.
 */
package com.zalrebex.zangi.utils

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.ChatMember
import java.util.Comparator
import java.util.regex.Pattern

class ChatMemberComparator : Comparator<ChatMember> {

    private val identityUsername: String
    private val numberRegex: String
    private var numberPattern: Pattern

    init {
        val settings = ZangiEngine.getInstance().configurationService
        // If this setting is missing, the empty default is contained in every jid, so the two
        // identity branches in compare never decide.
        identityUsername = settings.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")
        // Matches a whole optionally signed integer or decimal, such as "42", "-3.5" or ".5",
        // because matches() is used rather than find().
        numberRegex = "[-+]?\\d*\\.?\\d+"
        numberPattern = Pattern.compile(numberRegex)
    }


    private fun isAnyNumeric (name1: String, name2: String) : Boolean {
        return isNumeric(name1) || isNumeric(name2)
    }

    private fun isNumeric(strNum: String): Boolean {
        val matcher = numberPattern.matcher(strNum)
        return matcher.matches()
    }

    override fun compare(member1: ChatMember, member2: ChatMember): Int {
        if (member2.getMemberJid().contains(identityUsername) && !member1.getMemberJid().contains(identityUsername)) {
            return 1
        } else if (member1.getMemberJid().contains(identityUsername) && !member2.getMemberJid().contains(identityUsername)) {
            return -1
        } else if (member2.getDisplayName().startsWith("+") && !member1.getDisplayName().startsWith("+")) {
            return -1
        } else if (member1.getDisplayName().startsWith("+") && !member2.getDisplayName().startsWith("+")) {
            return 1
        } else if (isNumeric(member2.getDisplayName().toString())) {
            return if (isNumeric(member1.getDisplayName().toString())) member1.getDisplayName().get(0).compareTo(member2.getDisplayName().get(0)) else -1
        } else if (isAnyNumeric(member1.getDisplayName().toString(), member2.getDisplayName().toString())) {
            // Exactly one name is numeric here, and that name sorts after the other.
            return if (isNumeric(member1.getDisplayName().toString())) 1 else -1
        } else {
            val a = member1.getDisplayName().toString().toUpperCase()
            val b = member2.getDisplayName().toString().toUpperCase()
            return a.compareTo(b)
        }
    }

}
