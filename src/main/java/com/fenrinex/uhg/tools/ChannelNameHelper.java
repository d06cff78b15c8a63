/*
 * Builds a channel name from a list of strings and a year, either as a readable sorted join or as
 * a Base64 SHA-256 digest of the joined input.
 */
package com.fenrinex.uhg.tools;

import com.fenrinex.uhg.Launcher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelNameHelper {
    private final static Logger logger = LoggerFactory.getLogger(Launcher.class);
    
    /**
     * Sorts the caller's list in place, so input order does not matter and the caller sees the
     * sorted order afterwards; e.g. [b, a] with year 5 gives "a-b-5".
     */
    public static String getSimpleChannelName(List<String> benefitAdministrators, int year) {
        Collections.sort(benefitAdministrators);
        return String.join("-", benefitAdministrators) + "-" + year;
    }

    /**
     * No sorting here: the year comes first, then each entry appended with no separator, so input
     * order changes the digest. The 32-byte hash prints as 44 Base64 characters.
     */
    public static String getChannelName(List<String> benefitAdministrators, int year) throws NoSuchAlgorithmException {
        StringBuilder joint = new StringBuilder("" + year);
        for (String ba : benefitAdministrators) {
            joint.append(ba);
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(joint.toString().getBytes());
        String channelName = DatatypeConverter.printBase64Binary(hash);
        logger.info("Channel name = {" + channelName + "} for input {" + joint+"}");
        return channelName;
    }
}
